package xin.alum.aio.example;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import lombok.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.charset.StandardCharsets;

import xin.alum.aio.Aio;
import xin.alum.aio.config.AioConfig;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.handler.AioReceiver;
import xin.alum.aio.model.Aio.Agreement;
import xin.alum.aio.model.Transportable;
import xin.alum.aio.util.ApplicationContextUtil;

/**
 * 示例: 宿主应用的 Spring 上下文, 回显每条消息
 * 用法: AioExample 端口
 */
public class AioExample {

    public static void main(String[] args) {
        AioConfig config = new AioConfig();
        // args[0] is the port; a missing or non-numeric argument throws before anything starts.
        config.setPort(Integer.parseInt(args[0]));
        context(config);
        // start takes no config and runs after refresh, so the context is already in
        // ApplicationContextUtil.
        Aio.start();
    }

    /** 宿主的 Spring 上下文: ApplicationContextUtil, AioConfig 与回显监听器 */
    public static void context(AioConfig config) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(ApplicationContextUtil.class, Echo.class);
        // The supplier returns the caller's own instance, so any settings the test made beforehand
        // are what the context holds.
        context.registerBean(AioConfig.class, () -> config);
        // refresh creates the beans, which hands this context to ApplicationContextUtil.
        context.refresh();
    }

    /** 回显: Text/Json 回原文, Tlv/Binary 回原标签与消息体; 空闲处理沿用默认 */
    public static class Echo extends AioReceiver {
        @Override
        public void onReceive(Channel channel, Object msg) {
            if (msg instanceof String) {
                channel.writeAndFlush(new Reply(0, ((String) msg).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            ByteBuf in = (ByteBuf) msg;
            // Only Tlv frames carry the 8-byte header: readInt takes the tag and skipBytes drops
            // the length, so the body is what remains. For example 0,0,0,7,0,0,0,3,abc gives tag 7
            // and body abc; for Binary nothing is read, and the whole buffer is the body.
            boolean tlv = channel.attr(AioAttr.AGREEMENT).get() == Agreement.Tlv;
            int tag = tlv ? in.readInt() : 0;
            in.skipBytes(tlv ? 4 : 0);
            // getBytes copies the readable bytes; the buffer itself is released by the caller once
            // onReceive returns.
            channel.writeAndFlush(new Reply(tag, ByteBufUtil.getBytes(in)));
        }
    }

    @Value
    public static class Reply implements Transportable {
        int priority = 0;
        int tag;
        byte[] body;

        @Override
        public String toString() {
            // Decodes the body as UTF-8, which is the text sent for Text and Json.
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
