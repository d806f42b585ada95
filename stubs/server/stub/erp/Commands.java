package stub.erp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The query commands the app sends through MobileQueryClient, one method each, found by name in
 * the registry. A command gets the parameters (the "~,"-joined list, split) and returns the
 * tables its caller reads; a failure is a single ErrorMessage table.
 * To add one: write a method List<Table> name(Request r) and register it in the constructor.
 */
public class Commands {

    public interface Command {
        List<Table> run(Request request) throws Exception;
    }

    /** One query: the command, the parameter text as sent, and that text split on "~,". */
    public static class Request {
        public final String command;
        public final String raw;
        public final String[] params;

        public Request(String command, String raw) {
            this.command = command;
            this.raw = raw == null ? "" : raw;
            this.params = this.raw.split("~,", -1);
        }

        /** Parameter i, or "" when it was not sent. */
        public String param(int i) {
            return i < params.length ? params[i] : "";
        }
    }

    private final Map<String, Command> registry = new LinkedHashMap<>();
    final Store store;

    public Commands(Store store) {
        this.store = store;
        register("_SCAGetLogin", this::login);
        new Org(store).register(this);
        SettingsCommands.register(this);
        ShellCommands.register(this);
    }

    public void register(String name, Command command) {
        registry.put(name, command);
    }

    public List<Table> run(String command, String params) {
        Command c = registry.get(command);
        if (c == null)
            return list(Table.error("Unknown command: " + command));
        try {
            synchronized (store) {
                return c.run(new Request(command, params));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return list(Table.error(e.toString()));
        }
    }

    static List<Table> list(Table... tables) {
        List<Table> l = new ArrayList<>();
        for (Table t : tables)
            l.add(t);
        return l;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * _SCAGetLogin [loginId, password, loginType, deviceId]. loginType 1 checks the password;
     * 2 (auto login) takes the device that last logged in with the password, when the policy
     * allows it; 3 (pattern) and 5 (fingerprint) compare with the user's PatternPassword / BioKey
     * (ResultMessage 2 when none is registered). Success: the login tables UserValues,
     * LoginSession and the lock screen read; failure: ErrorMessage and
     * _SCAMobileAppLoginValidation (ResultMessage 1 wrong id or password, 2 not registered).
     */
    List<Table> login(Request r) {
        Map<String, String> user = store.userByLoginId(r.param(0));
        String type = r.param(2).equals("") ? "1" : r.param(2);
        String failure = null;
        if (user == null) {
            failure = "1";
        } else if (type.equals("1")) {
            if (!user.get("Password").equals(r.param(1)))
                failure = "1";
        } else if (type.equals("2")) {
            boolean allowed = store.policies.get(user.get("UserSeq")).get("IsUseAutoLogin").equals("1");
            if (!allowed || r.param(3).equals("") || !r.param(3).equals(user.get("LastDeviceId")))
                failure = "2";
        } else {
            String registered = user.get(type.equals("3") ? "PatternPassword" : "BioKey");
            if (registered == null || registered.equals(""))
                failure = "2";
            else if (!registered.equals(r.param(1)))
                failure = "1";
        }
        if (failure != null) {
            return list(Table.error(failure.equals("1") ? "아이디 또는 비밀번호가 올바르지 않습니다." : "등록된 로그인 정보가 없습니다."),
                    new Table("_SCAMobileAppLoginValidation", "ResultMessage").addValues(failure));
        }

        String sessionId = UUID.randomUUID().toString();
        store.sessions.put(sessionId, user.get("UserSeq"));
        if (type.equals("1") && !r.param(3).equals(""))
            user.put("LastDeviceId", r.param(3));
        Map<String, String> policy = store.policies.get(user.get("UserSeq"));
        policy.put("LastLoginType", type);

        Map<String, String> c = store.company;
        Map<String, String> dept = store.department(user.get("DeptSeq"));
        Map<String, String> v = new HashMap<>(user);
        v.putAll(c);
        v.put("UserId", user.get("LoginID"));
        v.put("EmpName", user.get("UserName"));
        v.put("UserType", "1001");
        v.put("LoginDateTime", now("yyyy-MM-dd HH:mm:ss"));
        v.put("SessionID", sessionId);
        v.put("LoginSeq", store.nextId());
        v.put("DeptName", dept == null ? "" : dept.get("DeptName"));
        v.put("WkDeptSeq", user.get("DeptSeq"));
        v.put("WkDeptName", v.get("DeptName"));

        Table login = new Table("_SCAGetLogin", "UserSeq", "UserId", "UserName", "Email", "EmpSeq", "EmpId", "EmpName",
                "CompanySeq", "CompanyName", "Dsn", "FileServerDir", "UserType", "LanguageSeq", "LoginDateTime", "SessionID").add(v);
        Table login1 = new Table("_SCAGetLogin1", "UserSeq", "LoginSeq", "LoginID", "PasswordType", "PwdValidDay",
                "UserPwdChgDate", "PwdInfoDay").add(v);
        Table login3 = new Table("_SCAGetLogin3", "DBType", "Dsn")
                .addValues("158001", c.get("Dsn")).addValues("158002", c.get("DsnBis"));
        Table org = new Table("_SCOMGetLogin", "DeptSeq", "DeptName", "WkDeptSeq", "WkDeptName", "PosSeq", "PosName").add(v);
        Table env = new Table("_SCOMGetLogin1", "EnvSeq", "EnvValue")
                .addValues("12", "0").addValues("14", "0").addValues("15", "0");
        Table company = new Table("_TCACompany1", "CompanySeq", "CompanyName", "UserLoginType", "BeaconUpdateTime").add(c);
        Table security = new Table("_TCAMobileSecurityPolicy", "LastLoginType", "IsUseAutoLogin", "Pattern", "IsUsePattern",
                "IsUseBio", "Bio", "IsUsePwdChange", "ServerDllVersion").add(policy);
        return list(login, login1, login3, org, env, company, security);
    }
}
