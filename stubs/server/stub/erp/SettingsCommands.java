package stub.erp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dataset2.Crypto;

/**
 * The stand-in's commands for the settings screen and the company background photos (part of the
 * stand-in ERP server): the pattern and fingerprint lock changes (MobileQuery.changePatternPassword
 * / changeBio), kept on the user as the PatternPassword / BioKey that the login's types 3 and 5
 * compare with, and the company's background photo list (CompanityPhotoFragment).
 */
public class SettingsCommands {

    static void register(Commands c) {
        SettingsCommands s = new SettingsCommands(c.store);
        c.register("_SCAMobileAppChangePatternPW", s::changePattern);
        c.register("_SCAMobileAppChangeBio", s::changeBio);
        c.register("_SCAMobile_GetCompanyBackgroundImages", s::backgrounds);
        c.register("_SCAMobile_SaveCompanyBackground", s::saveBackgrounds);
        c.register("_SCAMobile_DeleteCompanyBackground", s::deleteBackgrounds);
    }

    private static final Pattern MEDIA_URL = Pattern.compile("<MediaURL>(.*?)</MediaURL>");

    private final Store store;
    /** Background photos: CompanySeq, MediaURL (the stored file name), CreatedBy (EmpSeq). */
    private final List<Map<String, String>> backgrounds = new ArrayList<>();

    private SettingsCommands(Store store) {
        this.store = store;
    }

    /**
     * Stores the value (sent encrypted with StringUtil.encrypt, "" to remove) under the user's
     * field when on is "1", removes it otherwise, and sets the policy flag (Y/N) the login reports.
     */
    private List<Table> changeLock(String command, String userSeq, String value, String on, String field, String policyFlag)
            throws Exception {
        Map<String, String> user = store.find(store.users, "UserSeq", userSeq);
        if (user == null)
            return Commands.list(Table.error("사용자를 찾을 수 없습니다."));
        if (on.equals("1") && !value.equals("")) {
            user.put(field, Crypto.decrypt(value));
        } else {
            user.remove(field);
        }
        store.policies.get(userSeq).put(policyFlag, user.containsKey(field) ? "Y" : "N");
        return Commands.list(new Table(command, "Result").addValues("1"));
    }

    /** [mode, companySeq, userSeq, deviceId, pattern, on]. */
    List<Table> changePattern(Commands.Request r) throws Exception {
        return changeLock(r.command, r.param(2), r.param(4), r.param(5), "PatternPassword", "Pattern");
    }

    /** [companySeq, userSeq, deviceId, key, on]. */
    List<Table> changeBio(Commands.Request r) throws Exception {
        return changeLock(r.command, r.param(1), r.param(3), r.param(4), "BioKey", "Bio");
    }

    /** [companySeq]: the company's photos, newest first, with the uploader's name. */
    List<Table> backgrounds(Commands.Request r) {
        Table t = new Table("_SCAMobile_GetCompanyBackgroundImages", "MediaURL", "CreatedBy", "UserName");
        for (int i = backgrounds.size() - 1; i >= 0; i--) {
            Map<String, String> photo = backgrounds.get(i);
            if (!photo.get("CompanySeq").equals(r.param(0)))
                continue;
            Map<String, String> row = new LinkedHashMap<>(photo);
            Map<String, String> user = store.userByEmpSeq(photo.get("CreatedBy"));
            row.put("UserName", user == null ? "" : user.get("UserName"));
            t.add(row);
        }
        return Commands.list(t);
    }

    /** [companySeq, empSeq, Attachment XML]: adds each MediaURL as the user's photo, answers the list. */
    List<Table> saveBackgrounds(Commands.Request r) {
        Matcher m = MEDIA_URL.matcher(r.param(2));
        while (m.find()) {
            Map<String, String> photo = new LinkedHashMap<>();
            photo.put("CompanySeq", r.param(0));
            photo.put("MediaURL", m.group(1));
            photo.put("CreatedBy", r.param(1));
            backgrounds.add(photo);
        }
        return backgrounds(r);
    }

    /** [companySeq, empSeq, Attachment XML]: removes the user's own photos named there, answers the list. */
    List<Table> deleteBackgrounds(Commands.Request r) {
        Matcher m = MEDIA_URL.matcher(r.param(2));
        List<String> urls = new ArrayList<>();
        while (m.find())
            urls.add(m.group(1));
        for (Iterator<Map<String, String>> it = backgrounds.iterator(); it.hasNext(); ) {
            Map<String, String> photo = it.next();
            if (photo.get("CompanySeq").equals(r.param(0)) && photo.get("CreatedBy").equals(r.param(1))
                    && urls.contains(photo.get("MediaURL")))
                it.remove();
        }
        return backgrounds(r);
    }
}
