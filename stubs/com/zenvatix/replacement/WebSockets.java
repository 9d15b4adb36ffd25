/*
 * Part of the stand-in for the platforms' servers: a small WebSocket server (RFC 6455 text
 * frames, ping/pong, close) for the OK chat and Twitch IRC replacements. Not part of the app.
 */
package com.zenvatix.replacement;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

final class WebSockets {
    interface Handler {
        void onOpen(Conn c);

        void onText(Conn c, String text);

        void onClose(Conn c);
    }

    interface Router {
        Handler route(String path);
    }

    /** One open socket. */
    static final class Conn {
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        private final Socket socket;
        private final OutputStream out;
        volatile boolean open = true;
        /** What the handler keeps for this connection. */
        volatile Object state;

        Conn(String path, Socket socket) throws IOException {
            this.path = path;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        boolean send(String text) {
            return frame(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        synchronized boolean frame(int opcode, byte[] data) {
            if (!open) return false;
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                f.write(0x80 | opcode);
                if (data.length < 126) {
                    f.write(data.length);
                } else if (data.length < 65536) {
                    f.write(126);
                    f.write(data.length >> 8);
                    f.write(data.length);
                } else {
                    f.write(127);
                    for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i)));
                }
                f.write(data);
                out.write(f.toByteArray());
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            if (open) {
                frame(0x8, new byte[]{0x03, (byte) 0xE8});
                open = false;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final ServerSocket server;

    WebSockets(int port, SSLContext ssl, Router router) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = ssl == null ? new ServerSocket(port, 64, loopback)
                : ssl.getServerSocketFactory().createServerSocket(port, 64, loopback);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s, router), "replacement-ws");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "replacement-ws-accept");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static void serve(Socket socket, Router router) {
        Conn conn = null;
        Handler handler = null;
        try {
            InputStream in = socket.getInputStream();
            String requestLine = line(in);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) headers.put(l.substring(0, c).trim().toLowerCase(Locale.US), l.substring(c + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String key = headers.get("sec-websocket-key");
            handler = router.route(path);
            OutputStream out = socket.getOutputStream();
            // Only the presence of Sec-WebSocket-Key is checked, and a failed handshake gets 404.
            // RFC 6455 also has the server check Upgrade, Connection and Sec-WebSocket-Version and
            // answer a malformed handshake with 400.
            if (key == null || handler == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            conn = new Conn(path, socket);
            PlatformServer.parseForm(q < 0 ? null : target.substring(q + 1), conn.query);
            handler.onOpen(conn);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (conn.open) {
                int b0 = read(in);
                int b1 = read(in);
                int opcode = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) {
                    len = (read(in) << 8) | read(in);
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | read(in);
                }
                byte[] mask = new byte[4];
                // Unmasked client frames are accepted here, though RFC 6455 has the server close
                // the connection when a client frame comes unmasked.
                if ((b1 & 0x80) != 0) {
                    for (int i = 0; i < 4; i++) mask[i] = (byte) read(in);
                }
                byte[] data = new byte[(int) len];
                for (int i = 0; i < len; i++) data[i] = (byte) (read(in) ^ mask[i % 4]);
                if (opcode == 0x8) {
                    break;
                } else if (opcode == 0x9) {
                    conn.frame(0xA, data);
                } else if (opcode == 0x1 || opcode == 0x0) {
                    message.write(data);
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString("UTF-8");
                        message.reset();
                        handler.onText(conn, text);
                    }
                }
            }
        } catch (EOFException ignored) {
        } catch (Exception e) {
            if (conn == null || conn.open) e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.close();
                handler.onClose(conn);
            } else {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = read(in); b != '\n'; b = read(in)) {
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }
}
