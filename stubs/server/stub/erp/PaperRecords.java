package stub.erp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Papers as one user reads them. A paper map in the store holds the paper once; what differs per
 * user is kept in its own columns (PinnedBy, HiddenBy, SeenBy, FeedbackBy, VotedBy, RemarkList,
 * Renotified). record() turns a paper into the row
 * PaperHelper.parsePaperFromRecord reads for that user; empty values are left out of the row.
 */
public class PaperRecords {

    /** Every column of the "Paper" record, in the order the server sends them. */
    static final String[] COLUMNS = { "PaperID", "CreatedByName", "Receiver", "MultiReceiver", "Title", "EmpSeq", "PgmSeq",
            "PaperType", "IsPinned", "IsHidden", "IsOfficial", "HasVoteLimit", "VoteSelectionType", "CreatedBy", "CanAddItem",
            "PaperAttachments", "FeedbackValue", "FeedbackCount", "Feedbacks", "VoteItems", "VoteVisibilityType", "VoteItemType",
            "VoteClosingTime", "CreatedDate", "UpdatedDate", "ArchivedTime", "Seen", "VoteClosed", "NotiYN", "OpinionEnabled",
            "Remarks", "RemarkScript", "UpdateType" };

    /** The papers as the records of user empSeq, in one table named "Paper". */
    public static Table table(Store store, List<Map<String, String>> papers, String empSeq) throws Exception {
        Table t = new Table("Paper", COLUMNS);
        for (Map<String, String> paper : papers)
            t.add(record(store, paper, empSeq));
        return t;
    }

    /** One paper as user empSeq reads it. */
    public static Map<String, String> record(Store store, Map<String, String> paper, String empSeq) throws Exception {
        Map<String, String> r = new LinkedHashMap<>(paper);
        r.put("IsPinned", contains(paper.get("PinnedBy"), empSeq) ? "1" : "0");
        r.put("IsHidden", contains(paper.get("HiddenBy"), empSeq) ? "1" : "0");
        r.put("Seen", pairs(paper.get("SeenBy")).get(empSeq));

        Map<String, String> feedbacks = pairs(paper.get("FeedbackBy"));
        r.put("FeedbackValue", feedbacks.get(empSeq));
        r.put("FeedbackCount", String.valueOf(feedbacks.size()));
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> f : feedbacks.entrySet())
            xml.append("<Feedback>").append(Papers.tag("EmpSeq", f.getKey())).append(Papers.tag("FeedbackValue", f.getValue()))
                    .append(Papers.tag("UserName", userName(store, f.getKey()))).append("</Feedback>");
        r.put("Feedbacks", xml.toString());

        List<String[]> votes = votes(paper);
        StringBuilder items = new StringBuilder();
        for (Element item : Papers.elements(paper.get("VoteItems"), "VoteItem")) {
            String voteId = Papers.text(item, "VoteID");
            int count = 0;
            boolean mine = false;
            for (String[] v : votes) {
                if (v[1].equals(voteId)) {
                    count++;
                    mine |= v[0].equals(empSeq);
                }
            }
            items.append("<VoteItem>").append(Papers.tag("VoteID", voteId)).append(Papers.tag("VoteTitle", Papers.text(item, "VoteTitle")));
            if (!Papers.text(item, "VoteLimit").equals(""))
                items.append(Papers.tag("VoteLimit", Papers.text(item, "VoteLimit")));
            items.append(Papers.tag("VoteCount", String.valueOf(count))).append(Papers.tag("UserVote", mine ? "1" : "0"));
            if (!Papers.text(item, "VoteAttachments").equals(""))
                items.append(Papers.tag("VoteAttachments", Papers.text(item, "VoteAttachments")));
            items.append("</VoteItem>");
        }
        r.put("VoteItems", items.toString());

        Map<String, String> remark = remark(paper, empSeq);
        r.put("Remarks", remark == null ? null : remark.get("Remarks"));

        for (String c : COLUMNS)
            if (r.get(c) != null && r.get(c).equals(""))
                r.put(c, null);
        return r;
    }

    /** The writer, a receiver, or anyone when the paper names no receivers. */
    public static boolean visibleTo(Map<String, String> paper, String empSeq) {
        String receivers = paper.get("Receivers");
        return empSeq.equals(paper.get("CreatedBy")) || receivers == null || receivers.equals("") || contains(receivers, empSeq);
    }

    /** Who the paper is for: its receivers, or every other user when it names none. */
    static List<Map<String, String>> audience(Store store, Map<String, String> paper) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> u : store.users)
            if (!u.get("EmpSeq").equals(paper.get("CreatedBy")) && visibleTo(paper, u.get("EmpSeq")))
                list.add(u);
        return list;
    }

    static String userName(Store store, String empSeq) {
        Map<String, String> user = store.userByEmpSeq(empSeq);
        return user == null ? "" : user.get("UserName");
    }

    static boolean contains(String list, String empSeq) {
        return list != null && ("," + list + ",").contains("," + empSeq + ",");
    }

    /** list with empSeq added (add) or taken out. */
    static String edit(String list, String empSeq, boolean add) {
        List<String> items = new ArrayList<>();
        for (String s : list == null ? new String[0] : list.split(","))
            if (!s.equals("") && !s.equals(empSeq))
                items.add(s);
        if (add)
            items.add(empSeq);
        return String.join(",", items);
    }

    /** "k=v,k=v" as a map, in order. */
    static Map<String, String> pairs(String list) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String s : list == null ? new String[0] : list.split(","))
            if (s.contains("="))
                map.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return map;
    }

    static String joinPairs(Map<String, String> map) {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet())
            items.add(e.getKey() + "=" + e.getValue());
        return String.join(",", items);
    }

    /** The votes of a paper as {EmpSeq, VoteID} pairs. */
    static List<String[]> votes(Map<String, String> paper) {
        List<String[]> list = new ArrayList<>();
        for (String s : paper.get("VotedBy") == null ? new String[0] : paper.get("VotedBy").split(","))
            if (s.contains("="))
                list.add(new String[] { s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1) });
        return list;
    }

    static Map<String, String> remark(Map<String, String> paper, String empSeq) throws Exception {
        for (Map<String, String> r : Papers.children(paper.get("RemarkList"), "Remark"))
            if (empSeq.equals(r.get("EmpSeq")))
                return r;
        return null;
    }
}
