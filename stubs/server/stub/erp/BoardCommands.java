package stub.erp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static stub.erp.Commands.list;

/**
 * The notice boards: a board's items page by page with a search, and the attachments of an
 * item with their files (the drawer's board list is ShellCommands.menuBoards). board-data.json adds a board with enough items
 * for paging and an item with attachments to the store; the attachment files are kept in the file
 * service's folder encrypted the way the app's DecryptFileTask reads them (AES/ECB/PKCS5, key = the
 * first 16 bytes of SHA-1 of the key text that DecryptFileTask names), under
 * FileServerDir + FilePath + "\" + FileName, the path AttachFileManager asks for. Remark holds the
 * file's name as it was registered (BoardDetailFragment hands it to AttachFileManager as the file
 * name of the download history).
 */
public class BoardCommands {
    /** The key text the app's DecryptFileTask decrypts attachment files with. */
    static final String FILE_KEY = "YOUR_SECRET_KEY";

    final Store store;
    final FileService files;
    /** _SCAAttachFileQuery rows (one per file, AttachFileSeq groups the files of one item). */
    public final List<Map<String, String>> attachments = new ArrayList<>();
    /** _SCAAttachFileConstQuery rows: where and how the files of a kind are kept. */
    public final List<Map<String, String>> attachConst = new ArrayList<>();
    /** One row per _SCAAttachFileDownHistorySave. */
    public final List<Map<String, String>> downloadHistory = new ArrayList<>();

