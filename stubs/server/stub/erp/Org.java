package stub.erp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts and organisation chart commands (app.login.OrgPresenter), over the store's
 * departments and users. org-data.json adds the company's node at the top of the chart (the
 * store's top departments hang under it), profile texts and join dates. Each user row keeps its
 * ProfileContent and the times its profile and background photos last changed
 * (ProfilePhotoUpdateTime, BackgroundUpdateTime: "yyyy-MM-dd HH:mm:ss.SSS", "" = never).
 */
public class Org {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    private final Store store;
    private final Map<String, String> root;
    private final Map<String, String> joinDates = new LinkedHashMap<>();

    public Org(Store store) {
        this.store = store;
        JsonObject seed;
        try (InputStream in = Org.class.getResourceAsStream("/org-data.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        root = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("root").entrySet())
            root.put(e.getKey(), e.getValue().getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("joinDates").entrySet())
            joinDates.put(e.getKey(), e.getValue().getAsString());
        JsonObject profiles = seed.getAsJsonObject("profiles");
        for (Map<String, String> u : store.users) {
            u.put("ProfileContent", profiles.has(u.get("EmpSeq")) ? profiles.get(u.get("EmpSeq")).getAsString() : "");
            u.put("ProfilePhotoUpdateTime", "");
            u.put("BackgroundUpdateTime", "");
        }
    }

    public void register(Commands commands) {
        commands.register("_SCAMobile_GetOrgEmpList", this::empList);
        commands.register("_SCAMobile_GetOrgEmpInfo", this::empInfo);
        commands.register("_SCAMobile_GetOrgDeptList", this::deptList);
        commands.register("_SCAMobile_GetOrgPhotoUpdates", this::photoUpdates);
        commands.register("_SCAMobile_SaveOrgPhotoUpdate", this::savePhotoUpdate);
        commands.register("_SCAMobile_SaveOrgProfile", this::saveProfile);
    }

    private boolean otherCompany(Commands.Request r) {
        return !store.company.get("CompanySeq").equals(r.param(0));
    }

    private Map<String, String> employee(Map<String, String> user) {
        Map<String, String> e = new LinkedHashMap<>(user);
        Map<String, String> dept = store.department(user.get("DeptSeq"));
        e.put("EmpName", user.get("UserName"));
        e.put("DeptName", dept == null ? "" : dept.get("DeptName"));
        e.put("LastDateTime", user.get("ProfilePhotoUpdateTime"));
        return e;
    }

    private static final String[] EMP_COLUMNS = {"EmpName", "EmpSeq", "DeptSeq", "DeptName", "PosName", "CellPhone",
            "Extension", "Email", "ProfileContent"};

    /**
     * _SCAMobile_GetOrgEmpList [companySeq, empSeq]: the employee's own row (with LastDateTime,
     * the time of the own profile photo), the departments, and every employee.
     */
    List<Table> empList(Commands.Request r) {
        Map<String, String> me = store.userByEmpSeq(r.param(1));
        if (otherCompany(r) || me == null)
            return Commands.list(Table.error("사원 정보를 찾을 수 없습니다."));
        List<String> meColumns = new ArrayList<>(java.util.Arrays.asList(EMP_COLUMNS));
        meColumns.add("LastDateTime");
        Table own = new Table("OrgMyInfo", meColumns.toArray(new String[0])).add(employee(me));
        Table depts = new Table("OrgDeptList", "DeptSeq", "DeptName");
        for (Map<String, String> d : store.departments)
            depts.add(d);
        Table emps = new Table("OrgEmpList", EMP_COLUMNS);
        for (Map<String, String> u : store.users)
            emps.add(employee(u));
        return Commands.list(own, depts, emps);
    }

    /** _SCAMobile_GetOrgEmpInfo [companySeq, empSeq]: the employee's detail rows, label and value. */
    List<Table> empInfo(Commands.Request r) {
        Map<String, String> u = store.userByEmpSeq(r.param(1));
        if (otherCompany(r) || u == null)
            return Commands.list(Table.error("사원 정보를 찾을 수 없습니다."));
        Map<String, String> e = employee(u);
        String joinDate = joinDates.get(u.get("EmpSeq"));
        return Commands.list(new Table("OrgEmpInfo", "MobileColumnName", "Value")
                .addValues("사번", e.get("EmpId"))
                .addValues("부서", e.get("DeptName"))
                .addValues("직위", e.get("PosName"))
                .addValues("입사일", joinDate == null ? "" : joinDate)
                .addValues("휴대전화", e.get("CellPhone"))
                .addValues("내선", e.get("Extension"))
                .addValues("이메일", e.get("Email")));
    }

    /** _SCAMobile_GetOrgDeptList [companySeq]: the chart's nodes, the company's node first. */
    List<Table> deptList(Commands.Request r) {
        if (otherCompany(r))
            return Commands.list(Table.error("회사 정보가 올바르지 않습니다."));
        Table t = new Table("OrgDeptTree", "DeptSeq", "DeptName", "ParentSeq", "UMDeptLevelName", "BegDate").add(root);
        for (Map<String, String> d : store.departments) {
            Map<String, String> node = new LinkedHashMap<>(d);
            if (node.get("ParentSeq").equals("0"))
                node.put("ParentSeq", root.get("DeptSeq"));
            t.add(node);
        }
        return Commands.list(t);
    }

    /**
     * _SCAMobile_GetOrgPhotoUpdates [companySeq, profileFrom, backgroundFrom]: for the profile and
     * then the background photos, the employees changed after the given time and the latest
     * change time; a section without changes is one table holding Result.
     */
    List<Table> photoUpdates(Commands.Request r) {
        if (otherCompany(r))
            return Commands.list(Table.error("회사 정보가 올바르지 않습니다."));
        List<Table> tables = new ArrayList<>();
        section(tables, "ProfilePhoto", "ProfilePhotoUpdateTime", r.param(1));
        section(tables, "BackgroundPhoto", "BackgroundUpdateTime", r.param(2));
        return tables;
    }

    private void section(List<Table> tables, String name, String timeColumn, String from) {
        Table emps = new Table(name, "EmpSeq");
        String latest = "";
        for (Map<String, String> u : store.users) {
            String time = u.get(timeColumn);
            if (!time.equals("") && time.compareTo(from) > 0) {
                emps.add(u);
                if (time.compareTo(latest) > 0)
                    latest = time;
            }
        }
        if (emps.rows.isEmpty()) {
            tables.add(new Table(name, "Result").addValues("0"));
        } else {
            tables.add(emps);
            tables.add(new Table(name + "Time", timeColumn).addValues(latest));
        }
    }

    /** _SCAMobile_SaveOrgPhotoUpdate [companySeq, empSeq, 1 profile | 0 background]: the photo changed now. */
    List<Table> savePhotoUpdate(Commands.Request r) {
        Map<String, String> u = store.userByEmpSeq(r.param(1));
        if (otherCompany(r) || u == null)
            return Commands.list(Table.error("사원 정보를 찾을 수 없습니다."));
        String column = r.param(2).equals("1") ? "ProfilePhotoUpdateTime" : "BackgroundUpdateTime";
        u.put(column, Commands.now(TIME));
        return Commands.list(new Table("OrgPhotoUpdate", "EmpSeq", column).add(u));
    }

    /** _SCAMobile_SaveOrgProfile [companySeq, empSeq, text]: stores the profile text and answers it under Profile. */
    List<Table> saveProfile(Commands.Request r) {
        Map<String, String> u = store.userByEmpSeq(r.param(1));
        if (otherCompany(r) || u == null)
            return Commands.list(Table.error("사원 정보를 찾을 수 없습니다."));
        u.put("ProfileContent", r.param(2));
        return Commands.list(new Table("OrgProfile", "EmpSeq", "Profile").addValues(u.get("EmpSeq"), r.param(2)));
    }
}
