/*
 * Runs the server end to end over loopback sockets, with one test for each protocol and for
 * options such as SSL, idle close, write timeout, cluster mode, debug logging and failed setup. It
 * also checks the encoder and the JSON decoder on EmbeddedChannel. The echo example, started once
 * in @BeforeAll, answers the protocol tests; the other tests start their own server on a fresh
 * port in a daemon thread. The helpers pick free ports, wait until a port accepts, and write parts
 * with pauses before reading a fixed number of bytes back.
 */
package xin.alum.aio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.net.ssl.SSLContext;

import xin.alum.aio.coder.JsonDecoder;
import xin.alum.aio.coder.SocksEncoder;
import xin.alum.aio.config.AioConfig;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.example.AioExample;
import xin.alum.aio.groups.ClusterMessage;
import xin.alum.aio.handler.LoggerHandler;
import xin.alum.aio.model.Aio.Agreement;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Real sockets on loopback. The example (Spring context, echo receiver, Aio.start()) serves first,
 * so every later start finds its context.
 */
class AioTest {

    /**
     * Port of the shared echo server; it is set once before any test runs.
     */
    static int example;

    @BeforeAll
    static void startExample() throws Exception {
        example = freePort();
        // serve returns only after the port accepts a connection, so every test finds the example
        // listening.
        serve(() -> AioExample.main(new String[]{String.valueOf(example)}), example);
    }

    @Test
    void jsonClientGetsOneLinePerObject() throws Exception {
        // The first object is split across two writes and the last write holds two values, so the
        // decoder must both join and split. Each value comes back followed by a newline: 8 + 8 + 4
        // = 20 bytes.
        assertEquals("{\"a\":1}\n{\"b\":2}\n[3]\n", talk(example, 20, "{\"a\":", "1}", "{\"b\":2}[3]"));
    }

    @Test
    void textClientGetsItsLines() throws Exception {
        // 13 is the UTF-8 byte count: "hello\n" is 6 bytes, and the two CJK characters take 3
        // bytes each, plus 1 for the newline.
        assertEquals("hello\n世界\n", talk(example, 13, "hello\n世界\n"));
    }

    @Test
    void tlvClientGetsTagLengthAndBody() throws Exception {
        // First byte 0 selects Tlv, with tag 7, length 3 and body abc; the test expects the same
        // 11 bytes back.
        byte[] frame = {0, 0, 0, 7, 0, 0, 0, 3, 'a', 'b', 'c'};
        assertArrayEquals(frame, exchange(new Socket("localhost", example), 11, frame));
    }

    @Test
    void binaryClientGetsItsBytes() throws Exception {
        // First byte 1 is a control byte, so the connection is Binary and the three bytes must
        // come back unchanged.
        byte[] bytes = {1, 2, (byte) 0xff};
        assertArrayEquals(bytes, exchange(new Socket("localhost", example), 3, bytes));
    }

    @Test
    void jsonFollowedByGarbageGoesOnOnceAfterTheDecodedFrames() throws Exception {
        try (Socket s = new Socket("localhost", example)) {
            // After the one JSON object, "xyz" comes back exactly once as its own line, 8 + 4 = 12
            // bytes; the read timeout that follows shows nothing more is sent.
            assertEquals("{\"a\":1}\nxyz\n", new String(exchange(s, 12, "{\"a\":1}xyz".getBytes()), StandardCharsets.UTF_8));
            s.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
        }
    }

    @Test
    void disabledStartReturnsAtOnce() throws Exception {
        AioConfig config = config();
        config.setEnable(false);
        // With enable false, start must return quickly, still record the config in Aio.properties,
        // and leave the port closed.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> Aio.start(config));
        assertSame(config, Aio.properties);
        assertThrows(ConnectException.class, () -> new Socket("localhost", config.getPort()));
    }

