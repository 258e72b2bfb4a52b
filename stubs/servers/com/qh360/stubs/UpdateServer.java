// Stand-in for the update server, on 127.0.0.1 at the port that the manifest's meta-data
// com.qihoo.appstore.updatelib.SERVER names. It serves the APKs of a folder, each named
// <package>-<versionCode>-<versionName>.apk: /checkupdate?pkg=&vc= answers the update info that
// AppInfo reads, /apk/<package> the bytes, /appstore redirects to the app store's APK.
package com.qh360.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

public class UpdateServer {

    public static final int PORT = 8361;
    private static final String APPSTORE = "com.qihoo.appstore";
    private static HttpServer sRunning;

    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    /** Serves the folder that the build fills (system property update.apk.dir). */
    public static synchronized void start() throws IOException {
        if (sRunning == null) {
            UpdateServer server = new UpdateServer(new File(System.getProperty("update.apk.dir")));
            sRunning = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            sRunning.createContext("/checkupdate", server::checkUpdate);
            sRunning.createContext("/apk/", server::apk);
            sRunning.createContext("/appstore", exchange -> {
                exchange.getResponseHeaders().set("Location", "/apk/" + APPSTORE);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            sRunning.start();
        }
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.stop(0);
            sRunning = null;
        }
    }

    private File find(String packageName) {
        File[] apks = folder.listFiles((dir, name) -> name.startsWith(packageName + "-") && name.endsWith(".apk"));
        return apks == null || apks.length == 0 ? null : apks[0];
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.query(exchange);
        String base = "http://127.0.0.1:" + PORT;
        File apk = find(query.get("pkg"));
        String json = "\"appStoreDownloadUrl\":\"" + base + "/appstore\"";
        if (apk != null) {
            // <package>-<versionCode>-<versionName>.apk
            String[] version = apk.getName().substring(query.get("pkg").length() + 1).replace(".apk", "").split("-", 2);
            int installed = Integer.parseInt(query.getOrDefault("vc", "-1"));
            json += ",\"isNewVersion\":" + (Integer.parseInt(version[0]) > installed)
                    + ",\"versionCode\":" + version[0] + ",\"versionName\":\"" + version[1]
                    + "\",\"downloadUrl\":\"" + base + "/apk/" + query.get("pkg") + "\"";
        } else {
            json += ",\"isNewVersion\":false";
        }
        GameServer.respond(exchange, "{" + json + "}");
    }

    private void apk(HttpExchange exchange) throws IOException {
        File apk = find(exchange.getRequestURI().getPath().substring("/apk/".length()));
        if (apk == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, apk.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(apk.toPath(), out);
        }
    }
}
