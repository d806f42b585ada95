package stub.erp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * The commands of the news feed, the pinned strip, the reactions list and the hashtag search, over
 * the store's papers (per-user state as PaperRecords describes). Each takes [companySeq, empSeq,
 * ...] as the screens send them. A user's feed holds the papers of the company that user may see
 * (PaperRecords.visibleTo), newest first, without the ones the user hid. Adds the seed papers of
 * feed-papers.json to the store when it starts.
 */
public class FeedCommands {
    /** Papers per feed page. */
    static final int PAGE_SIZE = 10;

    private final Store store;

    public FeedCommands(ErpServer server) throws IOException {
        this.store = server.store;
        try (InputStream seed = FeedCommands.class.getResourceAsStream("/feed-papers.json")) {
            seed(seed);
        }
        Commands c = server.commands;
        c.register("_SCAMobile_GetUserPapers", this::userPapers);
        c.register("_SCAMobile_GetUserHiddenPapers", this::hiddenPapers);
        c.register("_SCAMobile_GetUserPinnedPapers", this::pinnedPapers);
        c.register("_SCAMobile_GetUnreadPaperCount", this::unreadCount);
        c.register("_SCAMobile_PaperSeen", this::paperSeen);
        c.register("_SCAMobile_GetHashtexts", this::hashtexts);
        c.register("_SCAMobile_SearchUserPapers", this::search);
        c.register("_SCAMobile_GetPaperWithFeedback", r -> paperWithFeedback(r, false));
        c.register("_SCAMobile_GetArchivedPaperFeedbacks", r -> paperWithFeedback(r, true));
    }

    /**
     * Seed papers: the record columns as text, with "attachments" and "voteItems" arrays that
     * become PaperAttachments and VoteItems, each part with an id of the store's.
     */
    private void seed(InputStream in) {
        JsonArray papers = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        synchronized (store) {
            for (JsonElement e : papers) {
                JsonObject o = e.getAsJsonObject();
                Map<String, String> paper = new LinkedHashMap<>();
                paper.put("PaperID", store.nextId());
                for (Map.Entry<String, JsonElement> f : o.entrySet())
                    if (f.getValue().isJsonPrimitive())
                        paper.put(f.getKey(), f.getValue().getAsString());
                paper.put("EmpSeq", paper.get("CreatedBy"));
                paper.put("CreatedByName", PaperRecords.userName(store, paper.get("CreatedBy")));
                paper.putIfAbsent("UpdatedDate", paper.get("CreatedDate"));
                paper.put("PaperAttachments", Papers.join(parts(o, "attachments", "AttachmentID"), "PaperAttachment"));
                paper.put("VoteItems", Papers.join(parts(o, "voteItems", "VoteID"), "VoteItem"));
                store.papers.add(paper);
            }
        }
    }

    private List<Map<String, String>> parts(JsonObject o, String name, String idColumn) {
        List<Map<String, String>> list = new ArrayList<>();
        if (!o.has(name))
            return list;
        for (JsonElement e : o.getAsJsonArray(name)) {
            Map<String, String> part = new LinkedHashMap<>();
            part.put(idColumn, store.nextId());
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
                part.put(f.getKey(), f.getValue().getAsString());
            list.add(part);
        }
        return list;
    }

