/*
 * Holds only the protocol enum; the private constructor keeps it from being instantiated.
 */
package xin.alum.aio.model;

public final class Aio {

    /** 通信协议 */
    public enum Agreement {Text, Json, Tlv, ProtoBuf, Binary}

    private Aio() {
    }
}