    @Test
    void clusterStartKeepsTheHandlerAndServes() throws Exception {
        AioConfig config = config();
        config.getCluster().setMode(AioConfig.Cluster.Mode.Message);
        // Puts this config into a new Spring context first, since start(cluster) receives no
        // config argument.
        AioExample.context(config);
        ClusterMessage cluster = new ClusterMessage() {
        };
        serve(() -> Aio.start(cluster), config.getPort());
        assertSame(cluster, Aio.message);
        assertEquals("hi\n", talk(config.getPort(), 3, "hi\n"));
    }

    @Test
    void sslClientIsAnswered() throws Exception {
        AioConfig config = config();
        config.setSsl(true);
        serve(() -> Aio.start(config), config.getPort());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Trusts any certificate, because the ssl option uses a self-signed one; the TLS handshake
        // runs on the socket's first write.
        tls.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        Socket s = tls.getSocketFactory().createSocket("localhost", config.getPort());
        // The TLS socket goes through exchange like a plain socket; [1] comes back as a single
        // 4-byte line.
        assertEquals("[1]\n", new String(exchange(s, 4, "[1]".getBytes())));
    }

    @Test
    void silentConnectionIsClosedWhenIdle() throws Exception {
        AioConfig config = config();
        // A 1-second reader idle while the client sends nothing, so the default onIdle must close
        // the channel within the 5-second read timeout.
        config.getIdle().setReader(1);
        serve(() -> Aio.start(config), config.getPort());
        try (Socket s = new Socket("localhost", config.getPort())) {
            s.setSoTimeout(5000);
            // SO_LINGER 0: the close arrives as a reset
            assertThrows(SocketException.class, () -> s.getInputStream().read());
        }
    }

    @Test
    void stuckWriteIsClosedAfterWriteTimeOut() throws Exception {
        AioConfig config = config();
        // Reader idle is switched off, so only the 1-second write timeout can close this
        // connection.
        config.getIdle().setReader(0);
        config.getWrite().setTimeOut(1);
        serve(() -> Aio.start(config), config.getPort());
        try (Socket s = new Socket("localhost", config.getPort())) {
            // the client never reads, so the echoes pile up unwritten
            OutputStream out = s.getOutputStream();
            // Each 1024-byte line is echoed back; writing until the 10-second deadline must fail
            // once the server drops the connection.
            byte[] line = ("x".repeat(1023) + "\n").getBytes();
            long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
            assertThrows(IOException.class, () -> {
                while (System.nanoTime() < end) out.write(line);
            });
        }
    }

    @Test
    void debugLoggingLogsTheTraffic() throws Exception {
        Logger aio = Logger.getLogger(Aio.class.getName());
        Logger traffic = Logger.getLogger(LoggerHandler.class.getName());
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The test expects FINE on the Aio logger to make the shared server log traffic through
        // LoggerHandler, whose records the handler collects.
        aio.setLevel(Level.FINE);
        traffic.addHandler(handler);
        try {
            talk(example, 4, "ping\n");
            assertTrue(logged.stream().anyMatch(m -> m.contains("READ: ping")), logged::toString);
        } finally {
            // Both changes are undone in finally because the other tests share the server;
            // setLevel(null) makes the logger inherit its parent's level again.
            aio.setLevel(null);
            traffic.removeHandler(handler);
        }
    }

