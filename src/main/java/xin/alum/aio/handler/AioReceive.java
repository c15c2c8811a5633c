package xin.alum.aio.handler;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 请求监听器, 应用实现并注册为 Spring Bean
 */
public interface AioReceive {

    /**
     * 收到消息: Text/Json 为 String, Tlv/Binary 为 ByteBuf (调用后释放)
     */
    void onReceive(Channel channel, Object msg);

    /**
     * 通道空闲
     */
    void onIdle(Channel channel, IdleStateEvent evt);
}
