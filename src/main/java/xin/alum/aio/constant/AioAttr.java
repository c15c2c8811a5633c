package xin.alum.aio.constant;

import io.netty.util.AttributeKey;

import xin.alum.aio.model.Aio;

/**
 * 通道属性
 */
public interface AioAttr {

    /** 用户ID, 由应用设置 */
    AttributeKey<String> UID = AttributeKey.valueOf("uid");
    /** 通信协议 */
    AttributeKey<Aio.Agreement> AGREEMENT = AttributeKey.valueOf("agreement");
}
