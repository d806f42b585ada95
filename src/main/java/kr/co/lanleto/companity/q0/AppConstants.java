package kr.co.lanleto.companity.q0;

import java.util.regex.Pattern;

/**
 * Values shared across the screens: the session's company and employee (filled when the session
 * starts, from UserValues), the server addresses (filled from the "ServerUrl" and
 * "FileServiceUrl" settings, never written here), the badge state, and fixed keys and types.
 * One name per value.
 */
public class AppConstants {

    /** The session's company (UserValues.companySeq) as sent in query parameters. */
    public static String companySeq = "";
    /** The session's employee (UserValues.empSeq): the current user in papers, feedback and votes. */
    public static String empSeq = "";

    /** The ERP server's base URL, ending with "/" (setting "ServerUrl"). */
    public static String serverUrl = "";
    /** The file service's base URL, ending with "/" (setting "FileServiceUrl"). */
    public static String fileServiceUrl = "";

    /** New papers announced by push and not yet seen in the feed. */
    public static int badgeCount = 0;
    /** The news feed is on screen. */
    public static boolean isForeground = false;

    /** Extras of the local "paper.broadcast": the change (101 edited, 103 created) and the paper. */
    public static final String EXTRA_BROADCAST_TYPE = "broadcastType";
    public static final String EXTRA_PAPER = "paper";

    /** Argument of the vote list: the vote item type it shows. */
    public static final String voteTypeKey = "voteType";

    public static final Pattern HASHTAG_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_]+");

    /** Paper types (the "Type" of a paper). */
    public static final int PAPER_TYPE_NOTICE = 1;
    public static final int PAPER_TYPE_VOTE = 2;
    public static final int PAPER_TYPE_SCHEDULE = 3;
    /** Papers the feed hands to the host's ResultCallback by id: no stored paper type (1-3) equals it. */
    public static final int voteType = 0;

    /** Vote item types: free text titles, or dates (yyyy-MM-dd). */
    public static final int ITEM_TYPE_TEXT = 1;
    public static final int ITEM_TYPE_DATE = 2;

    /** Zoom of a static map when none is given. */
    public static final int defaultZoom = 15;
}
