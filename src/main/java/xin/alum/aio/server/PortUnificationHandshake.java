/*
 * Picks a protocol for each connection from its first byte, then swaps itself out of the pipeline
 * for the matching frame decoder. On activation it appends the encoder and an inbound handler that
 * hands decoded messages and idle events to Aio.request. decode stores the chosen Agreement in a
 * channel attribute, which later handlers read; the test echo uses it to tell Tlv from Binary.
 * Because the handler removes itself after its first decode, detection happens once per
 * connection.
 */
package xin.alum.aio.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aio.Aio;
import xin.alum.aio.coder.JsonDecoder;
import xin.alum.aio.coder.SocksEncoder;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Aio.Agreement;

/**
 * 协议识别: 按连接的首字节选择通信协议并装配解码器
 */
public class PortUnificationHandshake extends ByteToMessageDecoder {

    /** 最大帧长度 */
    private static final int MAX_FRAME = 1024 * 1024;

    /**
     * 通道激活时管道已装配完毕, 编码器与分发器加在最后, 空闲事件也能送达
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.pipeline().addLast(new SocksEncoder(), new SimpleChannelInboundHandler<Object>() {
            @Override
            protected void channelRead0(ChannelHandlerContext c, Object msg) {
                // SimpleChannelInboundHandler releases reference-counted messages after
                // channelRead0 returns, so a listener must not keep a ByteBuf beyond onReceive.
                Aio.request.onReceive(c.channel(), msg);
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext c, Object evt) throws Exception {
                if (evt instanceof IdleStateEvent) {
                    Aio.request.onIdle(c.channel(), (IdleStateEvent) evt);
                } else {
                    // Other user events continue along the pipeline unchanged.
                    super.userEventTriggered(c, evt);
                }
            }
        });
        // super passes channelActive on to the handlers that follow.
        super.channelActive(ctx);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Reads at readerIndex without moving it, so the first byte stays in the buffer for the
        // decoder that follows; ByteToMessageDecoder only calls decode while bytes are readable.
        byte first = in.getByte(in.readerIndex());
        // '{' or '[' gives Json, printable ASCII 0x20 to 0x7e gives Text, 0 gives Tlv, and
        // anything else gives Binary; for example 0x01 or 0xff (-1 as a signed byte) lands in
        // Binary, as does 0x7f.
        Agreement agreement = first == '{' || first == '[' ? Agreement.Json
                : first > 0x1f && first < 0x7f ? Agreement.Text
                : first == 0 ? Agreement.Tlv : Agreement.Binary;
        ChannelPipeline pipeline = ctx.pipeline();
        switch (agreement) {
            case Json:
                pipeline.addAfter(ctx.name(), null, new JsonDecoder());
                break;
            case Text:
                // Both decoders are added directly after this handler, so the one added second
                // ends up first: bytes are split into lines before they are turned into UTF-8
                // strings.
                pipeline.addAfter(ctx.name(), null, new StringDecoder(CharsetUtil.UTF_8));
                pipeline.addAfter(ctx.name(), null, new LineBasedFrameDecoder(MAX_FRAME));
                break;
            // The length field counts only the body, so the test frame 0,0,0,7,0,0,0,3,'a','b','c'
            // is 11 bytes: an 8-byte header plus a 3-byte body.
            case Tlv:
                // 4字节标签 + 4字节长度, 保留标头
                pipeline.addAfter(ctx.name(), null, new LengthFieldBasedFrameDecoder(MAX_FRAME, 4, 4));
                break;
            // Binary gets no decoder, so raw ByteBufs reach the dispatcher as they arrive.
            default:
                break;
        }
        // Set before the removal below, so the attribute is already present when the buffered
        // bytes reach the new decoders, and later the encoder, which the tests show writing
        // nothing without it.
        ctx.channel().attr(AioAttr.AGREEMENT).set(agreement);
        // 移除后已缓冲的字节交给新的解码器
        pipeline.remove(this);
    }
}