    @Test
    void startLogsAndReturnsWhenSetupFails() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            AioConfig config = config();
            config.setPort(taken.getLocalPort());
            // Another socket holds this port, so binding fails; start must log the failure and
            // return instead of blocking.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Aio.start(config));
        }
        AioConfig config = config();
        // A low water mark above the high one is invalid; start must still return within 10
        // seconds, with nothing listening.
        config.getWrite().setLow(config.getWrite().getHigh() + 1);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Aio.start(config));
        assertThrows(ConnectException.class, () -> new Socket("localhost", config.getPort()));
    }

    @Test
    void nothingIsWrittenOnAChannelWithoutAgreement() {
        // Without an AGREEMENT attribute the encoder writes nothing for the reply.
        EmbeddedChannel channel = new EmbeddedChannel(new SocksEncoder());
        channel.writeAndFlush(new AioExample.Reply(0, "x".getBytes()));
        assertNull(channel.readOutbound());
    }

    @Test
    void sharedEncoderWritesToEachChannelItsOwnMessagesAndCompletesTheirFutures() throws Exception {
        SocksEncoder shared = new SocksEncoder();
        // One encoder instance is shared by two channels written from two threads; each channel
        // must get exactly its 20000 messages, each carrying its own byte.
        EmbeddedChannel[] channels = {new EmbeddedChannel(shared), new EmbeddedChannel(shared)};
        // Each flag starts true, and &= turns it false for good once any write future fails.
        boolean[] done = {true, true};
        Thread[] writers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            channels[n].attr(AioAttr.AGREEMENT).set(Agreement.Binary);
            writers[n] = new Thread(() -> {
                for (int k = 0; k < 20000; k++) {
                    done[n] &= channels[n].writeAndFlush(new AioExample.Reply(0, new byte[]{(byte) n})).isSuccess();
                }
            });
            writers[n].start();
        }
        for (int n = 0; n < 2; n++) {
            writers[n].join();
            assertTrue(done[n]);
            assertEquals(20000, channels[n].outboundMessages().size());
            // Each output buffer is released once its byte has been checked.
            for (ByteBuf out; (out = channels[n].readOutbound()) != null; out.release()) {
                assertEquals(n, out.readByte());
            }
        }
    }

    @Test
    void jsonFramesAreReleasedOnceTurnedIntoStrings() {
        EmbeddedChannel channel = new EmbeddedChannel(new JsonDecoder());
        ByteBuf in = Unpooled.copiedBuffer("{\"a\":1}[2]", StandardCharsets.UTF_8);
        channel.writeInbound(in);
        // Two values in one buffer come out as two strings, and the input's refCnt of 0 shows the
        // decoder released it.
        assertEquals("{\"a\":1}", channel.readInbound());
        assertEquals("[2]", channel.readInbound());
        assertEquals(0, in.refCnt());
    }

    /**
     * A default config on a port that was free when probed.
     */
    static AioConfig config() throws IOException {
        AioConfig config = new AioConfig();
        config.setPort(freePort());
        return config;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the OS choose; the socket closes on return, so the server can bind that
            // port.
            return s.getLocalPort();
        }
    }

    /** Aio.start blocks, so it runs on a daemon thread until the port answers */
    static void serve(Runnable start, int port) throws Exception {
        Thread thread = new Thread(start);
        thread.setDaemon(true);
        thread.start();
        // Retries every 100 ms and rethrows the last ConnectException after 101 attempts, about 10
        // seconds in all.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String talk(int port, int length, String... writes) throws Exception {
        byte[][] bytes = new byte[writes.length][];
        // Each string is UTF-8 encoded separately, so it goes out as its own write.
        for (int i = 0; i < writes.length; i++) bytes[i] = writes[i].getBytes(StandardCharsets.UTF_8);
        return new String(exchange(new Socket("localhost", port), length, bytes), StandardCharsets.UTF_8);
    }

    /** Writes each part apart, then reads length bytes; the socket stays open for the caller */
    static byte[] exchange(Socket socket, int length, byte[]... writes) throws Exception {
        // The 5-second read timeout keeps a missing reply from hanging the test; no-delay and the
        // 100 ms pause help keep the parts in separate segments.
        socket.setSoTimeout(5000);
        socket.setTcpNoDelay(true);
        for (byte[] write : writes) {
            socket.getOutputStream().write(write);
            Thread.sleep(100);
        }
        // readNBytes returns fewer bytes only when the stream ends first, so a short reply shows
        // up as a mismatch rather than a hang.
        return socket.getInputStream().readNBytes(length);
    }
}
