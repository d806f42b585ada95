package stub.erp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stands in for the company's ERP server (and its file service), for tests and for running the
 * app against something real. It listens on 127.0.0.1 only, on a free port unless one is given,
 * and does the work over its own in-memory store (seeded from erp-data.json) and a folder of its
 * own for files:
 *   POST MobileQuery       QueryData XML (command, "~,"-joined params) -> schema <!--SPLIT--!> data
 *   POST PaperCreate       paper JSON -> paper XML document
 *   POST logOut            {baseCompanyId, baseUserId, sessionId} -> {} or {"error": ...}
 *   POST upload, uploadWithOverwrite, download, downloadWithInfo, delete   FileData XML
 *   GET  downloadImage?filepath=...
 * Start from the test class path: java -cp <test class path> stub.erp.ErpServer [port] [files folder]
 */
public class ErpServer {

    public interface Route {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    public final Store store;
    public final Commands commands;
    public final FileService files;
    public final Papers papers;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final HttpServer server;

    public ErpServer(int port, File filesFolder) throws IOException {
        try (InputStream seed = ErpServer.class.getResourceAsStream("/erp-data.json")) {
            store = new Store(seed);
        }
        commands = new Commands(store);
        files = new FileService(filesFolder);
        papers = new Papers(store);

        routes.put("/MobileQuery", (x, body) -> {
            Element q = xml(body);
            String response = Table.toResponse(commands.run(text(q, "command"), text(q, "params")));
            send(x, 200, "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
        });
        routes.put("/PaperCreate", (x, body) ->
                send(x, 200, "text/xml; charset=utf-8", papers.handle(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        routes.put("/logOut", (x, body) -> send(x, 200, "application/json; charset=utf-8",
                logOut(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        routes.put("/upload", (x, body) -> upload(x, body, false));
        routes.put("/uploadWithOverwrite", (x, body) -> upload(x, body, true));
        routes.put("/download", (x, body) -> download(x, text(xml(body), "path"), false));
        routes.put("/downloadWithInfo", (x, body) -> download(x, text(xml(body), "path"), true));
        routes.put("/downloadImage", (x, body) -> {
            String path = null;
            String query = x.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
                if (pair.toLowerCase().startsWith("filepath="))
                    path = URLDecoder.decode(pair.substring(9), "UTF-8");
            download(x, path == null ? "" : path, false);
        });
        routes.put("/delete", (x, body) -> {
            boolean deleted = files.delete(text(xml(body), "path"));
            send(x, deleted ? 200 : 404, "text/plain", (deleted ? "OK" : "Not found").getBytes(StandardCharsets.UTF_8));
        });

        new DetailCommands(this);
        new NoticeCommands(this);
        new BoardCommands(this);
        new WebCommands(this);
        new FeedCommands(this);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts on a free port of 127.0.0.1 with a new temporary files folder. */
    public static ErpServer start() throws IOException {
        return new ErpServer(0, Files.createTempDirectory("erp-files").toFile());
    }

    /** The base URL the app's "ServerUrl" and "FileServiceUrl" settings take, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds or replaces the handler of a path ("/name"). */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void dispatch(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Route route = routes.get(x.getRequestURI().getPath());
            if (route == null)
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                route.handle(x, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void upload(HttpExchange x, byte[] body, boolean overwrite) throws Exception {
        Element data = xml(body);
        String result = files.upload(text(data, "path"), text(data, "data"), overwrite);
        if (result == null)
            send(x, 400, "text/plain", "Bad path".getBytes(StandardCharsets.UTF_8));
        else
            send(x, 200, "text/xml; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange x, String path, boolean withInfo) throws IOException {
        byte[] data = files.read(path);
        if (data == null) {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (withInfo) {
            String p = path.replaceAll("[\\\\/]+", "\\\\");
            int cut = p.lastIndexOf('\\');
            x.getResponseHeaders().add("RealRootPath", cut < 0 ? "" : p.substring(0, cut));
            x.getResponseHeaders().add("RealFileName", p.substring(cut + 1));
        }
        send(x, 200, "application/octet-stream", data);
    }

    /** Ends the session of the user; an unknown session or user is an error. */
    String logOut(String json) {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        synchronized (store) {
            String sessionId = in.has("sessionId") ? in.get("sessionId").getAsString() : "";
            String userSeq = store.sessions.get(sessionId);
            String baseUserId = in.has("baseUserId") ? in.get("baseUserId").getAsString() : "";
            String baseCompanyId = in.has("baseCompanyId") ? in.get("baseCompanyId").getAsString() : "";
            if (userSeq == null || !userSeq.equals(baseUserId) || !store.company.get("CompanySeq").equals(baseCompanyId)) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "세션이 만료되었습니다.");
                return error.toString();
            }
            store.sessions.remove(sessionId);
            return "{}";
        }
    }

    static void send(HttpExchange x, int status, String contentType, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", contentType);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    static Element xml(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    static String text(Element e, String name) {
        return e.getElementsByTagName(name).getLength() == 0 ? "" : e.getElementsByTagName(name).item(0).getTextContent();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("erp-files").toFile();
        ErpServer s = new ErpServer(port, folder);
        System.out.println("Stand-in ERP server at " + s.url() + " (files in " + folder + ")");
        System.out.println("Set the app's ServerUrl and FileServiceUrl settings to that URL.");
    }
}
