package stub.erp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's commands for signing in and out (part of the stand-in ERP server): the password
 * policy and password change (LoginManager), the logout log of the lock screen
 * (MobileQuery.queryAutoLogoutLog), the device token (DeviceRegistrar) and the company's beacons
 * (MobileQuery.queryBeaconList). They work over the store's users and policies.
 */
public class ShellCommands {

    static void register(Commands c) {
        ShellCommands s = new ShellCommands(c.store);
        c.register("_SCAMobileAppPasswordPolicy", s::passwordPolicy);
        c.register("_SCAMobileAppChangePassword", s::changePassword);
        c.register("_SCAMobileAppChangeLogOutIsAuto", s::logoutLog);
        c.register("_SCAMobileDeviceTokenSave", s::deviceToken);
        c.register("_SCAMobileMenuBoardQuery", s::menuBoards);
        c.register("_SCAMobileBeaconList", s::beaconList);
    }

    private final Store store;
    /** The company's beacons (BeaconSeq, UUID, EnterMessage, ExitMessage); "" = no message. */
    private final List<Map<String, String>> beacons = new ArrayList<>();

    private ShellCommands(Store store) {
        this.store = store;
        beacons.add(beacon("1", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", "본사 로비 구역에 들어왔습니다.", "본사 로비 구역을 나갔습니다."));
        beacons.add(beacon("2", "74278bda-b644-4520-8f0c-720eaf059935", "3층 회의실 구역에 들어왔습니다.", ""));
        // the login's _TCACompany1 tells when the list last changed
        store.company.put("BeaconUpdateTime", "20261201090000");
    }

    private static Map<String, String> beacon(String seq, String uuid, String enter, String exit) {
        Map<String, String> b = new LinkedHashMap<>();
        b.put("BeaconSeq", seq);
        b.put("UUID", uuid);
        b.put("EnterMessage", enter);
        b.put("ExitMessage", exit);
        return b;
    }

    /** [companySeq]: the company's beacons, whose regions the app monitors. */
    List<Table> beaconList(Commands.Request r) {
        if (!r.param(0).equals(store.company.get("CompanySeq")))
            return Commands.list(Table.error("회사를 찾을 수 없습니다."));
        Table list = new Table("_SCAMobileBeaconList", "BeaconSeq", "UUID", "EnterMessage", "ExitMessage");
        for (Map<String, String> b : beacons)
            list.add(b);
        return Commands.list(list);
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
        Map<String, String> user = store.find(store.users, "UserSeq", r.param(1));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (!user.get("Password").equals(r.param(2)))
            return Commands.list(Table.error("현재 비밀번호가 올바르지 않습니다."));
        if (r.param(3).equals(r.param(2)))
            return Commands.list(Table.error("현재 비밀번호와 같은 비밀번호는 쓸 수 없습니다."));
        if (r.param(3).length() < Integer.parseInt(policyValue("PwdMinLen", "6")))
            return Commands.list(Table.error("비밀번호가 규칙에 맞지 않습니다."));
        user.put("Password", r.param(3));
        user.put("UserPwdChgDate", Commands.now("yyyyMMdd"));
        return Commands.list(new Table("_SCAMobileAppChangePassword", "Result").addValues("1"));
    }

    /** ["", companySeq, userSeq, deviceId]: the user logged out on that device, so it no longer auto-logs in. */
    List<Table> logoutLog(Commands.Request r) {
        Map<String, String> user = store.find(store.users, "UserSeq", r.param(2));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (r.param(3).equals(user.get("LastDeviceId")))
            user.remove("LastDeviceId");
        return Commands.list(new Table("_SCAMobileAppChangeLogOutIsAuto", "Result").addValues("1"));
    }

    /**
     * [mode, userSeq, companySeq, deviceId, token, empSeq]: mode "A" saves the device's push token
     * for the user, "" (sent at logout) removes it.
     */
    List<Table> deviceToken(Commands.Request r) {
        Map<String, String> user = store.find(store.users, "UserSeq", r.param(1));
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (r.param(0).equals("A")) {
            user.put("DeviceId", r.param(3));
            user.put("DeviceToken", r.param(4));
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
        String from = r.param(3).equals("0") || r.param(3).equals("") ? "" : r.param(3);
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
