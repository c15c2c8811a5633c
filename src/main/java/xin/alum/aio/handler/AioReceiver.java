/*
 * Default listener: it logs each received message and closes the channel on any idle event,
 * whatever the idle state.
 */
package xin.alum.aio.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

/**
 * 默认请求监听器: 记录消息, 关闭空闲通道
 */
public class AioReceiver implements AioReceive {

    /** 日志 */
    protected InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    @Override
    public void onReceive(Channel channel, Object msg) {
        // A ByteBuf is hex-dumped because its content may be binary; any other message is logged
        // through its toString.
        logger.info("{}收到【{}】", channel, msg instanceof ByteBuf ? ByteBufUtil.hexDump((ByteBuf) msg) : msg);
    }

    @Override
    public void onIdle(Channel channel, IdleStateEvent evt) {
        logger.warn("{}心跳超时【{}】,关闭通道", channel, evt.state());
        channel.close();
    }
}
