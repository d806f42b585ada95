package stub.erp;

import java.util.List;
import java.util.Map;

/**
 * The stand-in's commands for signing in and out (part of the stand-in ERP server): the password
 * policy and password change (LoginManager), the logout log of the lock screen
 * (MobileQuery.queryAutoLogoutLog) and the device token (DeviceRegistrar). They work over the
 * store's users and policies.
 */
public class ShellCommands {

    static void register(Commands c) {
        ShellCommands s = new ShellCommands(c.store);
        c.register("_SCAMobileAppPasswordPolicy", s::passwordPolicy);
        c.register("_SCAMobileAppChangePassword", s::changePassword);
        c.register("_SCAMobileAppChangeLogOutIsAuto", s::logoutLog);
        c.register("_SCAMobileDeviceTokenSave", s::deviceToken);
        c.register("_SCAMobileMenuBoardQuery", s::menuBoards);
    }

    private final Store store;

    private ShellCommands(Store store) {
        this.store = store;
    }

    private String policyValue(String name, String defaultValue) {
        String value = store.company.get(name);
        return value == null ? defaultValue : value;
    }

    /** [companySeq]: the company's password rules (PasswordPolicy's columns) and their text. */
    List<Table> passwordPolicy(Commands.Request r) {
        String mixed = policyValue("PwdMixed", "1");
        String minLength = policyValue("PwdMinLen", "6");
        String text = "비밀번호는 " + minLength + "자 이상" + (mixed.equals("1") ? ", 영문과 숫자를 섞어" : "")
                + " 정해 주세요. 현재 비밀번호와 같은 비밀번호는 쓸 수 없습니다.";
        return Commands.list(new Table("_SCAMobileAppPasswordPolicy", "PwdMixed", "PwdMinLen", "MaxLoginFailCnt",
                "MaxLoginFailToMin", "PwdHistoryCnt", "SendPwd", "AdminMailAddr", "PolicyText")
                .addValues(mixed, minLength, policyValue("MaxLoginFailCnt", "5"), policyValue("MaxLoginFailToMin", "10"),
                        policyValue("PwdHistoryCnt", "1"), policyValue("SendPwd", "0"), policyValue("AdminMailAddr", ""), text));
    }

    /** [companySeq, userSeq, old password, new password]: checks and stores the new password. */
    List<Table> changePassword(Commands.Request r) {
        Map<String, String> user = store.find(store.users, "UserSeq", r.p(1));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (!user.get("Password").equals(r.p(2)))
            return Commands.list(Table.error("현재 비밀번호가 올바르지 않습니다."));
        if (r.p(3).equals(r.p(2)))
            return Commands.list(Table.error("현재 비밀번호와 같은 비밀번호는 쓸 수 없습니다."));
        if (r.p(3).length() < Integer.parseInt(policyValue("PwdMinLen", "6")))
            return Commands.list(Table.error("비밀번호가 규칙에 맞지 않습니다."));
        user.put("Password", r.p(3));
        user.put("UserPwdChgDate", Commands.now("yyyyMMdd"));
        return Commands.list(new Table("_SCAMobileAppChangePassword", "Result").addValues("1"));
    }

    /** ["", companySeq, userSeq, deviceId]: the user logged out on that device, so it no longer auto-logs in. */
    List<Table> logoutLog(Commands.Request r) {
        Map<String, String> user = store.find(store.users, "UserSeq", r.p(2));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (r.p(3).equals(user.get("LastDeviceId")))
            user.remove("LastDeviceId");
        return Commands.list(new Table("_SCAMobileAppChangeLogOutIsAuto", "Result").addValues("1"));
    }

    /**
     * [mode, userSeq, companySeq, deviceId, token, empSeq]: mode "A" saves the device's push token
     * for the user, "" (sent at logout) removes it.
     */
    List<Table> deviceToken(Commands.Request r) {
        Map<String, String> user = store.find(store.users, "UserSeq", r.p(1));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (r.p(0).equals("A")) {
            user.put("DeviceId", r.p(3));
            user.put("DeviceToken", r.p(4));
        } else {
            user.remove("DeviceToken");
        }
        return Commands.list(new Table("_SCAMobileDeviceTokenSave", "Result").addValues("1"));
    }

    /**
     * [companySeq, siteSeq, userSeq, fromDate yyyyMMdd or "0"]: the boards of the drawer's notice
     * board menu, each with the count of its items from that date on.
     */
    List<Table> menuBoards(Commands.Request r) {
        String from = r.p(3).equals("0") || r.p(3).equals("") ? "" : r.p(3);
        Table query = new Table("Query", "DashBoardSeq", "BoardSeq", "BoardName", "NewBoardItemCount");
        for (Map<String, String> board : store.boards) {
            int count = 0;
            for (Map<String, String> item : store.boardItems)
                if (item.get("BoardSeq").equals(board.get("BoardSeq"))
                        && item.get("BegDateTime").replace("-", "").substring(0, 8).compareTo(from) >= 0)
                    count++;
            query.addValues(board.get("DashBoardSeq"), board.get("BoardSeq"), board.get("BoardName"), String.valueOf(count));
        }
        return Commands.list(query);
    }
}
