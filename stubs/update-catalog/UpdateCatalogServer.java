// Stand-in for the app store's update catalog server, which no machine here reaches. Serves, on this
// machine only, a catalog in the JSON form UpdateCatalog.parse reads, offering one APK with its
// real size and SHA-256, and serves that APK file; the app's own checks decide what to do with it.
// Run: java stubs/update-catalog/UpdateCatalogServer.java APK PACKAGE VERSION_CODE [VERSION_NAME] [PORT]
// Catalog: http://127.0.0.1:PORT/api/store/featured-apps.json   File: http://127.0.0.1:PORT/app.apk

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateCatalogServer {
    public static void main(String[] args) throws Exception {
        byte[] apk = Files.readAllBytes(Path.of(args[0]));
        String packageName = args[1];
        long versionCode = Long.parseLong(args[2]);
        String versionName = args.length > 3 ? args[3] : String.valueOf(versionCode);
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 8765;
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        String base = "http://127.0.0.1:" + port;
        String catalog = "{\"apps\":[{\"identity\":{\"packageNames\":[\"" + packageName + "\"]},"
                + "\"release\":{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\","
                + "\"directDownloads\":[{\"url\":\"" + base + "/app.apk\",\"sha256\":\"" + sha256
                + "\",\"size\":" + apk.length + "}]}}]}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/store/featured-apps.json", ex -> send(ex, catalog.getBytes(StandardCharsets.UTF_8), "application/json"));
        server.createContext("/app.apk", ex -> send(ex, apk, "application/vnd.android.package-archive"));
        server.start();
        System.out.println("catalog " + base + "/api/store/featured-apps.json: " + packageName + " " + versionCode
                + " size " + apk.length + " sha256 " + sha256);
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, byte[] body, String type) throws java.io.IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
