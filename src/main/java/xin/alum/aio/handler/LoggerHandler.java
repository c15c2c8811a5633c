/*
 * A Netty LoggingHandler that logs channel traffic at the level passed to the constructor.
 */
package xin.alum.aio.handler;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * 通道流量日志
 */
public class LoggerHandler extends LoggingHandler {

    public LoggerHandler(LogLevel level) {
        super(level);
    }
}
