package helpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the help SDK's server, on 127.0.0.1. It answers from the files in its folder:
 * pack info (POST /native/sdk/pack/v1 and /v2, {"name"}) for the pack <name>.zip, with the md5
 * of its content and the version and force flag of an optional <name>.properties; the packs
 * themselves (GET /packs/<name>.zip); and the security agreement state (POST
 * /native/sdk/security/agreement, {"game_id","open_id"}) kept in agreement.properties as
 * <gameId>_<openId>=agreed. Each answered request is printed and kept in {@link #log}.
 * By hand: java -cp target/classes helpserver.HelpServer FOLDER [PORT]
 */
public final class HelpServer {
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final File dir;
    private final HttpServer server;

    private HelpServer(File dir, HttpServer server) {
        this.dir = dir;
        this.server = server;
    }

    /**
     * @param port 0 for a free port.
     */
    public static HelpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final HelpServer help = new HelpServer(dir, server);
        server.createContext("/", exchange -> {
            try {
                help.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return help;
    }

    public static void main(String[] args) throws IOException {
        HelpServer help = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("help server on " + help.url() + ", folder " + help.dir.getAbsolutePath());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/packs/")) {
            File pack = new File(dir, path.substring("/packs/".length()));
            boolean found = pack.isFile() && pack.getName().endsWith(".zip");
            answer(exchange, path, found ? 200 : 404, found ? Files.readAllBytes(pack.toPath()) : new byte[0]);
        } else if (path.equals("/native/sdk/pack/v1") || path.equals("/native/sdk/pack/v2")) {
            String name = field(body, "name");
            File pack = new File(dir, name + ".zip");
            String json = "{\"ret\":1,\"msg\":\"no pack " + name + "\"}";
            if (!name.isEmpty() && !name.contains("/") && pack.isFile()) {
                Properties p = load(new File(dir, name + ".properties"));
                json = "{\"ret\":0,\"data\":{\"downloadUrl\":\"" + url() + "/packs/" + pack.getName()
                        + "\",\"fileMD5\":\"" + md5(Files.readAllBytes(pack.toPath()))
                        + "\",\"versionNo\":\"" + p.getProperty("version", "1")
                        + "\",\"force\":" + Boolean.parseBoolean(p.getProperty("force")) + "}}";
            }
            answer(exchange, path + " " + name, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/native/sdk/security/agreement")) {
            String key = field(body, "game_id") + "_" + field(body, "open_id");
            boolean agreed = "agreed".equals(load(new File(dir, "agreement.properties")).getProperty(key));
            String json = "{\"ret\":0,\"need_agree\":" + !agreed + "}";
            answer(exchange, path + " " + key, 200, json.getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, path, 404, new byte[0]);
        }
    }

    private void answer(HttpExchange exchange, String what, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        String line = exchange.getRequestMethod() + " " + what + " -> " + code;
        log.add(line);
        System.out.println("[help server] " + line);
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