    /** The company's papers user empSeq may see, newest first; hidden ones only when hidden is true. */
    private List<Map<String, String>> feed(String companySeq, String empSeq, boolean hidden) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> paper : store.papers) {
            if (paper.get("CompanySeq") != null && !paper.get("CompanySeq").equals(companySeq))
                continue;
            if (!PaperRecords.visibleTo(paper, empSeq))
                continue;
            if (PaperRecords.contains(paper.get("HiddenBy"), empSeq) == hidden)
                list.add(paper);
        }
        list.sort((a, b) -> b.get("CreatedDate").compareTo(a.get("CreatedDate")));
        return list;
    }

    /**
     * [companySeq, empSeq, filter, lastPaperTime, more]. Filter 0 all, 1 received from others,
     * 2 votes, 3 written by the user. lastPaperTime is a creation time "yyyy/MM/dd HH:mm" (UTC):
     * with more "1" the next page holds the papers created in that minute or before; with more
     * "0" the answer holds every paper created in that minute or after (a refresh of what is
     * loaded); empty, the first page.
     */
    List<Table> userPapers(Commands.Request r) throws Exception {
        String filter = r.param(2);
        String last = r.param(3).equals("") ? null : minute(r.param(3));
        boolean more = r.param(4).equals("1");
        List<Map<String, String>> page = new ArrayList<>();
        for (Map<String, String> paper : feed(r.param(0), r.param(1), false)) {
            boolean mine = r.param(1).equals(paper.get("CreatedBy"));
            if ((filter.equals("1") && mine) || (filter.equals("3") && !mine)
                    || (filter.equals("2") && !"2".equals(paper.get("PaperType"))))
                continue;
            if (last != null) {
                String created = paper.get("CreatedDate").replace("T", " ").substring(0, 16);
                if (more ? created.compareTo(last) > 0 : created.compareTo(last) < 0)
                    continue;
            }
            page.add(paper);
            if ((last == null || more) && page.size() == PAGE_SIZE)
                break;
        }
        return Commands.list(PaperRecords.table(store, page, r.param(1)));
    }

    /** [companySeq, empSeq]: every paper the user hid. */
    List<Table> hiddenPapers(Commands.Request r) throws Exception {
        return Commands.list(PaperRecords.table(store, feed(r.param(0), r.param(1), true), r.param(1)));
    }

    /** [companySeq, empSeq]: the papers the user pinned and did not hide. */
    List<Table> pinnedPapers(Commands.Request r) throws Exception {
        List<Map<String, String>> pinned = new ArrayList<>();
        for (Map<String, String> paper : feed(r.param(0), r.param(1), false))
            if (PaperRecords.contains(paper.get("PinnedBy"), r.param(1)))
                pinned.add(paper);
        return Commands.list(PaperRecords.table(store, pinned, r.param(1)));
    }

    /** [companySeq, empSeq, ""]: the others' papers in the user's feed not seen since their last update. */
    List<Table> unreadCount(Commands.Request r) {
        int count = 0;
        for (Map<String, String> paper : feed(r.param(0), r.param(1), false)) {
            String seen = PaperRecords.pairs(paper.get("SeenBy")).get(r.param(1));
            if (!r.param(1).equals(paper.get("CreatedBy")) && (seen == null || !seen.equals(utc(paper.get("UpdatedDate")))))
                count++;
        }
        return Commands.list(new Table("UnreadCount", "UnreadCount").addValues(String.valueOf(count)));
    }

    /**
     * [companySeq, empSeq, "<Seen><PaperId/><UpdateTime/></Seen>..."]: the user has seen each
     * paper as of that update time (UTC); answers PaperID and Seen for the papers it knows.
     */
    List<Table> paperSeen(Commands.Request r) throws Exception {
        Table t = new Table("Seen", "PaperID", "Seen");
        for (Element seen : Papers.elements(r.param(2), "Seen")) {
            Map<String, String> paper = store.find(store.papers, "PaperID", Papers.text(seen, "PaperId"));
            if (paper == null || !PaperRecords.visibleTo(paper, r.param(1)))
                continue;
            String time = utc(Papers.text(seen, "UpdateTime"));
            if (time == null)
                continue;
            Map<String, String> seenBy = PaperRecords.pairs(paper.get("SeenBy"));
            seenBy.put(r.param(1), time);
            paper.put("SeenBy", PaperRecords.joinPairs(seenBy));
            t.addValues(paper.get("PaperID"), time);
        }
        return Commands.list(t);
    }

    /** [companySeq, ""]: every hashtag of the company's papers, once each, with its '#'. */
    List<Table> hashtexts(Commands.Request r) throws Exception {
        Set<String> tags = new LinkedHashSet<>();
        for (Map<String, String> paper : store.papers)
            if (paper.get("CompanySeq") == null || paper.get("CompanySeq").equals(r.param(0)))
                tags.addAll(hashtags(paper));
        Table t = new Table("HashText", "HashText");
        for (String tag : tags)
            t.addValues(tag);
        return Commands.list(t);
    }

    /**
     * [companySeq, empSeq, term]: the user's papers (not hidden) whose text holds the term, or,
     * for a term starting with '#', that carry that hashtag; case is ignored.
     */
    List<Table> search(Commands.Request r) throws Exception {
        String term = r.param(2).trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> paper : feed(r.param(0), r.param(1), false)) {
            boolean match = false;
            if (term.startsWith("#")) {
                for (String tag : hashtags(paper))
                    match |= tag.toLowerCase(Locale.ROOT).equals(term);
            } else {
                match = paper.get("Title") != null && paper.get("Title").toLowerCase(Locale.ROOT).contains(term);
            }
            if (match && !term.equals(""))
                found.add(paper);
        }
        return Commands.list(PaperRecords.table(store, found, r.param(1)));
    }

    /**
     * [companySeq, empSeq, paperId]: the paper with everyone's reactions, as the user reads it
     * (the archived form answers only for a paper with an ArchivedTime).
     */
    List<Table> paperWithFeedback(Commands.Request r, boolean archived) throws Exception {
        Map<String, String> paper = store.find(store.papers, "PaperID", r.param(2));
        if (paper == null || !PaperRecords.visibleTo(paper, r.param(1))
                || (archived && (paper.get("ArchivedTime") == null || paper.get("ArchivedTime").equals(""))))
            return Commands.list(Table.error("게시물이 없습니다."));
        List<Map<String, String>> one = new ArrayList<>();
        one.add(paper);
        return Commands.list(PaperRecords.table(store, one, r.param(1)));
    }

    private static List<String> hashtags(Map<String, String> paper) throws Exception {
        List<String> tags = new ArrayList<>();
        for (Element tag : Papers.elements(paper.get("HashTagXml"), "HashTag"))
            tags.add(tag.getTextContent().trim());
        return tags;
    }

    /** A time as the store keeps it, "yyyy-MM-dd HH:mm:ss.SSS"; null when it is not a time. */
    static String utc(String time) {
        if (time == null)
            return null;
        String t = time.replace("T", " ").trim();
        for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss" }) {
            SimpleDateFormat in = new SimpleDateFormat(pattern);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            in.setLenient(false);
            try {
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                out.setTimeZone(TimeZone.getTimeZone("UTC"));
                return out.format(in.parse(t));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** "yyyy/MM/dd HH:mm" as "yyyy-MM-dd HH:mm", to compare with stored times. */
    private static String minute(String time) {
        return time.replace('/', '-').trim();
    }
}
