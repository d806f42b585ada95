package stub.erp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PaperCreateTask's service: a paper as JSON, OperationType 1 creates it, 2 edits it, 3 notifies
 * receivers again. The paper is kept in the store as the record columns PaperHelper reads; the
 * answer is the paper as an XML document (parsePaperFromDocument), or one with ErrorMessage.
 */
public class Papers {
    private final Store store;

    public Papers(Store store) {
        this.store = store;
    }

    public String handle(String json) throws Exception {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        synchronized (store) {
            String op = string(in, "OperationType");
            Map<String, String> paper;
            if (op.equals("1")) {
                paper = new LinkedHashMap<>();
                paper.put("PaperID", store.nextId());
                paper.put("CreatedDate", utcNow());
                paper.put("IsPinned", "0");
                paper.put("IsHidden", "0");
                paper.put("VoteClosed", "0");
                paper.put("FeedbackCount", "0");
                paper.put("CompanySeq", string(in, "CompanySeq"));
                paper.put("PaperType", string(in, "Type"));
                paper.put("CreatedBy", string(in, "CreatedBy"));
                paper.put("EmpSeq", string(in, "CreatedBy"));
                Map<String, String> writer = store.userByEmpSeq(string(in, "CreatedBy"));
                if (writer == null)
                    return error("작성자를 찾을 수 없습니다.");
                paper.put("CreatedByName", writer.get("UserName"));
                paper.put("Receivers", "");
                store.papers.add(paper);
            } else {
                paper = store.find(store.papers, "PaperID", string(in, "PaperId"));
                if (paper == null)
                    return error("게시물이 없습니다.");
            }
            paper.put("UpdatedDate", utcNow());

            for (String[] f : new String[][] { { "NotiBody", "Title" }, { "NotiYN", "NotiYN" }, { "IsOfficial", "IsOfficial" },
                    { "MultiReceiver", "MultiReceiver" }, { "LabelDeptSeq", "LabelDeptSeq" }, { "HashTagXml", "HashTagXml" },
                    { "OpinionEnabled", "OpinionEnabled" }, { "RemarkScript", "RemarkScript" }, { "VoteClosingTime", "VoteClosingTime" },
                    { "VoteSelectionType", "VoteSelectionType" }, { "VoteVisibilityType", "VoteVisibilityType" },
                    { "CanAddItem", "CanAddItem" }, { "HasVoteLimit", "HasVoteLimit" }, { "VoteItemType", "VoteItemType" } })
                if (in.has(f[0]) && !op.equals("3"))
                    paper.put(f[1], string(in, f[0]));
            // The editors send OpinionEnabled as a JSON boolean; the flag is kept as 1/0, as PaperHelper reads it.
            paper.computeIfPresent("OpinionEnabled", (k, v) -> v.equals("true") ? "1" : v.equals("false") ? "0" : v);
            if (op.equals("2"))
                paper.put("UpdateType", "1");

            List<String> missing = new ArrayList<>();
            if (in.has("Receivers")) {
                StringBuilder receivers = new StringBuilder(paper.get("Receivers"));
                JsonArray list = in.getAsJsonArray("Receivers");
                for (JsonElement e : list) {
                    String emp = e.getAsString();
                    if (store.userByEmpSeq(emp) == null) {
                        missing.add(emp);
                    } else if (!("," + receivers + ",").contains("," + emp + ",")) {
                        receivers.append(receivers.length() > 0 ? "," : "").append(emp);
                    }
                }
                paper.put("Receivers", receivers.toString());
            }
            updateReceiverLabel(paper);

            List<Map<String, String>> attachments = children(paper.get("PaperAttachments"), "PaperAttachment");
            for (Map<String, String> a : children(string(in, "DeleteAttachmentXml"), null))
                attachments.removeIf(x -> x.get("AttachmentID").equals(a.get("AttachmentID")));
            for (Map<String, String> event : children(string(in, "UpdatedScheduleXml"), "Event"))
                for (Map<String, String> a : attachments)
                    if (a.get("AttachmentID").equals(event.get("AttachmentID")))
                        a.putAll(event);
            for (String key : new String[] { "AttachmentXml", "NewAttachmentXml" })
                for (Map<String, String> a : children(string(in, key), "Attachment")) {
                    Map<String, String> stored = new LinkedHashMap<>();
                    stored.put("AttachmentID", store.nextId());
                    stored.putAll(a);
                    attachments.add(stored);
                }
            if (in.has("EventTitle")) {
                Map<String, String> event = null;
                for (Map<String, String> a : attachments)
                    if ("5".equals(a.get("AttachType")))
                        event = a;
                if (event == null) {
                    event = new LinkedHashMap<>();
                    event.put("AttachmentID", store.nextId());
                    event.put("AttachType", "5");
                    attachments.add(event);
                }
                for (String k : new String[] { "EventTitle", "EventBeginTime", "EventEndTime", "AllDayEvent", "LocationName", "Latitude", "Longitude" })
                    if (in.has(k))
                        event.put(k, string(in, k));
            }
            paper.put("PaperAttachments", join(attachments, "PaperAttachment"));

            if (in.has("VoteXml")) {
                StringBuilder items = new StringBuilder();
                for (Element vote : elements(string(in, "VoteXml"), "Vote")) {
                    items.append("<VoteItem><VoteID>").append(store.nextId()).append("</VoteID>");
                    items.append(tag("VoteTitle", text(vote, "VoteTitle")));
                    // No limit (schedule options, votes without a limit): no VoteLimit element, as PaperHelper expects.
                    if (!text(vote, "VoteLimit").equals(""))
                        items.append(tag("VoteLimit", text(vote, "VoteLimit")));
                    items.append("<VoteCount>0</VoteCount><UserVote>0</UserVote>");
                    List<Map<String, String>> voteAttachments = new ArrayList<>();
                    NodeList nodes = vote.getElementsByTagName("Attachment");
                    for (int i = 0; i < nodes.getLength(); i++)
                        voteAttachments.add(fields((Element) nodes.item(i)));
                    if (!voteAttachments.isEmpty())
                        items.append(tag("VoteAttachments", join(voteAttachments, "VoteAttachment")));
                    items.append("</VoteItem>");
                }
                paper.put("VoteItems", items.toString());
            }

            StringBuilder doc = new StringBuilder("<Paper>");
            for (Map.Entry<String, String> e : paper.entrySet()) {
                String v = e.getValue();
                if (v == null || v.equals("") || e.getKey().equals("Receivers"))
                    continue;
                if (e.getKey().endsWith("Date"))
                    v = v.replaceFirst("\\.\\d+$", "");
                String name = e.getKey().equals("VoteClosed") ? "VoteClosed" : Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                doc.append(tag(name, v));
            }
            if (!missing.isEmpty())
                doc.append(tag("EmpNotExistMsg", String.join(",", missing)));
            return doc.append("</Paper>").toString();
        }
    }

