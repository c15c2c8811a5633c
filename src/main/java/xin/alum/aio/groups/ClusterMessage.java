package xin.alum.aio.groups;

/**
 * 集群消息处理器, 由应用通过 Aio.start(ClusterMessage) 传入
 */
public interface ClusterMessage {
}
