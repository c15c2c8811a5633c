/*
 * Starts the Aio long-connection TCP server on Netty from an AioConfig and keeps shared state in
 * static fields: request (the receive handler), message (the cluster message handler) and
 * properties (the active config). The no-arg and ClusterMessage overloads fetch the config from
 * the Spring context through ApplicationContextUtil and pass it to start(AioConfig). That method
 * returns at once when the config is disabled; otherwise it binds the port and blocks the calling
 * thread until the server channel closes. Each accepted connection gets a pipeline of optional
 * TLS, PortUnificationHandshake, optional debug logging, an optional write timeout and idle
 * detection.
 */
package xin.alum.aio;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.ResourceLeakDetector;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import xin.alum.aio.config.AioConfig;
import xin.alum.aio.groups.ClusterMessage;
import xin.alum.aio.handler.AioReceive;
import xin.alum.aio.handler.AioReceiver;
import xin.alum.aio.handler.LoggerHandler;
import xin.alum.aio.server.PortUnificationHandshake;
import xin.alum.aio.util.ApplicationContextUtil;

/**
 * Aio通信框架
 * 用于长链接数据交换
 */
public final class Aio {

    /** 请求监听器 */
    public static AioReceive request = new AioReceiver();
    /** 集群消息处理器 */
    public static ClusterMessage message;
    /** 配置文件 */
    public static AioConfig properties = new AioConfig();
    /** 日志 */
    private static InternalLogger logger = InternalLoggerFactory.getInstance(Aio.class);

    /**
     * Replaces properties with the AioConfig bean before passing it on, so the static field holds
     * the context config even if start(AioConfig) returns early.
     */
    public static void start() {
        properties = ApplicationContextUtil.getBean(AioConfig.class);
        start(properties);
    }

    /**
     * The cluster handler is stored before the server starts, so it is in place while the server
     * runs; like start(), this call blocks until the server closes.
     */
    public static void start(ClusterMessage clusterMessage) {
        message = clusterMessage;
        start(ApplicationContextUtil.getBean(AioConfig.class));
    }

    /**
     * Blocks a caller whose bind succeeds until the server channel closes, then shuts down both
     * event loop groups; exceptions inside the try block are logged, not thrown.
     */
    public static void start(AioConfig prop) {

        // 开启配置文件
        properties = prop;

        // Properties is assigned before this check, so a disabled config is still readable through
        // Aio.properties.
        if(!prop.isEnable()) {
            logger.warn("{}服务已关闭,如需启用,请AioProperties的enable参数", Aio.class.getSimpleName().toLowerCase());
            return;
        }

        //加载用户自定义事件处理
        AioReceive receiver = ApplicationContextUtil.getBean(AioReceive.class);
        // A user-defined AioReceive bean from the context replaces the default AioReceiver; when
        // the lookup yields null the current handler stays.
        request = receiver != null ? receiver : request;

        // Only logs the cluster mode; the server setup below is the same for every mode.
        switch (prop.getCluster().getMode()) {
            case None:
                logger.warn("{} 服务未开启集群模式", Aio.class.getSimpleName().toLowerCase());
                break;
            default:
                logger.warn("{} 服务开启【{}】集群模式", Aio.class.getSimpleName().toLowerCase(), prop.getCluster().getMode());
                break;
        }

        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);

        // Epoll开启问题
        System.setProperty("org.jboss.netty.epollBugWorkaround", "true");

