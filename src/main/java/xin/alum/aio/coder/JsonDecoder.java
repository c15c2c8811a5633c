package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自适应解码
 */
public class JsonDecoder extends JsonObjectDecoder {

    /**
     * Splits the stream into complete JSON objects or arrays and turns each frame into a UTF-8
     * string.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            super.decode(ctx, in, list);
            if(list.size() > 0) {
                List<String> out = new ArrayList<>();
                list.forEach(p -> {
                    out.add(((ByteBuf) p).toString(CharsetUtil.UTF_8));
                    ((ByteBuf) p).release();
                });
                list.clear();
                list.addAll(out);
            }
        } catch (Exception e) {
            // On a decode error the decoder removes itself. On the removal ByteToMessageDecoder
            // passes the raw bytes left on once, after the frames decoded before the error. The
            // channel then stays on non-JSON handling.
            ctx.pipeline().remove(this);
        }
    }
}
