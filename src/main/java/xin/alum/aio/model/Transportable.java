package xin.alum.aio.model;

/**
 * 发送的消息; Text/Json 协议发送 toString(), Tlv/Binary 协议发送 getBody()
 */
public interface Transportable {

    /** 发送优先级 */
    int getPriority();

    /** Tlv 标签 */
    int getTag();

    /** 消息体 */
    byte[] getBody();
}