    public BoardCommands(ErpServer server) throws IOException {
        this.store = server.store;
        this.files = server.files;
        try (InputStream seed = BoardCommands.class.getResourceAsStream("/board-data.json")) {
            seed(JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        server.commands.register("_SCAMobileBoardItemList", this::boardItems);
        server.commands.register("_SCAAttachFileQuery", this::attachFiles);
        server.commands.register("_SCAAttachFileConstQuery", this::attachConst);
        server.commands.register("_SCAAttachFileSave", this::attachSave);
        server.commands.register("_SCAAttachFileDownHistorySave", this::downHistorySave);
    }

    private void seed(JsonObject root) throws IOException {
        for (JsonElement e : root.getAsJsonArray("boards")) {
            Map<String, String> board = Store.row(e.getAsJsonObject());
            store.boards.add(board);
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
                Map<String, String> item = Store.row(i.getAsJsonObject());
                item.put("BoardSeq", board.get("BoardSeq"));
                store.boardItems.add(item);
            }
        }
        for (JsonElement e : root.getAsJsonArray("attachConst"))
            attachConst.add(Store.row(e.getAsJsonObject()));
        for (JsonElement e : root.getAsJsonArray("attachments")) {
            Map<String, String> a = Store.row(e.getAsJsonObject());
            byte[] content = a.remove("Content").getBytes(StandardCharsets.UTF_8);
            File f = files.file(store.company.get("FileServerDir") + a.get("FilePath") + "\\" + a.get("FileName"));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), encrypt(content));
            a.put("FileSize", String.valueOf(content.length));
            attachments.add(a);
        }
    }

    /** A file in the form DecryptFileTask reads. */
    static byte[] encrypt(byte[] plain) throws IOException {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(FILE_KEY.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * [companySeq, siteSeq, userSeq, boardSeq ("0" = every board), search text, page size, page
     * (from 1)]: notices first, then the newest; the search looks in title and body.
     */
    List<Table> boardItems(Commands.Request r) {
        String boardSeq = r.param(3);
        String search = r.param(4).trim().toLowerCase();
        int size = Integer.parseInt(r.param(5));
        int page = Integer.parseInt(r.param(6));
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> item : store.boardItems) {
            if (!boardSeq.equals("0") && !boardSeq.equals(item.get("BoardSeq")))
                continue;
            if (!search.equals("") && !item.get("Title").toLowerCase().contains(search) && !item.get("Body").toLowerCase().contains(search))
                continue;
            found.add(item);
        }
        found.sort(Comparator.comparing((Map<String, String> i) -> i.get("IsNotice")).reversed()
                .thenComparing(Comparator.comparing((Map<String, String> i) -> i.get("BegDateTime")).reversed()));
        Table t = new Table("Query", "BoardSeq", "BoardName", "CategoryName", "Seq", "Title", "Body", "BegDateTime", "UserSeq",
                "FileSeq", "LastUserSeq", "LastDateTime", "IsNotice", "UserId", "UserName", "DeptSeq");
        for (int i = (page - 1) * size; i >= 0 && i < found.size() && i < page * size; i++) {
            Map<String, String> v = new LinkedHashMap<>(found.get(i));
            Map<String, String> board = store.find(store.boards, "BoardSeq", v.get("BoardSeq"));
            Map<String, String> user = store.find(store.users, "UserSeq", v.get("UserSeq"));
            v.put("BoardName", board.get("BoardName"));
            v.putIfAbsent("LastUserSeq", v.get("UserSeq"));
            v.putIfAbsent("LastDateTime", v.get("BegDateTime"));
            v.put("UserId", user == null ? "" : user.get("LoginID"));
            v.put("UserName", user == null ? "" : user.get("UserName"));
            v.put("DeptSeq", user == null ? "" : user.get("DeptSeq"));
            t.add(v);
        }
        return list(t);
    }

    static final String[] ATTACH_COLUMNS = {"WorkingTag", "AttachFileSeq", "AttachFileNo", "IsRepFile", "FilePath", "FileName",
            "RealFilePath", "RealFileName", "FileExt", "FileSize", "AttachFileConstSeq", "Remark", "FileUploadDateTime"};

    /** The attachment seq (sent as it is): its files. */
    List<Table> attachFiles(Commands.Request r) {
        Table t = new Table("Query", ATTACH_COLUMNS);
        for (Map<String, String> a : attachments)
            if (a.get("AttachFileSeq").equals(r.raw.trim()))
                t.add(attach(a));
        return list(t);
    }

    private static Map<String, String> attach(Map<String, String> a) {
        Map<String, String> v = new LinkedHashMap<>(a);
        v.put("WorkingTag", "");
        v.putIfAbsent("RealFilePath", a.get("FilePath"));
        v.putIfAbsent("RealFileName", a.get("FileName"));
        int dot = a.get("FileName").lastIndexOf('.');
        v.putIfAbsent("FileExt", dot < 0 ? "" : a.get("FileName").substring(dot + 1));
        return v;
    }

    /** "constSeq,companySeq,1": the place the files of that kind are kept. */
    List<Table> attachConst(Commands.Request r) {
        Map<String, String> c = store.find(attachConst, "AttachFileConstSeq", r.raw.split(",")[0].trim());
        if (c == null)
            return list(Table.error("첨부 파일 설정이 없습니다."));
        return list(new Table("Query", "AttachFileConstSeq", "RootPath", "ServerAddr", "AccountName", "AccountKey", "Guid", "ServerType").add(c));
    }

    /**
     * AttachFileManager's '<ROOT><_AttachFileMaster>…<_AttachFileData>…</ROOT>': WorkingTag A adds
     * the file to the attachment seq (a new seq when it has none), D removes it.
     */
    List<Table> attachSave(Commands.Request r) throws Exception {
        Element root = rootOf(r.raw);
        Element master = (Element) root.getElementsByTagName("_AttachFileMaster").item(0);
        Element data = (Element) root.getElementsByTagName("_AttachFileData").item(0);
        if (master == null || data == null)
            return list(Table.error("첨부 파일 정보가 없습니다."));
        String seq = text(master, "AttachFileSeq");
        String tag = text(data, "WorkingTag");
        if (tag.equals("D")) {
            attachments.removeIf(a -> a.get("AttachFileSeq").equals(seq) && a.get("AttachFileNo").equals(text(data, "AttachFileNo")));
            return list(new Table("Query", "AttachFileSeq", "AttachFileNo").addValues(seq, text(data, "AttachFileNo")));
        }
        String newSeq = seq.equals("") || seq.equals("0") || seq.equals("null") ? store.nextId() : seq;
        int no = 0;
        for (Map<String, String> a : attachments)
            if (a.get("AttachFileSeq").equals(newSeq))
                no = Math.max(no, Integer.parseInt(a.get("AttachFileNo")));
        Map<String, String> a = new LinkedHashMap<>();
        a.put("AttachFileSeq", newSeq);
        a.put("AttachFileNo", String.valueOf(no + 1));
        a.put("AttachFileConstSeq", text(master, "AttachFileConstSeq"));
        a.put("IsRepFile", text(data, "IsRepFile"));
        for (String c : new String[] {"FilePath", "FileName", "RealFilePath", "RealFileName", "FileExt", "FileSize"})
            a.put(c, text(data, c));
        a.put("Remark", text(data, "Remark"));
        a.put("FileUploadDateTime", Commands.now("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        attachments.add(a);
        return list(new Table("Query", "AttachFileSeq", "AttachFileNo").addValues(newSeq, a.get("AttachFileNo")));
    }

    /** The same XML with Request DN: who downloaded which file, and when. */
    List<Table> downHistorySave(Commands.Request r) throws Exception {
        Element root = rootOf(r.raw);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("AttachFileSeq", text(root, "AttachFileSeq"));
        h.put("AttachFileNo", text(root, "AttachFileNo"));
        h.put("UserSeq", text(root, "UserSeq"));
        h.put("DownDateTime", Commands.now("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        downloadHistory.add(h);
        return list(new Table("Query", "AttachFileSeq", "AttachFileNo", "UserSeq", "DownDateTime").add(h));
    }

    private static Element rootOf(String raw) throws Exception {
        String xml = raw.trim();
        if (xml.startsWith("'") && xml.endsWith("'"))
            xml = xml.substring(1, xml.length() - 1);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String text(Element e, String name) {
        Node n = e.getElementsByTagName(name).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
