package xin.alum.aio.config;

import lombok.Data;

/**
 * Aio服务配置
 */
@Data
public class AioConfig {

    /** 是否启用服务 */
    private boolean enable = true;
    /** 服务端口 */
    private int port = 9000;
    /** 是否加密(自签名证书) */
    private boolean ssl;
    /** 集群配置 */
    private Cluster cluster = new Cluster();
    /** 写入配置 */
    private Write write = new Write();
    /** 线程配置 */
    private Threads threads = new Threads();
    /** 心跳配置 */
    private Idle idle = new Idle();

    @Data
    public static class Cluster {
        /** 集群模式 */
        private Mode mode = Mode.None;

        public enum Mode {
            /** 单机 */
            None,
            /** 通过 Aio.start(ClusterMessage) 传入的处理器交换集群消息 */
            Message
        }
    }

    @Data
    public static class Write {
        /** 高水位(KB) */
        private int high = 64;
        /** 低水位(KB) */
        private int low = 32;
        /** 接收缓冲区(KB) */
        private int rcvbuf = 64;
        /** 发送缓冲区(KB) */
        private int sndbuf = 64;
        /** 一次写入最大次数 */
        private int count = 16;
        /** 写超时(秒), 0 不检测 */
        private int timeOut;
    }

    @Data
    public static class Threads {
        /** 分发线程数, 0 为 Netty 默认 */
        private int parent;
        /** 工作线程数, 0 为 Netty 默认 */
        private int child;
    }

    @Data
    public static class Idle {
        /** 读空闲(秒), 0 不检测 */
        private int reader = 180;
        /** 写空闲(秒), 0 不检测 */
        private int writer;
        /** 读写空闲(秒), 0 不检测 */
        private int all;
    }
}
