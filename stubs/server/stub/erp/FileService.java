package stub.erp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The file service over a folder of its own. The app names files by its Windows-style server
 * paths ("D:\\ErpFiles\\Companity\\x.jpg", backslashes often doubled); a path is kept under the
 * folder with its drive dropped and its separators made one.
 */
public class FileService {
    final File root;

    public FileService(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** The stored file of a server path, or null when the path would leave the folder. */
    public File file(String serverPath) {
        List<String> parts = new ArrayList<>();
        for (String s : serverPath.replaceFirst("^[A-Za-z]:", "").split("[\\\\/]+")) {
            if (s.equals("..") )
                return null;
            if (!s.equals("") && !s.equals("."))
                parts.add(s);
        }
        if (parts.isEmpty())
            return null;
        return new File(root, String.join(File.separator, parts));
    }

    /** Stores the data; without overwrite a taken name becomes name(1).ext, name(2).ext, … */
    public String upload(String serverPath, String base64, boolean overwrite) throws IOException {
        File f = file(serverPath);
        if (f == null)
            return null;
        String requested = f.getName();
        if (!overwrite) {
            int dot = requested.lastIndexOf('.');
            String base = dot < 0 ? requested : requested.substring(0, dot);
            String ext = dot < 0 ? "" : requested.substring(dot);
            for (int i = 1; f.exists(); i++)
                f = new File(f.getParentFile(), base + "(" + i + ")" + ext);
        }
        f.getParentFile().mkdirs();
        byte[] data = Base64.getMimeDecoder().decode(base64);
        Files.write(f.toPath(), data);
        return "<UploadResult><FileName>" + Table.escape(requested) + "</FileName><RealFileName>" + Table.escape(f.getName())
                + "</RealFileName><FileSize>" + data.length + "</FileSize></UploadResult>";
    }

    public byte[] read(String serverPath) throws IOException {
        File f = file(serverPath);
        return f == null || !f.isFile() ? null : Files.readAllBytes(f.toPath());
    }

    public boolean delete(String serverPath) {
        File f = file(serverPath);
        return f != null && f.isFile() && f.delete();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
