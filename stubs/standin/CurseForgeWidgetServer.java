// Stand-in for the CurseForge widget API (api.cfwidget.com) the update checker asks: a local server answering with the project's files from -Dstandin.cfwidget.files.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CurseForgeWidgetServer {
    private static HttpServer server;

    private CurseForgeWidgetServer() {
    }

    /** The launcher's `-Dstandin.cfwidget=on`: start the server once (127.0.0.1, ephemeral port) and point the update checker at it. */
    public static synchronized void startIfAsked() throws Exception {
        if (!"on".equals(System.getProperty("standin.cfwidget")) || server != null) {
            return;
        }
        // Started from a daemon thread so the server's own thread does not keep the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", CurseForgeWidgetServer::handle);
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty("alexhorror.updatecheck.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/1500035?version=1.20.1&loader=forge");
    }

    /** The project's files, oldest first (the property is read per request); "download" is the newest; no files answers 404 as for an unknown project. */
    private static void handle(HttpExchange exchange) throws IOException {
        JsonArray files = new JsonArray();
        JsonObject download = null;
        int id = 5000000;
        for (String version : System.getProperty("standin.cfwidget.files", "").split(",")) {
            if (!version.isBlank()) {
                download = new JsonObject();
                download.addProperty("id", ++id);
                download.addProperty("url", "https://www.curseforge.com/minecraft/mc-mods/the-other-alex/files/" + id);
                download.addProperty("display", "Herobree(TheOtherAlex) " + version.strip());
                download.addProperty("name", "Herobree(TheOtherAlex)-" + version.strip() + ".jar");
                download.addProperty("type", "release");
                download.addProperty("version", "1.20.1");
                files.add(download);
            }
        }
        JsonObject root = new JsonObject();
        int status = download == null ? 404 : 200;
        if (download == null) {
            root.addProperty("error", "not_found");
        } else {
            root.addProperty("id", 1500035);
            root.addProperty("title", "Herobree (The Other Alex)");
            root.add("files", files);
            root.add("download", download);
        }
        HostLog.print("http", "cfwidget " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + (download == null ? "" : " " + download.get("name").getAsString()));
        byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
