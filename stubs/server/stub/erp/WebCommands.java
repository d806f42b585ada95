package stub.erp;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The web screen's file service (WebViewFragment's "filedownload" action):
 * GET /FlexSvc/api/FileDownload?SessionId=…&ServerId=…&FileFullPath=… answers the bytes of the
 * file kept at FileFullPath in the file service's folder, 404 when there is none.
 */
public class WebCommands {
    public WebCommands(ErpServer server) {
        server.route("/FlexSvc/api/FileDownload", (x, body) -> {
            String path = "";
            String query = x.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
                if (pair.startsWith("FileFullPath="))
                    path = URLDecoder.decode(pair.substring(13), "UTF-8");
            byte[] data = server.files.read(path);
            if (data == null)
                ErpServer.send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                ErpServer.send(x, 200, "application/octet-stream", data);
        });
    }
}
