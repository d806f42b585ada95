package stub.erp;

import java.util.List;
import java.util.Map;

/**
 * The receiver pickers' command (helper notice): the company's users, which ReceiverGroupFragment
 * and DepartmentSelectActivity keep in the local CMPTYUsers table (PaperHelper.syncCompanyUsers).
 * Registration: one line `new NoticeCommands(this);` at the end of ErpServer's constructor.
 */
public class NoticeCommands {
    /** TypeSeq of a user in service; any other TypeSeq makes the app delete the user locally. */
    static final String IN_SERVICE = "3031001";
    /** LastDateTime of a user row that no change has touched since the seed. */
    static final String SEEDED = "2024-01-01 00:00:00.000";

    private final Store store;

    public NoticeCommands(ErpServer server) {
        store = server.store;
        server.commands.register("_SCAMobile_GetUsersInfo", this::usersInfo);
    }

    /**
     * _SCAMobile_GetUsersInfo [companySeq, siteSeq, SyncDate]: the company's users changed after
     * SyncDate (every user when it is empty), each with its department, whether a session of it is
     * open (IsOn), its TypeSeq and the LastDateTime the app keeps as its next SyncDate.
     */
    List<Table> usersInfo(Commands.Request r) {
        if (!store.company.get("CompanySeq").equals(r.param(0)))
            return Commands.list(Table.error("회사 정보가 올바르지 않습니다."));
        Table users = new Table("UsersInfo", "EmpSeq", "UserName", "DeptSeq", "DeptName", "IsOn", "TypeSeq", "LastDateTime");
        for (Map<String, String> u : store.users) {
            String last = u.containsKey("LastDateTime") ? u.get("LastDateTime") : SEEDED;
            if (!r.param(2).equals("") && last.compareTo(r.param(2)) <= 0)
                continue;
            Map<String, String> dept = store.department(u.get("DeptSeq"));
            users.addValues(u.get("EmpSeq"), u.get("UserName"), u.get("DeptSeq"), dept == null ? "" : dept.get("DeptName"),
                    store.sessions.containsValue(u.get("UserSeq")) ? "1" : "0",
                    u.containsKey("TypeSeq") ? u.get("TypeSeq") : IN_SERVICE, last);
        }
        return Commands.list(users);
    }
}
