package stub.erp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data, in memory: seeded from erp-data.json (company, departments, users
 * with passwords, boards with items), then changed by the commands (papers, sessions, policies).
 * Every row is a map of column name to text, as the server sends it.
 */
public class Store {
    public final Map<String, String> company;
    public final List<Map<String, String>> departments = new ArrayList<>();
    public final List<Map<String, String>> users = new ArrayList<>();
    public final List<Map<String, String>> boards = new ArrayList<>();
    /** Board items, each with its BoardSeq. */
    public final List<Map<String, String>> boardItems = new ArrayList<>();
    /** Papers as the record columns PaperHelper reads, plus Receivers (comma-separated EmpSeq). */
    public final List<Map<String, String>> papers = new ArrayList<>();
    /** Logged-in sessions: session id to UserSeq. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Each user's mobile security policy (_TCAMobileSecurityPolicy row), by UserSeq. */
    public final Map<String, Map<String, String>> policies = new HashMap<>();
    private int lastId = 0;

    public Store(InputStream seed) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        company = row(root.getAsJsonObject("company"));
        for (JsonElement e : root.getAsJsonArray("departments"))
            departments.add(row(e.getAsJsonObject()));
        for (JsonElement e : root.getAsJsonArray("users"))
            users.add(row(e.getAsJsonObject()));
        for (JsonElement e : root.getAsJsonArray("boards")) {
            Map<String, String> board = row(e.getAsJsonObject());
            boards.add(board);
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
                Map<String, String> item = row(i.getAsJsonObject());
                item.put("BoardSeq", board.get("BoardSeq"));
                boardItems.add(item);
            }
        }
        for (Map<String, String> u : users) {
            Map<String, String> policy = new LinkedHashMap<>();
            policy.put("LastLoginType", "1");
            policy.put("IsUseAutoLogin", "1");
            policy.put("Pattern", "N");
            policy.put("IsUsePattern", "1");
            policy.put("IsUseBio", "1");
            policy.put("Bio", "N");
            policy.put("IsUsePwdChange", "1");
            policy.put("ServerDllVersion", "2");
            policies.put(u.get("UserSeq"), policy);
        }
    }

    static Map<String, String> row(JsonObject o) {
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (e.getValue().isJsonPrimitive())
                row.put(e.getKey(), e.getValue().getAsString());
        return row;
    }

    /** A new id, unique over the whole store. */
    public synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    public Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        for (Map<String, String> r : rows)
            if (value != null && value.equals(r.get(column)))
                return r;
        return null;
    }

    public Map<String, String> userByLoginId(String loginId) {
        for (Map<String, String> u : users)
            if (u.get("LoginID").equalsIgnoreCase(loginId))
                return u;
        return null;
    }

    public Map<String, String> userByEmpSeq(String empSeq) {
        return find(users, "EmpSeq", empSeq);
    }

    public Map<String, String> department(String deptSeq) {
        return find(departments, "DeptSeq", deptSeq);
    }
}
