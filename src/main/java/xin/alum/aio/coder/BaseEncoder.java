/*
 * Queues outbound Transportable messages per channel in a priority queue and writes them highest
 * priority first, while other messages pass straight through. write() lazily creates the channel's
 * queue under a channel attribute, adds the message and calls send(). send() drains the queue
 * through the superclass encode path and completes the caller's promise once every write issued in
 * that pass finishes.
 */
package xin.alum.aio.coder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.PromiseCombiner;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import lombok.SneakyThrows;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.StopWatch;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Transportable;

abstract class BaseEncoder<T extends Transportable> extends MessageToMessageEncoder<T> {

    /** 日志 */
    protected InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    /** 比较器: 优先级高的先写出 */
    private Comparator<T> comparator = (o1, o2) -> Integer.compare(o2.getPriority(), o1.getPriority());
    /** 队列: 每个通道一个, 共享的编码器不会把别的通道的消息写给本通道 */
    private final AttributeKey<PriorityBlockingQueue<T>> queueKey = AttributeKey.valueOf(BaseEncoder.class, "queue");

    public BaseEncoder() {

    }

    /**
     * 发送逻辑
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if(msg instanceof Transportable) {
            // Created once per channel with initial capacity 256 and the descending comparator:
            // for priorities 1 and 5, compare(5, 1) is positive, so the priority-5 message is
            // polled first. The queue is unbounded, so put never blocks.
            if(!ctx.channel().hasAttr(queueKey)) ctx.channel().attr(queueKey).set(new PriorityBlockingQueue<>(256, comparator));
            ctx.channel().attr(queueKey).get().put((T) msg);
            send(ctx, promise);
        } else {
            super.write(ctx, msg, promise);
        }
    }

    /**
     * 写出队列中的消息
     */
    @Async
    @SneakyThrows
    public void send(ChannelHandlerContext ctx, ChannelPromise promise) {

        PriorityBlockingQueue<T> queue = ctx.channel().attr(queueKey).get();
        // 调用者的 promise 在本次写出的消息全部完成后完成
        PromiseCombiner combiner = new PromiseCombiner(ctx.executor());
        int c_success = 0;
        StopWatch watch = new StopWatch();
        watch.start();
        while(queue.iterator().hasNext()) {
            T m = queue.poll();
            // Each polled message gets its own promise; the combiner completes the caller's
            // promise only after all of them complete, and fails it if any of them fails.
            ChannelPromise p = ctx.newPromise();
            super.write(ctx, m, p);
            combiner.add(p);
            c_success++;
        }
        combiner.finish(promise);
        watch.stop();
        if(queue.size() > 30) {
            logger.warn("{}向用户【{}】写入【{}/{}】,用时【{}】", ctx.channel(), ctx.channel().attr(AioAttr.UID), c_success, queue.size(), watch.getTotalTimeMillis());
        }

    }

}
