/*
 * Serves files from the app's AssetManager over HTTP on the loopback address at a chosen port.
 * start() binds the socket before returning, then a named accept thread hands each connection to a
 * new thread running handle(), which reads the request line and headers, maps the URL path to an
 * asset name and answers once through respond(), with a type from contentType(). Only GET gets a
 * file, and every response closes its connection. stop() closes the shared ServerSocket, which
 * ends the accept loop, then waits for that thread; it returns at once if no bind ever succeeded.
 */
package com.belreria.mountainsurvival;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 本地 HTTP 服务器：在 127.0.0.1:port 上把 assets 里的文件提供给 WebView
 */
public class LocalHttpServer {

    private static final String TAG = "LocalHttpServer";

    private final AssetManager mAssets;
    private final int mPort;
    private ServerSocket mServerSocket;
    private Thread mAcceptThread;

    public LocalHttpServer(AssetManager assets, int port) {
        mAssets = assets;
        mPort = port;
    }

    /** 开始监听；返回时端口已可连接，请求在后台线程处理 */
    public void start() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            // Lets the port be bound again right after an earlier server on it closed, while its
            // old connections still linger.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort));
        } catch (IOException e) {
            Log.e(TAG, "无法监听端口 " + mPort, e);
            // mServerSocket stays null here, so a later stop() does nothing.
            return;
        }
        mServerSocket = server;
        mAcceptThread = new Thread(new Runnable() {
            public void run() {
                // accept() throwing after close() lands in the catch below, and this check then
                // ends the loop.
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        // A connection that accept() returns after stop() closed the socket is dropped.
                        if (server.isClosed()) {
                            client.close();
                            break;
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                handle(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        // stop() 关闭了 ServerSocket
                    }
                }
            }
        }, TAG);
        mAcceptThread.start();
    }

    /** 停止服务器；返回时端口已释放 */
    public void stop() {
        if (mServerSocket == null) return;
        try {
            mServerSocket.close();
            // The port is only released once the accept thread has left accept().
            mAcceptThread.join();
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "关闭服务器失败", e);
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            // ISO-8859-1 maps each byte to one char, so no byte in the request line can fail to
            // decode; percent escapes are decoded later by Uri.decode.
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // 请求行，例如 "GET /index.html?sys_lang=zh HTTP/1.1"
            String[] request = String.valueOf(in.readLine()).split(" ");
            // 读完请求头再回应：带着未读数据关闭连接会发出 RST，客户端可能收不到回应
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            OutputStream out = socket.getOutputStream();
            // If the client closed before sending a line, readLine() gave null, String.valueOf
            // made it "null", and the one-element split lands here as a 405.
            if (request.length < 2 || !request[0].equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0]);
                return;
            }
            String path = request[1];
            // Example: "/img/a%20b.png?v=2" loses its query to give "/img/a%20b.png", then its
            // leading slashes, and decodes to the asset name "img/a b.png"; cutting the query
            // before decoding keeps an encoded %3F inside the name.
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            path = Uri.decode(path.replaceFirst("^/+", ""));
            byte[] body;
            // Any IOException from opening or reading the asset, such as a missing file, becomes a
            // 404 naming the decoded path.
            try (InputStream asset = mAssets.open(path)) {
                body = readAll(asset);
            } catch (IOException e) {
                respond(out, "404 Not Found", "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            respond(out, "200 OK", contentType(path), body);
        } catch (IOException e) {
            Log.w(TAG, "处理请求失败", e);
        }
    }

    /**
     * Content-Length is the exact byte count of body, so the client knows where the response ends.
     */
    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    /** 按扩展名给出 Content-Type */
    private static String contentType(String path) {
        // Takes the text after the last dot, lowercased: "Music/Theme.MP3" gives "mp3"; a path
        // with no dot yields the whole path, which falls to the default.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            default: return "application/octet-stream";
        }
    }
}