        // 服务端口
        int inetPort = prop.getPort();

        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // Water marks are configured in KB and converted to bytes, e.g. a high value of 64 becomes
        // 65536; Netty marks a channel unwritable once pending outbound bytes exceed wHigh and
        // writable again when they fall below wLow.
        int wHigh = properties.getWrite().getHigh() * 1024;
        int wLow = properties.getWrite().getLow() * 1024;
        // The Epoll check is repeated for both groups and the channel class, so the groups and the
        // server channel class use the same transport.
        EventLoopGroup parentGroup = Epoll.isAvailable()
                ? new EpollEventLoopGroup(prop.getThreads().getParent()) : new NioEventLoopGroup(prop.getThreads().getParent());
        EventLoopGroup childGroup = Epoll.isAvailable()
                ? new EpollEventLoopGroup(prop.getThreads().getChild()) : new NioEventLoopGroup(prop.getThreads().getChild());
        try {
            // Values given to option() apply to the listening channel, while childOption() values
            // apply to each accepted connection.
            serverBootstrap
                    // 分发线程池，用于分发解析协议
                    .group(parentGroup, childGroup)
                    .channel(Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    // 连接请求队列
                    .option(ChannelOption.SO_BACKLOG, 8192)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000)
                    // 接收缓冲区
                    .option(ChannelOption.SO_RCVBUF, prop.getWrite().getRcvbuf() * 1024)
                    //一次写入最大次数
                    .option(ChannelOption.MAX_MESSAGES_PER_WRITE, prop.getWrite().getCount())
                    .option(ChannelOption.WRITE_SPIN_COUNT, prop.getWrite().getCount())
                    //端口重用
                    .option(ChannelOption.SO_REUSEADDR, true)
                    //父线程池共享
                    .option(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP,false)
                    // 缓冲区分配器
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // Runs once per accepted connection, so with SSL on, a new self-signed
                        // certificate and SslContext are built for every connection.
                        @Override
                        protected void initChannel(SocketChannel ch) throws CertificateException, SSLException {
                            //加密
                            if (prop.isSsl()) {
                                SelfSignedCertificate ssc = new SelfSignedCertificate();
                                SslContext sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
                                // The TLS handler is added first, so every later handler sees
                                // decrypted bytes.
                                ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                            }
                            ch.pipeline().addLast(new PortUnificationHandshake());
                            // Debug logging depends on this class's logger level, checked per
                            // connection, while the added handler itself logs at INFO.
                            if(logger.isDebugEnabled()) ch.pipeline().addLast(new LoggerHandler(LogLevel.INFO));
                            // 远程主动断开
                            if (prop.getWrite().getTimeOut() != 0)
                                ch.pipeline().addLast(new WriteTimeoutHandler(prop.getWrite().getTimeOut()));
                            // 心跳检测
                            ch.pipeline().addLast(new IdleStateHandler(prop.getIdle().getReader(), prop.getIdle().getWriter(), prop.getIdle().getAll(), TimeUnit.SECONDS));
                        }
                    }).childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(wLow, wHigh))
                    // 发送缓冲区
                    .childOption(ChannelOption.SO_SNDBUF, prop.getWrite().getSndbuf() * 1024)
                    // Nagle'性能优化
                    .childOption(ChannelOption.TCP_NODELAY, false)
                    //父线程池共享
                    .childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP,false)
                    //关闭时不等待未发送数据
                    .childOption(ChannelOption.SO_LINGER, 0)
                    //探测客户端是否死掉
                    .childOption(ChannelOption.SO_KEEPALIVE, false);
            // 内存泄漏检测级别, PARANOID 是最高的, 会严重影响性能
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
            // sync() waits for the bind and throws if it fails, e.g. when the port is in use; that
            // ends in the catch below and shuts down the groups.
            ChannelFuture future = serverBootstrap.bind(inetPort).sync();
            // newSucceededFuture() is already complete, so the listener runs at once and logs the
            // port and the water marks.
            future.channel().newSucceededFuture().addListener(f -> {
                logger.info("{} 服务启动成功,端口号为 {}.", Aio.class.getSimpleName().toLowerCase(), inetPort);
                logger.info("{} 通道写入水位{}/{}.", Aio.class.getSimpleName().toLowerCase(), wLow, wHigh);
                logger.info("\n" +
                        "* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n" +
                        "*                                                                                   *\n" +
                        "*                               Welcome to {}.                                     *\n" +
                        "*                                                                                   *\n" +
                        "*            If you have any questions, please contact us me@x.example.             *\n" +
                        "*                                                                                   *\n" +
                        "* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n",Aio.class.getSimpleName().toLowerCase());
            });
            // Parks the calling thread until the server channel closes; only then does the finally
            // block run.
            future.channel().closeFuture().sync();
        } catch (Exception e) {
            logger.error(e);
        } finally {
            // shutdownGracefully() returns without waiting, so start can return while the loops
            // are still stopping.
            parentGroup.shutdownGracefully();
            childGroup.shutdownGracefully();
        }

    }

    /**
     * Throwing here blocks even reflective instantiation; every member is static.
     */
    private Aio() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