    /** Receiver: the labelled department, or the first receiver's name; MultiReceiver when more follow. */
    private void updateReceiverLabel(Map<String, String> paper) {
        Map<String, String> dept = store.department(paper.get("LabelDeptSeq"));
        String first = paper.get("Receivers").split(",")[0];
        Map<String, String> user = store.userByEmpSeq(first);
        paper.put("Receiver", dept != null ? dept.get("DeptName") : user != null ? user.get("UserName") : "");
    }

    static String error(String message) {
        return "<Paper>" + tag("ErrorMessage", message) + "</Paper>";
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + Table.escape(value == null ? "" : value) + "</" + name + ">";
    }

    /** The elements named name (or all top-level ones when name is null) of an XML fragment. */
    static List<Element> elements(String xml, String name) throws Exception {
        List<Element> list = new ArrayList<>();
        if (xml == null || xml.trim().equals(""))
            return list;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<r>" + xml + "</r>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        NodeList nodes = name == null ? root.getChildNodes() : root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) nodes.item(i));
        return list;
    }

    /** Each element's child elements as name to text; with name null, the fragment's own elements as one field each. */
    static List<Map<String, String>> children(String xml, String name) throws Exception {
        List<Map<String, String>> list = new ArrayList<>();
        for (Element e : elements(xml, name)) {
            if (name == null) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put(e.getTagName(), e.getTextContent());
                list.add(m);
            } else {
                list.add(fields(e));
            }
        }
        return list;
    }

    static Map<String, String> fields(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                m.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
        return m;
    }

    static String join(List<Map<String, String>> items, String name) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> item : items) {
            sb.append('<').append(name).append('>');
            for (Map.Entry<String, String> f : item.entrySet())
                sb.append(tag(f.getKey(), f.getValue()));
            sb.append("</").append(name).append('>');
        }
        return sb.toString();
    }

    static String text(Element e, String name) {
        NodeList nodes = e.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
