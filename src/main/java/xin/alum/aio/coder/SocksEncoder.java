/*
 * Encodes a Transportable into a ByteBuf by the protocol stored in the channel's AGREEMENT
 * attribute. Text and Json send the message's toString() as UTF-8 followed by a newline. Binary
 * and ProtoBuf send the raw body, and Tlv prefixes the body with a 4-byte tag and a 4-byte length.
 * Marked sharable, so one instance can sit in many pipelines.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.List;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Transportable;

@ChannelHandler.Sharable
public class SocksEncoder extends BaseEncoder<Transportable> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Transportable in, List<Object> list) throws Exception {
        //获取通道的通信协议
        final Aio.Agreement agreement = ctx.channel().attr(AioAttr.AGREEMENT).get();
        // With no protocol set, the error is logged and nothing is added to the output.
        if(agreement == null) {
            logger.error("{}未初始化通信协议",ctx.channel());
            return;
        }
        //获取字节缓冲区
        final ByteBufAllocator binAlloc = ctx.channel().config().getAllocator();
        ByteBuf binOut;
        //是否带有tlv标头
        boolean isTlv = false;
        //json 缓冲区
        switch (agreement) {
            case Text:
            case Json:
                byte[] binary = (in.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                binOut = binAlloc.buffer(binary.length);
                binOut.writeBytes(binary);
                break;
            case Tlv:
                // Tlv falls through into the body branch, and the flag adds the header: a 10-byte
                // body yields an 18-byte buffer holding the tag, the length 10, then the body.
                isTlv = true;
            case ProtoBuf:
            case Binary:
                binary = in.getBody();
                if(isTlv) {
                    binOut = binAlloc.buffer(binary.length + 4 + 4);
                    binOut.writeInt(in.getTag());
                    binOut.writeInt(binary.length);
                } else {
                    binOut = binAlloc.buffer(binary.length);
                }
                binOut.writeBytes(binary);
                break;
            default:
                throw new InvalidParameterException("未知编码协议");
        }
        list.add(binOut);
    }

}
