package stub.erp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The commands of the paper detail, vote, voter list, seen list and remark screens, over the
 * store's papers (per-user state as PaperRecords describes). Each takes [companySeq, empSeq,
 * paperId, ...] as the screens send them (the voter list [companySeq, paperId]) and answers the
 * paper as that user reads it, or the table the screen reads. Also notes who a paper's writer
 * notified again (PaperCreate with OperationType 3).
 */
public class DetailCommands {
    private final Store store;

    public DetailCommands(ErpServer server) {
        this.store = server.store;
        Commands c = server.commands;
        c.register("_SCAMobile_GetPaper", this::getPaper);
        c.register("_SCAMobile_GetPaperWithFeedback", this::getPaper);
        c.register("_SCAMobile_PinUserPaper", r -> mark(r, "PinnedBy", true));
        c.register("_SCAMobile_UnPinUserPaper", r -> mark(r, "PinnedBy", false));
        c.register("_SCAMobile_HideUserPaper", r -> mark(r, "HiddenBy", true));
        c.register("_SCAMobile_UnHideUserPaper", r -> mark(r, "HiddenBy", false));
        c.register("_SCAMobile_DeletePaper", this::deletePaper);
        c.register("_SCAMobile_SavePaperFeedback", this::saveFeedback);
        c.register("_SCAMobile_SavePaperRemarks", this::saveRemarks);
        c.register("_SCAMobile_GetPaperRemarks", this::getRemarks);
        c.register("_SCAMobile_VotePapers", this::vote);
        c.register("_SCAMobile_ClosePaperVote", this::closeVote);
        c.register("_SCAMobile_AddVoteItem", this::addVoteItem);
        c.register("_SCAMobile_GetVoterList", this::voterList);
        c.register("_SCAMobile_GetPaperSeenList", this::seenList);

        final Papers papers = server.papers;
        server.route("/PaperCreate", (x, body) -> {
            String json = new String(body, StandardCharsets.UTF_8);
            renotified(json);
            ErpServer.send(x, 200, "text/xml; charset=utf-8", papers.handle(json).getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The paper r names, when user r.param(1) may see it. */
    private Map<String, String> paper(Commands.Request r) {
        Map<String, String> paper = store.find(store.papers, "PaperID", r.param(2));
        return paper != null && PaperRecords.visibleTo(paper, r.param(1)) ? paper : null;
    }

    private List<Table> answer(Map<String, String> paper, String empSeq) throws Exception {
        List<Map<String, String>> one = new ArrayList<>();
        one.add(paper);
        return Commands.list(PaperRecords.table(store, one, empSeq));
    }

    static List<Table> notFound() {
        return Commands.list(Table.error("게시물이 없습니다."));
    }

    static boolean closed(Map<String, String> paper) {
        String closing = paper.get("VoteClosingTime");
        return "1".equals(paper.get("VoteClosed"))
                || (closing != null && !closing.equals("") && closing.replace("T", " ").compareTo(Papers.utcNow()) < 0);
    }

    List<Table> getPaper(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        return paper == null ? notFound() : answer(paper, r.param(1));
    }

    /** Pins or hides (add) the paper for the user, or takes that back. */
    List<Table> mark(Commands.Request r, String column, boolean add) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        paper.put(column, PaperRecords.edit(paper.get(column), r.param(1), add));
        return answer(paper, r.param(1));
    }

    /** Only the writer deletes a paper. */
    List<Table> deletePaper(Commands.Request r) {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        if (!r.param(1).equals(paper.get("CreatedBy")))
            return Commands.list(Table.error("작성자만 삭제할 수 있습니다."));
        store.papers.remove(paper);
        return Commands.list(new Table("Result", "PaperID").addValues(r.param(2)));
    }

    /** Sets the user's reaction (1-5), or takes it back (0); answers the paper's reaction count. */
    List<Table> saveFeedback(Commands.Request r) {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        Map<String, String> feedbacks = PaperRecords.pairs(paper.get("FeedbackBy"));
        feedbacks.remove(r.param(1));
        if (!r.param(3).equals("0") && !r.param(3).equals(""))
            feedbacks.put(r.param(1), r.param(3));
        paper.put("FeedbackBy", PaperRecords.joinPairs(feedbacks));
        return Commands.list(new Table("Feedback", "FeedbackCount").addValues(String.valueOf(feedbacks.size())));
    }

    /**
     * Saves the user's remark (an empty text deletes it) while the paper is open; answers the paper
     * and whether it is closed.
     */
    List<Table> saveRemarks(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        boolean closed = closed(paper);
        if (!closed) {
            Map<String, String> old = PaperRecords.remark(paper, r.param(1));
            StringBuilder xml = new StringBuilder();
            for (Map<String, String> m : Papers.children(paper.get("RemarkList"), "Remark"))
                if (!r.param(1).equals(m.get("EmpSeq")))
                    xml.append("<Remark>").append(Papers.tag("EmpSeq", m.get("EmpSeq"))).append(Papers.tag("Remarks", m.get("Remarks")))
                            .append(Papers.tag("RemarksStatus", m.get("RemarksStatus"))).append(Papers.tag("UpdateDate", m.get("UpdateDate")))
                            .append("</Remark>");
            if (!r.param(3).equals(""))
                xml.append("<Remark>").append(Papers.tag("EmpSeq", r.param(1))).append(Papers.tag("Remarks", r.param(3)))
                        .append(Papers.tag("RemarksStatus", old == null ? "I" : "U")).append(Papers.tag("UpdateDate", Papers.utcNow().replace(' ', 'T')))
                        .append("</Remark>");
            paper.put("RemarkList", xml.toString());
        }
        List<Table> tables = answer(paper, r.param(1));
        tables.add(new Table("VoteClosed", "VoteClosed").addValues(closed ? "1" : "0"));
        return tables;
    }

    List<Table> getRemarks(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        Table t = new Table("Remarks", "RemarksStatus", "Remarks", "EmpSeq", "UserName", "UpdateDate");
        for (Map<String, String> m : Papers.children(paper.get("RemarkList"), "Remark")) {
            m.put("UserName", PaperRecords.userName(store, m.get("EmpSeq")));
            t.add(m);
        }
        return Commands.list(t);
    }

    /**
     * Casts the user's vote for an option, or takes it back when it is already theirs. With single
     * selection a new vote replaces the user's other one; a full option takes no new votes.
     */
    List<Table> vote(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        if (closed(paper))
            return Commands.list(Table.error("마감된 투표입니다."));
        Element option = null;
        for (Element item : Papers.elements(paper.get("VoteItems"), "VoteItem"))
            if (Papers.text(item, "VoteID").equals(r.param(3)))
                option = item;
        if (option == null)
            return Commands.list(Table.error("투표 항목이 없습니다."));
        List<String[]> votes = PaperRecords.votes(paper);
        boolean mine = false;
        int count = 0;
        for (String[] v : votes) {
            if (v[1].equals(r.param(3))) {
                count++;
                mine |= v[0].equals(r.param(1));
            }
        }
        String limit = Papers.text(option, "VoteLimit");
        if (!mine && !limit.equals("") && !limit.equals("0") && count >= Integer.parseInt(limit))
            return Commands.list(Table.error("정원이 찼습니다."));
        boolean multiple = "2".equals(paper.get("VoteSelectionType"));
        List<String> kept = new ArrayList<>();
        for (String[] v : votes)
            if (!v[0].equals(r.param(1)) || (multiple && !v[1].equals(r.param(3))))
                kept.add(v[0] + "=" + v[1]);
        if (!mine)
            kept.add(r.param(1) + "=" + r.param(3));
        paper.put("VotedBy", String.join(",", kept));
        return answer(paper, r.param(1));
    }

    /** The writer closes the vote now. */
    List<Table> closeVote(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        if (!r.param(1).equals(paper.get("CreatedBy")))
            return Commands.list(Table.error("작성자만 마감할 수 있습니다."));
        paper.put("VoteClosed", "1");
        paper.put("VoteClosingTime", Papers.utcNow().replaceFirst("\\.\\d+$", ""));
        return answer(paper, r.param(1));
    }

    /** Adds the options of VoteXml (<Vote><VoteTitle/><VoteLimit/><Attachment/>...) to an open vote that allows it. */
    List<Table> addVoteItem(Commands.Request r) throws Exception {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        if (closed(paper) || !"1".equals(paper.get("CanAddItem")))
            return Commands.list(Table.error("항목을 추가할 수 없습니다."));
        StringBuilder items = new StringBuilder(paper.get("VoteItems") == null ? "" : paper.get("VoteItems"));
        for (Element vote : Papers.elements(r.param(3), "Vote")) {
            items.append("<VoteItem>").append(Papers.tag("VoteID", store.nextId())).append(Papers.tag("VoteTitle", Papers.text(vote, "VoteTitle")));
            if (!Papers.text(vote, "VoteLimit").equals(""))
                items.append(Papers.tag("VoteLimit", Papers.text(vote, "VoteLimit")));
            List<Map<String, String>> attachments = new ArrayList<>();
            NodeList nodes = vote.getElementsByTagName("Attachment");
            for (int i = 0; i < nodes.getLength(); i++) {
                Map<String, String> stored = Papers.fields((Element) nodes.item(i));
                stored.put("AttachmentID", store.nextId());
                attachments.add(stored);
            }
            if (!attachments.isEmpty())
                items.append(Papers.tag("VoteAttachments", Papers.join(attachments, "VoteAttachment")));
            items.append("</VoteItem>");
        }
        paper.put("VoteItems", items.toString());
        return answer(paper, r.param(1));
    }

    /** [companySeq, paperId]: the options, who voted for which, and everyone the vote is for. */
    List<Table> voterList(Commands.Request r) throws Exception {
        Map<String, String> paper = store.find(store.papers, "PaperID", r.param(1));
        if (paper == null)
            return notFound();
        Table options = new Table("VoteItems", "VoteTitle", "VoteCount", "VoteID", "VoteLimit");
        Table voters = new Table("Votes", "VoteID", "EmpSeq");
        Table people = new Table("Voters", "EmpSeq", "UserName");
        List<String[]> votes = PaperRecords.votes(paper);
        for (Element item : Papers.elements(paper.get("VoteItems"), "VoteItem")) {
            String voteId = Papers.text(item, "VoteID");
            int count = 0;
            for (String[] v : votes)
                if (v[1].equals(voteId)) {
                    count++;
                    voters.addValues(voteId, v[0]);
                }
            options.addValues(Papers.text(item, "VoteTitle"), String.valueOf(count), voteId,
                    Papers.text(item, "VoteLimit").equals("") ? null : Papers.text(item, "VoteLimit"));
        }
        Map<String, String> writer = store.userByEmpSeq(paper.get("CreatedBy"));
        if (writer != null)
            people.add(writer);
        for (Map<String, String> u : PaperRecords.audience(store, paper))
            people.add(u);
        return Commands.list(options, voters, people);
    }

    /** The paper's receivers but the asking user (the screen lists that user itself), and whether each has seen it. */
    List<Table> seenList(Commands.Request r) {
        Map<String, String> paper = paper(r);
        if (paper == null)
            return notFound();
        Map<String, String> seen = PaperRecords.pairs(paper.get("SeenBy"));
        Table t = new Table("SeenList", "EmpSeq", "UserName", "IsSeen");
        for (Map<String, String> u : PaperRecords.audience(store, paper))
            if (!u.get("EmpSeq").equals(r.param(1)))
                t.addValues(u.get("EmpSeq"), u.get("UserName"), seen.containsKey(u.get("EmpSeq")) ? "1" : "0");
        return Commands.list(t);
    }

    /** Notes the receivers of an OperationType 3 request (notify again) on the paper. */
    private void renotified(String json) {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        if (!Papers.string(in, "OperationType").equals("3") || !in.has("Receivers"))
            return;
        synchronized (store) {
            Map<String, String> paper = store.find(store.papers, "PaperID", Papers.string(in, "PaperId"));
            if (paper == null)
                return;
            for (JsonElement e : in.getAsJsonArray("Receivers"))
                paper.put("Renotified", PaperRecords.edit(paper.get("Renotified"), e.getAsString(), true));
        }
    }
}
