/*
 * Turns paper data from the server into Paper objects, either from one dataset row or from an XML
 * document. Both paths read the same fields under different tag spellings and pass nested markup,
 * which arrives as text inside one field, to the private fill helpers for attachments, feedbacks
 * and vote items. Server times are read as UTC and written back as device-local "yyyy/MM/dd HH:mm"
 * text. The class also posts a notification from a Firebase push message, builds an employee
 * thumbnail URL and copies company users into the local database inside one transaction. The
 * shared appContext must be set through setAppContext before buildImageUrl runs or before any
 * parse error shows a Toast.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import app.session.UserValues;
import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import app.dataset2.DataSetHelper;
import common.mobile.lib.core.util.InitialSoundHelper;
import app.dataset2.PrefStore;

import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.common.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, and apart from appContext the class keeps no state between calls. Each
 * parse method builds its own SimpleDateFormat instances, so no two calls share a formatter.
 */
public class PaperHelper {
    /**
     * Internal attachment kinds. The server sends AttachType as the text "1" to "5", and the
     * switches in fillAttachments and fillVoteItems map that text to these values 0 to 4. Any
     * other text leaves the kind at -1, which matches no case.
     */
    private static final int TYPE_ATTACH_IMAGE = 0;
    private static final int TYPE_ATTACH_VIDEO = 1;
    private static final int TYPE_ATTACH_MAP = 2;
    private static final int TYPE_ATTACH_LINK = 3;
    private static final int TYPE_ATTACH_EVENT = 4;

    /**
     * Null until setAppContext runs. buildImageUrl reads preferences through it, and the Toast
     * calls in parsePaperFromDocument and fillVoteItems use it to show parse errors.
     */
    private static Context appContext;

    // App Context 설정
    public static void setAppContext(Context context) {
        // Keeps the Context exactly as passed, and a later call replaces it for every use that
        // follows.
        appContext = context;
    }

    /**
     * Builds the address by plain concatenation: the stored FileServiceUrl, then
     * "downloadImage?filePath=", the user's file server directory, and a path whose backslash
     * separators are percent-encoded as %5C. With base B, directory D and empSeq 123 the result is
     * B + "downloadImage?filePath=" + D + "%5COrg%5CThumbnail%5CEmpSeq_123.jpg". No slash is added
     * after B. When FileServiceUrl is missing, its default is empty, so the result starts with
     * "downloadImage".
     */
    public static String buildImageUrl(String empSeq) {

        String strThumbnailImagePath = "";
        // Creating PrefStore needs the shared appContext, so setAppContext must have been called
        // first.
        PrefStore store = new PrefStore(appContext);
        String strServerUrl = store.getString("FileServiceUrl", "");
        String strDirectory = UserValues.fileServerDir;

        strThumbnailImagePath = strServerUrl + "downloadImage?filePath=" + strDirectory + "%5COrg%5CThumbnail%5CEmpSeq_" + empSeq + ".jpg";

        return strThumbnailImagePath;
    }

    // 서버에서 받은 문서 정보를 비즈 데이터 파일에서 전달받은 하나의 Row에 파싱
    public static Paper parsePaperFromRecord(DataSetContainer.DataRow recordRow) {
        // Reads every field by column name from the row. Optional columns are checked for null and
        // otherwise leave the Paper's defaults, and flags are true only for the exact text "1".
        // PaperType and CreatedDate are read without a null check, so the row has to carry both:
        // PaperType goes straight to Integer.parseInt and CreatedDate to replace.
        Paper thisPaper = new Paper();

        SimpleDateFormat ko_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // utc_sdf expects milliseconds and parses CreatedDate, UpdatedDate, ArchivedTime and Seen.
        // utf_sdf below has no milliseconds and parses only VoteClosingTime. ko_sdf renders the
        // parsed instant for display.
        SimpleDateFormat utc_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // parse reads from the start of the text and may stop before its end, so utf_sdf also
        // accepts a value that carries milliseconds. utc_sdf throws ParseException for a value
        // that lacks the ".SSS" part.
        SimpleDateFormat utf_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utf_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Output uses the device's default zone. A UTC value of 09:00 is shown as 18:00 on a
        // device set to UTC+9 and as 09:00 on a device set to UTC.
        ko_sdf.setTimeZone(TimeZone.getDefault());

        thisPaper.setPaperId(recordRow.getValueByName("PaperID"));
        thisPaper.setCreatedByName(recordRow.getValueByName("CreatedByName"));
        thisPaper.setReceiverName(recordRow.getValueByName("Receiver"));

        if (recordRow.getValueByName("MultiReceiver") != null) {
            // An absent MultiReceiver leaves the Paper's default, and "0" or any text other than
            // "1" gives false.
            thisPaper.setHasOtherReceivers(recordRow.getValueByName("MultiReceiver").equals("1"));
        }

        thisPaper.setContent(recordRow.getValueByName("Title"));
        thisPaper.setEmpSeq(recordRow.getValueByName("EmpSeq"));
        thisPaper.setPgmSeq(recordRow.getValueByName("PgmSeq"));
        // Integer.parseInt throws NumberFormatException if PaperType is missing or not a number,
        // and the parse stops before any later field is read.
        thisPaper.setPaperType(Integer.parseInt(recordRow.getValueByName("PaperType")));

        if (recordRow.getValueByName("IsPinned") != null) {
            thisPaper.setPinned(recordRow.getValueByName("IsPinned").equals("1"));
        }

        if (recordRow.getValueByName("IsHidden") != null) {
            thisPaper.setHidden(recordRow.getValueByName("IsHidden").equals("1"));
        }

        if (recordRow.getValueByName("IsOfficial") != null) {
            thisPaper.setOfficial(recordRow.getValueByName("IsOfficial").equals("1"));
        }

        // These two checks fold null into false in one expression. VoteSelectionType turns on
        // multiple selection only for "2"; "1", any other text or no value gives false.
        thisPaper.setHasVoteLimit(recordRow.getValueByName("HasVoteLimit") != null && recordRow.getValueByName("HasVoteLimit").equals("1"));
        thisPaper.setMultipleSelection(recordRow.getValueByName("VoteSelectionType") != null && recordRow.getValueByName("VoteSelectionType").equals("2"));

        thisPaper.setCreatedBy(recordRow.getValueByName("CreatedBy"));
        thisPaper.setCanAddItem(recordRow.getValueByName("CanAddItem") != null && recordRow.getValueByName("CanAddItem").equals("1"));

        // 파싱 오류를 막기 위해 value 값을 루트 요소로 감싼 뒤 Document로 변환

        String strAttachments = recordRow.getValueByName("PaperAttachments");

        if (strAttachments != null) {
            // getElementsByTagName finds PaperAttachment elements at any depth below the synthetic
            // root. fillAttachments then replaces the Paper's attachment list with the items it
            // builds.
            Document attachmentsDoc = DataSetHelper.stringToDocument("<PaperAttachments>" + strAttachments + "</PaperAttachments>");
            NodeList attachmentNodeList = attachmentsDoc.getElementsByTagName("PaperAttachment");
            fillAttachments(thisPaper, attachmentNodeList);
        }

        // Empty text is treated like a missing column. Any non-numeric value makes
        // Integer.parseInt below throw NumberFormatException.
        if (recordRow.getValueByName("FeedbackValue") != null && recordRow.getValueByName("FeedbackValue").length() > 0) {
            thisPaper.setFeedbackValues(new HashMap<String, Integer>());
            thisPaper.setFeedbacks(new HashMap<String, FeedbackItem>());
            // The current user's own value is stored under their EmpSeq (AppConstants.empSeq),
            // the key that entries from Feedbacks use too. Both maps start empty here.
            thisPaper.getFeedbackValues().put(AppConstants.empSeq, Integer.parseInt(recordRow.getValueByName("FeedbackValue")));
        }

        if (recordRow.getValueByName("FeedbackCount") != null && recordRow.getValueByName("FeedbackCount").length() > 0) {
            // An absent or empty FeedbackCount becomes 0 rather than keeping the Paper's default.
            thisPaper.setFeedbackCount(Integer.parseInt(recordRow.getValueByName("FeedbackCount")));
        } else {
            thisPaper.setFeedbackCount(0);
        }

        String strFeedbacks = recordRow.getValueByName("Feedbacks");

        if (strFeedbacks != null) {
            // The maps are created here only when FeedbackValue did not create them, so the user's
            // own entry is kept. A Feedback element that carries the same EmpSeq then overwrites
            // that entry with the value from the list.
            if (thisPaper.getFeedbackValues() == null) {
                thisPaper.setFeedbackValues(new HashMap<String, Integer>());
                thisPaper.setFeedbacks(new HashMap<String, FeedbackItem>());
            }
            Document feedbacksDoc = DataSetHelper.stringToDocument("<Feedbacks>" + strFeedbacks + "</Feedbacks>");
            NodeList feedbackNodeList = feedbacksDoc.getElementsByTagName("Feedback");
            // fillFeedbacks writes into both maps without checking them. The check above
            // guarantees that they exist.
            fillFeedbacks(thisPaper, feedbackNodeList);
        }

        String strVoteItems = recordRow.getValueByName("VoteItems");

        // Vote items are parsed for every vote paper, and for a schedule paper only when VoteItems
        // has text. For a vote paper with no VoteItems value, concatenation turns null into the
        // text "null" inside the root. That text holds no VoteItem elements, so the map ends up
        // empty.
        if (thisPaper.getPaperType() == AppConstants.PAPER_TYPE_VOTE || (strVoteItems != null && strVoteItems.length() > 0 && thisPaper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE)) {
            // Visibility defaults to 0 when the column is null, and item type defaults to
            // ITEM_TYPE_TEXT when it is null or empty. Both must be set before fillVoteItems,
            // which reads the item type to decide whether titles are plain text or dates.
            thisPaper.setVoteVisibilityType(recordRow.getValueByName("VoteVisibilityType") == null ? 0 : Integer.parseInt(recordRow.getValueByName("VoteVisibilityType")));
            thisPaper.setVoteItemType(recordRow.getValueByName("VoteItemType") == null || recordRow.getValueByName("VoteItemType").length() <= 0 ? AppConstants.ITEM_TYPE_TEXT : Integer.parseInt(recordRow.getValueByName("VoteItemType")));

            // Creates the map only when the Paper has none, because fillVoteItems puts into it
            // without checking.
            if (thisPaper.getVoteItems() == null) {
                thisPaper.setVoteItems(new HashMap<String, VoteItem>());
            }

            Document voteItemsDoc = DataSetHelper.stringToDocument("<VoteItems>" + strVoteItems + "</VoteItems>");
            NodeList voteItemNodeList = voteItemsDoc.getElementsByTagName("VoteItem");
            fillVoteItems(thisPaper, voteItemNodeList);
        }

        // One try covers the five time fields in order: VoteClosingTime, CreatedDate, UpdatedDate,
        // ArchivedTime, Seen. A ParseException in one of them skips every field after it. The
        // flags and texts read below the catch are still filled.
        try {
            if (recordRow.getValueByName("VoteClosingTime") != null && recordRow.getValueByName("VoteClosingTime").length() > 0) {
                // Replacing "T" with a space lets a value with a T between date and time match the
                // space in the pattern.
                Date voteClosingDate = utf_sdf.parse(recordRow.getValueByName("VoteClosingTime").replace("T", " "));
                thisPaper.setVoteClosingTime(ko_sdf.format(voteClosingDate));
            }

            // CreatedDate has no null check. A missing column throws NullPointerException here,
            // and this catch handles only ParseException.
            Date createdDate = utc_sdf.parse(recordRow.getValueByName("CreatedDate").replace("T", " "));
            thisPaper.setCreatedDate(ko_sdf.format(createdDate));

            if (recordRow.getValueByName("UpdatedDate") != null) {
                Date updatedDate = utc_sdf.parse(recordRow.getValueByName("UpdatedDate").replace("T", " "));
                thisPaper.setUpdatedDate(ko_sdf.format(updatedDate));
                // updatedTime holds the same instant as epoch milliseconds, and it is set only
                // when UpdatedDate exists.
                thisPaper.setUpdatedTime(updatedDate.getTime());
            } else {
                // Falls back to the already formatted created text, so CreatedDate must be parsed
                // before this point. updatedTime keeps the Paper's default in this case.
                thisPaper.setUpdatedDate(thisPaper.getCreatedDate().toString());
            }

            if (recordRow.getValueByName("ArchivedTime") != null && recordRow.getValueByName("ArchivedTime").length() > 0) {
                Date archivedDate = utc_sdf.parse(recordRow.getValueByName("ArchivedTime").replace("T", " "));
                // ArchivedTime is kept only as display text, while Seen below is kept only as
                // epoch milliseconds.
                thisPaper.setArchivedTime(ko_sdf.format(archivedDate));
            }

            if (recordRow.getValueByName("Seen") != null) {
                Date seenDate = utc_sdf.parse(recordRow.getValueByName("Seen").replace("T", " "));
                thisPaper.setSeenTime(seenDate.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // VoteClosed is set only for non-empty text. "1" gives true and any other text gives
        // false.
        if (recordRow.getValueByName("VoteClosed") != null && recordRow.getValueByName("VoteClosed").length() > 0) {
            boolean isVoteClosed = recordRow.getValueByName("VoteClosed").equals("1") ? true : false;

            thisPaper.setVoteClosed(isVoteClosed);
        }

        // An absent NotiYN or OpinionEnabled column leaves the Paper's default. A present value is
        // true only for "1".
        if (recordRow.getValueByName("NotiYN") != null) {
            boolean isNotiYn = recordRow.getValueByName("NotiYN").equals("1") ? true : false;
            thisPaper.setNotifyEnabled(isNotiYn);
        }

        if (recordRow.getValueByName("OpinionEnabled") != null) {
            boolean isOpinionEnabled = recordRow.getValueByName("OpinionEnabled").equals("1") ? true : false;
            thisPaper.setOpinionEnabled(isOpinionEnabled);
        }

        // Remarks, RemarkScript and UpdateType are copied as raw text, with no trimming or
        // parsing.
        if (recordRow.getValueByName("Remarks") != null) {
            thisPaper.setRemarks(recordRow.getValueByName("Remarks"));
        }

        if (recordRow.getValueByName("RemarkScript") != null) {
            thisPaper.setRemarkScript(recordRow.getValueByName("RemarkScript"));
        }

        if(recordRow.getValueByName("UpdateType")!=null){
            thisPaper.setUpdateType(recordRow.getValueByName("UpdateType"));
        }

        return thisPaper;
    }

    // 서버에서 받은 문서 정보를 비즈 데이터 형식으로 변환
    public static Paper parsePaperFromDocument(Document paperDocument) {
        // Reads the same fields as parsePaperFromRecord, but from tags with camelCase names. Each
        // value is the first child node of the first element with that name anywhere in the
        // document. Fields such as paperID, title and paperType take that child without a null
        // check, so their elements must contain text. Flag fields check the child and keep the
        // Paper's default when the element is empty.
        Paper thisPaper = new Paper();

        SimpleDateFormat ko_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Unlike parsePaperFromRecord, both UTC formatters here lack milliseconds. parse stops at
        // the end of the pattern, so a value with trailing fractional seconds still parses.
        SimpleDateFormat utc_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat utf_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utf_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        ko_sdf.setTimeZone(TimeZone.getDefault());

        NodeList paperIdNodeList = paperDocument.getElementsByTagName("paperID");

        if (paperIdNodeList.getLength() > 0) {
            // An element that exists but is empty gives a null first child, and calling
            // getNodeValue on it throws NullPointerException. The length check covers only a
            // missing element.
            thisPaper.setPaperId(paperIdNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList createdByNameNodeList = paperDocument.getElementsByTagName("createdByName");

        if (createdByNameNodeList.getLength() > 0) {
            thisPaper.setCreatedByName(createdByNameNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList receiverNodeList = paperDocument.getElementsByTagName("receiver");

        if (receiverNodeList.getLength() > 0) {
            thisPaper.setReceiverName(receiverNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList multiReceiverNodeList = paperDocument.getElementsByTagName("multiReceiver");

        if (multiReceiverNodeList.getLength() > 0) {
            Node multiReceiverNode = multiReceiverNodeList.item(0).getChildNodes().item(0);
            if (multiReceiverNode != null) {
                // Follows the same pattern as the other flags: an empty element leaves the
                // default, "1" gives true, and any other text gives false.
                boolean isMultiReceiver = multiReceiverNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setHasOtherReceivers(isMultiReceiver);
            }
        }

        NodeList titleNodeList = paperDocument.getElementsByTagName("title");

        if (titleNodeList.getLength() > 0) {
            thisPaper.setContent(titleNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList paperTypeNodeList = paperDocument.getElementsByTagName("paperType");

        if (paperTypeNodeList.getLength() > 0) {
            // Integer.parseInt throws NumberFormatException when the text is not an integer.
            thisPaper.setPaperType(Integer.parseInt(paperTypeNodeList.item(0).getChildNodes().item(0).getNodeValue()));
        }

        NodeList empSeqNodeList = paperDocument.getElementsByTagName("empSeq");

        if (empSeqNodeList.getLength() > 0) {
            thisPaper.setEmpSeq(empSeqNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList pgmSeqNodeList = paperDocument.getElementsByTagName("pgmSeq");

        if (pgmSeqNodeList.getLength() > 0) {
            thisPaper.setPgmSeq(pgmSeqNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList isPinnedNodeList = paperDocument.getElementsByTagName("isPinned");

        if (isPinnedNodeList.getLength() > 0) {
            Node isPinnedNode = isPinnedNodeList.item(0).getChildNodes().item(0);

            if (isPinnedNode != null) {
                boolean isPinned = isPinnedNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setPinned(isPinned);
            }
        }

        NodeList isHiddenNodeList = paperDocument.getElementsByTagName("isHidden");

        if (isHiddenNodeList.getLength() > 0) {
            Node isHiddenNode = isHiddenNodeList.item(0).getChildNodes().item(0);

            if (isHiddenNode != null) {
                boolean isHidden = isHiddenNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setHidden(isHidden);
            }
        }

        NodeList isOfficialNodeList = paperDocument.getElementsByTagName("isOfficial");

        if (isOfficialNodeList.getLength() > 0) {
            Node isOfficialNode = isOfficialNodeList.item(0).getChildNodes().item(0);

            if (isOfficialNode != null) {
                boolean isOfficial = isOfficialNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setOfficial(isOfficial);
            }
        }

        NodeList hasVoteLimitNodeList = paperDocument.getElementsByTagName("hasVoteLimit");

        if (hasVoteLimitNodeList.getLength() > 0) {
            Node hasVoteLimitNode = hasVoteLimitNodeList.item(0).getChildNodes().item(0);

            if (hasVoteLimitNode != null) {
                boolean hasVoteLimit = hasVoteLimitNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setHasVoteLimit(hasVoteLimit);
            }
        }

        // This tag starts with a capital V, unlike the others. getElementsByTagName compares names
        // case-sensitively, so only an element spelled exactly VoteClosed is found.
        NodeList isVoteClosedNodeList = paperDocument.getElementsByTagName("VoteClosed");

        if (isVoteClosedNodeList.getLength() > 0) {
            Node isVoteClosedNode = isVoteClosedNodeList.item(0).getChildNodes().item(0);

            if (isVoteClosedNode != null) {
                boolean isVoteClosed = isVoteClosedNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setVoteClosed(isVoteClosed);
            }
        }

        NodeList createdDateNodeList = paperDocument.getElementsByTagName("createdDate");

        if (createdDateNodeList.getLength() > 0) {
            try {
                // A failure here stores empty created text and shows a short Toast through
                // appContext. Toast.makeText needs a thread with a Looper, such as the main
                // thread.
                Date createdDate = utc_sdf.parse(createdDateNodeList.item(0).getChildNodes().item(0).getNodeValue().replace("T", " "));
                thisPaper.setCreatedDate(ko_sdf.format(createdDate));
            } catch (ParseException e) {
                e.printStackTrace();

                thisPaper.setCreatedDate("");

                Toast.makeText(appContext, R.string.paper_date_parse_error, Toast.LENGTH_SHORT).show();
            }
        }

        NodeList voteSelectionTypeNodeList = paperDocument.getElementsByTagName("voteSelectionType");

        if (voteSelectionTypeNodeList.getLength() > 0) {
            Node voteSelectionTypeNode = voteSelectionTypeNodeList.item(0).getChildNodes().item(0);

            if (voteSelectionTypeNode != null) {
                // Only "2" turns on multiple selection, the same rule as in parsePaperFromRecord.
                boolean voteSelectionType = voteSelectionTypeNode.getNodeValue().equals("2") ? true : false;

                thisPaper.setMultipleSelection(voteSelectionType);
            }
        }

        NodeList createdByNodeList = paperDocument.getElementsByTagName("createdBy");

        if (createdByNodeList.getLength() > 0) {
            thisPaper.setCreatedBy(createdByNodeList.item(0).getChildNodes().item(0).getNodeValue());
        }

        NodeList canAddItemNodeList = paperDocument.getElementsByTagName("canAddItem");

        if (canAddItemNodeList.getLength() > 0) {
            Node canAddItemNode = canAddItemNodeList.item(0).getChildNodes().item(0);
            if (canAddItemNode != null) {
                boolean canAddItem = canAddItemNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setCanAddItem(canAddItem);
            }
        }

        NodeList attachmentsNodeList = paperDocument.getElementsByTagName("paperAttachments");

        if (attachmentsNodeList.getLength() > 0) {
            // The element's first child is text whose value is itself attachment markup, and that
            // string is parsed as a separate document. An empty element skips this step, and the
            // Paper's attachment list stays as it was.
            Node attachmentsNode = attachmentsNodeList.item(0).getChildNodes().item(0);

            if (attachmentsNode != null) {
                // 파싱 오류를 막기 위해 value 값을 루트 요소로 감싼 뒤 Document로 변환
                String strAttachments = attachmentsNode.getNodeValue();
                Document attachmentsDoc = DataSetHelper.stringToDocument("<PaperAttachments>" + strAttachments + "</PaperAttachments>");
                NodeList attachmentNodeList = attachmentsDoc.getElementsByTagName("PaperAttachment");
                fillAttachments(thisPaper, attachmentNodeList);
            }
        }

        NodeList feedbackValueNodeList = paperDocument.getElementsByTagName("feedbackValue");

        if (feedbackValueNodeList.getLength() > 0) {
            Node feedbackValueNode = feedbackValueNodeList.item(0).getChildNodes().item(0);

            // An empty feedbackValue element leaves both maps null, and the feedbacks step below
            // then creates them.
            if (feedbackValueNode != null) {
                thisPaper.setFeedbackValues(new HashMap<String, Integer>());
                thisPaper.setFeedbacks(new HashMap<String, FeedbackItem>());
                // As in parsePaperFromRecord, the current user's value is keyed by their EmpSeq.
                thisPaper.getFeedbackValues().put(AppConstants.empSeq, Integer.parseInt(feedbackValueNode.getNodeValue()));
            }
        }

        NodeList feedbackCountNodeList = paperDocument.getElementsByTagName("feedbackCount");

        if (feedbackCountNodeList.getLength() > 0) {
            Node feedbackCountNode = feedbackCountNodeList.item(0).getChildNodes().item(0);

            // A missing element and an empty element both give a count of 0.
            if (feedbackCountNode != null) {
                thisPaper.setFeedbackCount(Integer.parseInt(feedbackCountNode.getNodeValue()));
            } else {
                thisPaper.setFeedbackCount(0);
            }
        } else {
            thisPaper.setFeedbackCount(0);
        }

        NodeList feedbacksNodeList = paperDocument.getElementsByTagName("feedbacks");

        if (feedbacksNodeList.getLength() > 0) {
            Node feedbacksNode = feedbacksNodeList.item(0).getChildNodes().item(0);

            if (feedbacksNode != null) {
                // Keeps any maps that feedbackValue created, so the user's entry survives unless a
                // Feedback element repeats that EmpSeq.
                if (thisPaper.getFeedbackValues() == null) {
                    thisPaper.setFeedbackValues(new HashMap<String, Integer>());
                    thisPaper.setFeedbacks(new HashMap<String, FeedbackItem>());
                }

                String strFeedbackNodeList = feedbacksNode.getNodeValue();
                Document feedbacksDoc = DataSetHelper.stringToDocument("<Feedbacks>" + strFeedbackNodeList + "</Feedbacks>");
                NodeList feedbackNodeList = feedbacksDoc.getElementsByTagName("Feedback");
                fillFeedbacks(thisPaper, feedbackNodeList);
            }
        }

        NodeList voteItemsNodeList = paperDocument.getElementsByTagName("voteItems");

        // Uses the same rule as the record path: items are read for every vote paper, and for a
        // schedule paper only when a voteItems element exists.
        if ((thisPaper.getPaperType() == AppConstants.PAPER_TYPE_VOTE) || (voteItemsNodeList.getLength() > 0 && thisPaper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE)) {
            Node voteItemsNode = voteItemsNodeList.item(0).getChildNodes().item(0);

            // Visibility type, item type and items are read only when voteItems has content. For
            // an empty element none of them change.
            if (voteItemsNode != null) {
                NodeList voteVisibilityTypeNodeList = paperDocument.getElementsByTagName("voteVisibilityType");

                if (voteVisibilityTypeNodeList.getLength() > 0) {
                    Node voteVisibilityTypeNode = voteVisibilityTypeNodeList.item(0).getChildNodes().item(0);

                    if (voteVisibilityTypeNode != null) {
                        // A missing or empty voteVisibilityType gives 0. Text that is present must
                        // be an integer.
                        thisPaper.setVoteVisibilityType(Integer.parseInt(voteVisibilityTypeNode.getNodeValue()));
                    } else {
                        thisPaper.setVoteVisibilityType(0);
                    }
                } else {
                    thisPaper.setVoteVisibilityType(0);
                }

                NodeList voteItemTypeNodeList = paperDocument.getElementsByTagName("voteItemType");

                if (voteItemTypeNodeList.getLength() > 0) {
                    Node voteItemTypeNode = voteItemTypeNodeList.item(0).getChildNodes().item(0);

                    // The item type must be settled before fillVoteItems, because it decides
                    // whether titles are read as text or as dates.
                    thisPaper.setVoteItemType(voteItemTypeNode != null ? Integer.parseInt(voteItemTypeNode.getNodeValue()) : AppConstants.ITEM_TYPE_TEXT);
                } else {
                    thisPaper.setVoteItemType(AppConstants.ITEM_TYPE_TEXT);
                }

                if (thisPaper.getVoteItems() == null) {
                    thisPaper.setVoteItems(new HashMap<String, VoteItem>());
                }

                String strVoteItems = voteItemsNode.getNodeValue();
                Document voteItemsDoc = DataSetHelper.stringToDocument("<VoteItems>" + strVoteItems + "</VoteItems>");
                NodeList voteItemNodeList = voteItemsDoc.getElementsByTagName("VoteItem");
                fillVoteItems(thisPaper, voteItemNodeList);
            }
        }

        // This try holds voteClosingTime, createdDate, updatedDate, archivedTime and seen in that
        // order. A ParseException skips the fields after the one that failed, and everything after
        // the catch is still read.
        try {
            NodeList voteClosingTimeNodeList = paperDocument.getElementsByTagName("voteClosingTime");

            if (voteClosingTimeNodeList.getLength() > 0) {
                Node voteClosingTimeNode = voteClosingTimeNodeList.item(0).getChildNodes().item(0);

                if (voteClosingTimeNode != null) {
                    // utcTimeFormat: yyyy-MM-dd HH:mm:ss
                    Date voteClosingDate = utf_sdf.parse(voteClosingTimeNode.getNodeValue().replace("T", " "));
                    thisPaper.setVoteClosingTime(ko_sdf.format(voteClosingDate));
                }
            }

            // If the earlier createdDate parse succeeded, this produces the same text. If it
            // failed, this throws again, and the time fields after it are skipped.
            NodeList createdTimeNodeList = paperDocument.getElementsByTagName("createdDate");

            if (createdTimeNodeList.getLength() > 0) {
                Node createdTimeNode = createdTimeNodeList.item(0).getChildNodes().item(0);
                if (createdTimeNode != null) {
                    // utcTimeFormat: yyyy-MM-dd HH:mm:ss

                    Date createdDate = utc_sdf.parse(createdTimeNode.getNodeValue().replace("T", " "));
                    thisPaper.setCreatedDate(ko_sdf.format(createdDate));
                }
            }

            NodeList updatedTimeNodeList = paperDocument.getElementsByTagName("updatedDate");

            if (updatedTimeNodeList.getLength() > 0) {
                Node updatedTimeNode = updatedTimeNodeList.item(0).getChildNodes().item(0);
                if (updatedTimeNode != null) {
                    // utcTimeFormat: yyyy-MM-dd HH:mm:ss
                    Date updatedDate = utc_sdf.parse(updatedTimeNode.getNodeValue().replace("T", " "));

                    thisPaper.setUpdatedDate(ko_sdf.format(updatedDate));
                    // updatedTime keeps the instant as epoch milliseconds, and it is set only when
                    // updatedDate has text.
                    thisPaper.setUpdatedTime(updatedDate.getTime());
                } else {
                    // Both fallbacks reuse the created text, so an empty or missing updatedDate
                    // shows the creation time.
                    thisPaper.setUpdatedDate(thisPaper.getCreatedDate().toString());
                }
            } else {
                thisPaper.setUpdatedDate(thisPaper.getCreatedDate().toString());
            }

            NodeList archivedTimeNodeList = paperDocument.getElementsByTagName("archivedTime");

            if (archivedTimeNodeList.getLength() > 0) {
                Node archivedTimeNode = archivedTimeNodeList.item(0).getChildNodes().item(0);

                if (archivedTimeNode != null) {
                    // utcTimeFormat: yyyy-MM-dd HH:mm:ss
                    Date archivedDate = utc_sdf.parse(archivedTimeNode.getNodeValue().replace("T", " "));
                    thisPaper.setArchivedTime(ko_sdf.format(archivedDate));
                }
            }

            NodeList seenTimeNodeList = paperDocument.getElementsByTagName("seen");

            if (seenTimeNodeList.getLength() > 0) {
                Node seenTimeNode = seenTimeNodeList.item(0).getChildNodes().item(0);

                if (seenTimeNode != null) {
                    // utcTimeFormat: yyyy-MM-dd HH:mm:ss
                    Date seenDate = utc_sdf.parse(seenTimeNode.getNodeValue().replace("T", " "));
                    // seen is stored only as epoch milliseconds, and no display text is kept for
                    // it.
                    thisPaper.setSeenTime(seenDate.getTime());
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        NodeList notiYNNodeList = paperDocument.getElementsByTagName("notiYN");

        if (notiYNNodeList.getLength() > 0) {
            Node notiYNNode = notiYNNodeList.item(0).getChildNodes().item(0);

            if (notiYNNode != null) {
                // notiYN and opinionEnabled follow the flag rule: an empty element keeps the
                // default, and only "1" gives true.
                boolean isNotiYn = notiYNNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setNotifyEnabled(isNotiYn);
            }
        }

        NodeList opinionEnabledNodeList = paperDocument.getElementsByTagName("opinionEnabled");

        if (opinionEnabledNodeList.getLength() > 0) {
            Node opinionEnabledNode = opinionEnabledNodeList.item(0).getChildNodes().item(0);
            if (opinionEnabledNode != null) {
                boolean isOpinionEnabled = opinionEnabledNode.getNodeValue().equals("1") ? true : false;
                thisPaper.setOpinionEnabled(isOpinionEnabled);
            }
        }

        NodeList remarksNodeList = paperDocument.getElementsByTagName("remarks");

        if (remarksNodeList.getLength() > 0) {
            Node remarksNode = remarksNodeList.item(0).getChildNodes().item(0);

            if (remarksNode != null) {
                // remarks, remarkScript and updateType are copied as raw node text, and empty
                // elements leave them unset.
                thisPaper.setRemarks(remarksNode.getNodeValue());
            }
        }

        NodeList remarkScriptNodeList = paperDocument.getElementsByTagName("remarkScript");

        if (remarkScriptNodeList.getLength() > 0) {
            Node remarkScriptNode = remarkScriptNodeList.item(0).getChildNodes().item(0);

            if (remarkScriptNode != null) {
                thisPaper.setRemarkScript(remarkScriptNode.getNodeValue());
            }
        }

        NodeList updateTypeNodeList = paperDocument.getElementsByTagName("updateType");

        if(updateTypeNodeList.getLength() > 0) {
            Node updateTypeNode = updateTypeNodeList.item(0).getChildNodes().item(0);

            if(updateTypeNode != null) {
                thisPaper.setUpdateType(updateTypeNode.getNodeValue());
            }
        }

        return thisPaper;
    }

    // 푸시 메시지로 알림을 만들고, 데이터에 따라 열 화면 정보를 Intent에 담는다.
    public static void showNotification(Context context, RemoteMessage remoteMessage) {
        // The channel id given here must equal the id of the channel created below. On Android O
        // and later, a notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NotiChannel");
        builder.setSmallIcon(R.drawable.app_icon);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        // getNotification returns null for a data-only message, and the next line would then
        // throw. Only messages with a notification payload can be passed here.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        // PRIORITY_HIGH applies on versions before O. From O on, the channel's IMPORTANCE_HIGH
        // governs instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused. Activities above it
        // are finished, and the intent reaches it through onNewIntent instead of creating a new
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // AppUtils.nextId supplies both the PendingIntent request code and the notification id.
        int notificationId = AppUtils.nextId();
        String tag = null;

        // paperKey wins over pgmSeq. Data with paperKey "A" and pgmSeq "7" opens with
        // ISCOMPANITYMODE and paperKey "A", uses tag "A", and ignores pgmSeq. With neither key,
        // the intent carries only emptyNotification, and the tag stays null.
        if (data.containsKey("paperKey")) {
            tag = data.get("paperKey");
            intent.putExtra("ISCOMPANITYMODE", true);
            intent.putExtra("paperKey", tag);
        } else if (!data.containsKey("pgmSeq")) {
            intent.putExtra("emptyNotification", true);
        } else {
            tag = data.get("pgmSeq");
            intent.putExtra("pgmSeq", tag);
        }

        // The notification id is used as the request code, so each notification gets its own
        // PendingIntent and older, still visible notifications keep their own extras when tapped.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before notify, which on O and later needs the channel to exist. Calling this
            // for a channel id that already exists does not create a second channel.
            NotificationChannel channel = new NotificationChannel("NotiChannel", "NotiChannel", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Each message gets its own id from AppUtils.nextId, so two messages with
        // the same tag stack instead of replacing each other. The tag is the paperKey, the pgmSeq,
        // or null.
        notificationManager.notify(tag, notificationId, builder.build());
    }

    /**
     * For each Feedback element, reads EmpSeq, FeedbackValue and UserName, then stores the value
     * and the item, both keyed by EmpSeq. The caller must have created both maps. A repeated
     * EmpSeq overwrites the earlier entry. An element without EmpSeq is stored under the null key,
     * which HashMap allows once.
     */
    private static void fillFeedbacks(Paper thisPaper, NodeList feedbackNodeList) {
        for (int i = 0; i < feedbackNodeList.getLength(); i++) {
            Element feedbackElement = (Element) feedbackNodeList.item(i);

            FeedbackItem thisFeedback = new FeedbackItem();

            NodeList feedbackEmpSeqNodeList = feedbackElement.getElementsByTagName("EmpSeq");

            if (feedbackEmpSeqNodeList.getLength() > 0) {
                // EmpSeq is read first because it becomes the key for both puts below.
                thisFeedback.setEmpSeq(feedbackEmpSeqNodeList.item(0).getChildNodes().item(0).getNodeValue());
            }

            NodeList feedbackValueNodeList = feedbackElement.getElementsByTagName("FeedbackValue");

            if (feedbackValueNodeList.getLength() > 0) {
                String strFeedbackValue = feedbackValueNodeList.item(0).getChildNodes().item(0).getNodeValue();
                // Integer.valueOf throws NumberFormatException on non-numeric text. When the
                // FeedbackValue element is missing, nothing is added to feedbackValues, but the
                // item is still stored.
                thisPaper.getFeedbackValues().put(thisFeedback.getEmpSeq(), Integer.valueOf(strFeedbackValue));
            }

            NodeList feedbackUserNameNodeList = feedbackElement.getElementsByTagName("UserName");

            if (feedbackUserNameNodeList.getLength() > 0) {
                thisFeedback.setUserName(feedbackUserNameNodeList.item(0).getChildNodes().item(0).getNodeValue());
            }

            // The item goes into feedbacks whether or not it had a value or a name.
            thisPaper.getFeedbacks().put(thisFeedback.getEmpSeq(), thisFeedback);
        }
    }

    /**
     * Builds a new attachment list, discarding any previous one, and adds one item for each
     * PaperAttachment whose AttachType is known. Elements without AttachType, or with an unknown
     * type, are left out. ko_sdf has no zone set, so it reads times in the device zone, while
     * utc_sdf reads them as UTC.
     */
    private static void fillAttachments(Paper thisPaper, NodeList attachNodeList) {
        thisPaper.setAttachments(new ArrayList<AttachmentItem>());

        // Parses all-day event times in the device zone, so midnight stays local midnight. For
        // example, 00:00:00 on a UTC+9 device is the instant 15:00 UTC of the previous day.
        SimpleDateFormat ko_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Parses timed event times as UTC. The same text 00:00:00 means midnight UTC, which a
        // UTC+9 device shows as 09:00.
        SimpleDateFormat utc_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (int i = 0; i < attachNodeList.getLength(); i++) {
            // Stays null when the element has no AttachmentID, and the item added for it then
            // carries a null id.
            String strAttachmentId = null;
            Element attachElement = (Element) attachNodeList.item(i);

            NodeList attachmentIdNodeList = attachElement.getElementsByTagName("AttachmentID");
            AttachmentItem thisAttachment = new AttachmentItem();

            if (attachmentIdNodeList.getLength() > 0) {
                strAttachmentId = attachmentIdNodeList.item(0).getChildNodes().item(0).getNodeValue();
            }

            NodeList attachTypeNodeList = attachElement.getElementsByTagName("AttachType");

            // An attachment without an AttachType element is skipped entirely.
            if (attachTypeNodeList.getLength() > 0) {
                String strAttachType = attachTypeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                int attachType = -1;

                switch (strAttachType) {
                    case "1": // 포토(이미지)
                        attachType = TYPE_ATTACH_IMAGE; // 0
                        break;
                    case "2": // 비디오
                        attachType = TYPE_ATTACH_VIDEO; // 1
                        break;
                    case "3": // 지도
                        attachType = TYPE_ATTACH_MAP; // 2
                        break;
                    case "4": // 링크
                        attachType = TYPE_ATTACH_LINK; // 3
                        break;
                    case "5": // 일정
                        attachType = TYPE_ATTACH_EVENT; // 4
                        break;
                }

                // Any text other than "1" to "5", such as "6" or an empty string, leaves
                // attachType at -1. No case below matches, so nothing is added.
                switch (attachType) {
                    case TYPE_ATTACH_IMAGE:
                    case TYPE_ATTACH_VIDEO:
                        NodeList mediaUrlNodeList = attachElement.getElementsByTagName("MediaURL");

                        // Image and video items are added only when MediaURL exists. Without it
                        // they are dropped rather than added with no URL.
                        if (mediaUrlNodeList.getLength() > 0) {
                            String strOriginUrl = mediaUrlNodeList.item(0).getChildNodes().item(0).getNodeValue();
                            // In Java source "\\\\" is two backslash characters, so the directory
                            // argument has doubled backslashes around each name. The stored URL is
                            // whatever buildDownloadUrl returns, and no URL decoding happens
                            // first, unlike vote attachments.
                            String strModifiedMediaUrl = WindowUtils.buildDownloadUrl(AppConstants.fileServiceUrl, strOriginUrl, "\\\\Companity\\\\PaperAttachments\\\\");

                            // One branch serves both kinds, and attachType alone decides between
                            // "image" and "video".
                            String type = attachType == TYPE_ATTACH_IMAGE ? "image" : "video";
                            thisAttachment.setType(type);
                            thisAttachment.setAttachmentId(strAttachmentId);
                            thisAttachment.setMediaUrl(strModifiedMediaUrl);
                            thisPaper.getAttachments().add(thisAttachment);
                        }
                        break;
                    case TYPE_ATTACH_MAP:
                        thisAttachment.setType("map");
                        thisAttachment.setAttachmentId(strAttachmentId);

                        NodeList locationNameNodeList = attachElement.getElementsByTagName("LocationName");

                        if (locationNameNodeList.getLength() > 0) {
                            // An empty LocationName element gives an empty string, while a missing
                            // element leaves the name unset.
                            String strLocationName = "";

                            if (locationNameNodeList.item(0).getChildNodes().item(0) != null) {
                                strLocationName = locationNameNodeList.item(0).getChildNodes().item(0).getNodeValue();
                            }

                            thisAttachment.setLocationName(strLocationName);
                        }

                        NodeList latitudeNodeList = attachElement.getElementsByTagName("Latitude");
                        // Latitude and longitude are read only when a LocationName element exists
                        // and their own element is present. item(0) returns null for an empty
                        // list.
                        if (locationNameNodeList.getLength() > 0 && latitudeNodeList.item(0) != null) {
                            String strLatitude = latitudeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                            // Double.parseDouble accepts text such as "37.5" or "-122.0". Other
                            // text throws NumberFormatException, which leaves this method and the
                            // calling parse.
                            thisAttachment.setLatitude(Double.parseDouble(strLatitude));
                        }

                        NodeList longitudeNodeList = attachElement.getElementsByTagName("Longitude");

                        if (locationNameNodeList.getLength() > 0 && longitudeNodeList.item(0) != null) {
                            String strLongitude = longitudeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                            thisAttachment.setLongitude(Double.parseDouble(strLongitude));
                        }

                        // Map items are added even without coordinates or a name.
                        thisPaper.getAttachments().add(thisAttachment);
                        break;
                    case TYPE_ATTACH_LINK:
                        thisAttachment.setType("link");
                        thisAttachment.setAttachmentId(strAttachmentId);

                        NodeList pageTitleNodeList = attachElement.getElementsByTagName("PageTitle");

                        // PageTitle, PageSnippet and PageURL take their first child unchecked, so
                        // these elements must contain text when present. PageThumbnail checks its
                        // child, so an empty element is allowed.
                        if (pageTitleNodeList.getLength() > 0) {
                            thisAttachment.setPageTitle(pageTitleNodeList.item(0).getChildNodes().item(0).getNodeValue());
                        }

                        NodeList pageSnippetNodeList = attachElement.getElementsByTagName("PageSnippet");

                        if (pageSnippetNodeList.getLength() > 0) {
                            thisAttachment.setPageSnippet(pageSnippetNodeList.item(0).getChildNodes().item(0).getNodeValue());
                        }

                        NodeList pageUrlNodeList = attachElement.getElementsByTagName("PageURL");

                        if (pageUrlNodeList.getLength() > 0) {
                            thisAttachment.setPageUrl(pageUrlNodeList.item(0).getChildNodes().item(0).getNodeValue());
                        }

                        NodeList pageThumbnailNodeList = attachElement.getElementsByTagName("PageThumbnail");

                        if (pageThumbnailNodeList.getLength() > 0) {
                            Node thumbnailNode = pageThumbnailNodeList.item(0).getChildNodes().item(0);

                            if (thumbnailNode != null) {
                                thisAttachment.setPageThumbnail(thumbnailNode.getNodeValue());
                            }
                        }

                        // Link items are added with whatever subset of these elements existed.
                        thisPaper.getAttachments().add(thisAttachment);
                        break;
                    case TYPE_ATTACH_EVENT:
                        thisAttachment.setAttachmentId(strAttachmentId);
                        thisAttachment.setType("event");

                        NodeList locNameNode = attachElement.getElementsByTagName("LocationName");
                        // For events, an empty LocationName is stored as an empty string, the same
                        // as in the map branch.
                        if (locNameNode.getLength() > 0) {
                            if (locNameNode.item(0).getChildNodes().item(0) != null) {
                                thisAttachment.setLocationName(locNameNode.item(0).getChildNodes().item(0).getNodeValue());
                            } else {
                                thisAttachment.setLocationName("");
                            }
                        }

                        NodeList latNode = attachElement.getElementsByTagName("Latitude");
                        if (latNode.getLength() > 0 && latNode.item(0) != null) {
                            thisAttachment.setLatitude(Double.parseDouble(latNode.item(0).getChildNodes().item(0).getNodeValue()));
                        }

                        NodeList longNode = attachElement.getElementsByTagName("Longitude");
                        if (longNode.getLength() > 0 && longNode.item(0) != null) {
                            thisAttachment.setLongitude(Double.parseDouble(longNode.item(0).getChildNodes().item(0).getNodeValue()));
                        }

                        NodeList allDayNode = attachElement.getElementsByTagName("AllDayEvent");
                        if (allDayNode.getLength() > 0 && allDayNode.item(0) != null) {
                            // AllDayEvent is read before the times because isAllDay decides which
                            // formatter parses them. "1" marks an all-day event and any other text
                            // a timed one. Without the element, the attachment's default applies.
                            thisAttachment.setAllDay(allDayNode.item(0).getChildNodes().item(0).getNodeValue().equals("1") ? true : false);
                        }

                        NodeList eventBeginTimeNode = attachElement.getElementsByTagName("EventBeginTime");
                        if (eventBeginTimeNode.getLength() > 0 && eventBeginTimeNode.item(0) != null) {

                            try {
                                // A ParseException is swallowed here, and the begin time keeps its
                                // default.
                                long eventBeginTime = thisAttachment.isAllDay() ? ko_sdf.parse(eventBeginTimeNode.item(0).getChildNodes().item(0).getNodeValue().replace("T", " ")).getTime() : utc_sdf.parse(eventBeginTimeNode.item(0).getChildNodes().item(0).getNodeValue().replace("T", " ")).getTime();
                                thisAttachment.setEventBeginTime(eventBeginTime);
                            } catch (ParseException e) {
                            }
                        }

                        NodeList eventEndTimeNode = attachElement.getElementsByTagName("EventEndTime");
                        if (eventEndTimeNode.getLength() > 0 && eventEndTimeNode.item(0) != null) {
                            try {
                                // Follows the same rule for the end time. Begin and end are parsed
                                // independently, so one can fail while the other is set.
                                long eventEndTime = thisAttachment.isAllDay() ? ko_sdf.parse(eventEndTimeNode.item(0).getChildNodes().item(0).getNodeValue().replace("T", " ")).getTime() : utc_sdf.parse(eventEndTimeNode.item(0).getChildNodes().item(0).getNodeValue().replace("T", " ")).getTime();
                                thisAttachment.setEventEndTime(eventEndTime);
                            } catch (ParseException e) {
                            }
                        }

                        NodeList eventTitleNode = attachElement.getElementsByTagName("EventTitle");
                        if (eventTitleNode.getLength() > 0 && eventTitleNode.item(0) != null) {
                            thisAttachment.setEventTitle(eventTitleNode.item(0).getChildNodes().item(0).getNodeValue());
                        }

                        // Event items are added even when no field beyond type and id was found.
                        thisPaper.getAttachments().add(thisAttachment);
                        break;
                }
            }
        }
    }

    /**
     * For each VoteItem element, builds a VoteItem with title, id, count, limit, the user's vote
     * flag and its own attachments. It then stores the item in the Paper's map under the VoteID
     * text. The Paper's item type must be set first: text types keep titles as they are, and other
     * types read titles as dates. The map must exist before the call.
     */
    private static void fillVoteItems(Paper thisPaper, NodeList voteItemNodeList) {
        // No zone is set, so "yyyy-MM-dd" is read as local midnight in the device zone. The
        // formatting below uses the same zone, so the calendar day stays the same.
        SimpleDateFormat ko_sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (int i = 0; i < voteItemNodeList.getLength(); i++) {
            Element voteItemElement = (Element) voteItemNodeList.item(i);

            VoteItem thisVoteItem = new VoteItem();

            NodeList voteTitleNodeList = voteItemElement.getElementsByTagName("VoteTitle");

            if (voteTitleNodeList.getLength() > 0) {
                NodeList voteTitleChildList = voteTitleNodeList.item(0).getChildNodes();
                // An empty VoteTitle element has no children, so the title stays unset instead of
                // causing an exception.
                if (voteTitleChildList.getLength() > 0) {
                    String strVoteTitle = voteTitleChildList.item(0).getNodeValue();

                    if (thisPaper.getVoteItemType() == AppConstants.ITEM_TYPE_TEXT) {
                        thisVoteItem.setVoteTitle(strVoteTitle);
                    } else {
                        try {
                            Date voteDate = ko_sdf.parse(strVoteTitle);
                            // The long date style follows the device locale, so the same value is
                            // spelled differently in each language. A parse failure leaves an
                            // empty title and shows a Toast through appContext.
                            String voteDateStr = DateFormat.getDateInstance(DateFormat.LONG).format(voteDate);
                            thisVoteItem.setVoteTitle(voteDateStr);
                        } catch (ParseException e) {
                            thisVoteItem.setVoteTitle("");
                            Toast.makeText(appContext, R.string.vote_option_parse_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            NodeList voteIdNodeList = voteItemElement.getElementsByTagName("VoteID");

            if (voteIdNodeList.getLength() > 0) {
                String strVoteId = voteIdNodeList.item(0).getChildNodes().item(0).getNodeValue();
                // VoteID must be an integer, and it becomes the map key through String.valueOf.
                // "007" and "7" both become key "7", so the later item replaces the earlier one.
                thisVoteItem.setVoteId(Integer.parseInt(strVoteId));
            }

            NodeList voteCountNodeList = voteItemElement.getElementsByTagName("VoteCount");

            if (voteCountNodeList.getLength() > 0) {
                String strVoteCount = voteCountNodeList.item(0).getChildNodes().item(0).getNodeValue();
                thisVoteItem.setVoteCount(Integer.parseInt(strVoteCount));
            }

            NodeList voteLimitCountNodeList = voteItemElement.getElementsByTagName("VoteLimit");

            if (voteLimitCountNodeList.getLength() > 0) {
                String strVoteLimitCount = voteLimitCountNodeList.item(0).getChildNodes().item(0).getNodeValue();
                // VoteCount and VoteLimit must be integers when present, and missing elements
                // leave the item's defaults.
                thisVoteItem.setVoteLimit(Integer.parseInt(strVoteLimitCount));
            }

            NodeList voteUserVoteNodeList = voteItemElement.getElementsByTagName("UserVote");

            if (voteUserVoteNodeList.getLength() > 0) {
                String strVoteUserVote = voteUserVoteNodeList.item(0).getChildNodes().item(0).getNodeValue();
                // Only the exact text "1" marks the item as voted.
                thisVoteItem.setVoted(strVoteUserVote.equals("1"));
            }

            NodeList voteAttachmentsNodeList = voteItemElement.getElementsByTagName("VoteAttachments");

            if (voteAttachmentsNodeList.getLength() > 0) {
                // The VoteAttachments text is again markup and is parsed as its own document. The
                // item's attachment list is created only when this element exists, so other items
                // keep their default list value.
                String strVoteAttachments = voteAttachmentsNodeList.item(0).getChildNodes().item(0).getNodeValue();
                Document voteAttachmentsDoc = DataSetHelper.stringToDocument("<VoteAttachments>" + strVoteAttachments + "</VoteAttachments>");
                NodeList voteAttachmentNodeList = voteAttachmentsDoc.getElementsByTagName("VoteAttachment");
                thisVoteItem.setAttachments(new ArrayList<AttachmentItem>());

                for (int j = 0; j < voteAttachmentNodeList.getLength(); j++) {
                    Element voteAttachmentElement = (Element) voteAttachmentNodeList.item(j);

                    // Empty VoteAttachment elements are skipped before any item is built.
                    if (!voteAttachmentElement.hasChildNodes()) {
                        continue;
                    }

                    AttachmentItem thisAttachment = new AttachmentItem();

                    NodeList attachTypeNodeList = voteAttachmentElement.getElementsByTagName("AttachType");

                    // Without AttachType the attachment is never added, because the add at the end
                    // is inside this block.
                    if (attachTypeNodeList.getLength() > 0) {
                        NodeList attachmentIdNodeList = voteAttachmentElement.getElementsByTagName("AttachmentID");

                        if (attachmentIdNodeList.getLength() > 0) {
                            String strAttachmentId = attachmentIdNodeList.item(0).getChildNodes().item(0).getNodeValue();
                            thisAttachment.setAttachmentId(strAttachmentId);
                        }

                        // No case handles "5", so an event attachment keeps -1 and reaches the
                        // default branch. Vote items therefore carry only images, videos, maps and
                        // links.
                        String strAttachType = attachTypeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                        int attachType = -1;

                        switch (strAttachType) {
                            case "1": // 포토(이미지)
                                attachType = TYPE_ATTACH_IMAGE; // 0
                                break;
                            case "2": // 비디오
                                attachType = TYPE_ATTACH_VIDEO; // 1
                                break;
                            case "3": // 지도
                                attachType = TYPE_ATTACH_MAP; // 2
                                break;
                            case "4": // 링크
                                attachType = TYPE_ATTACH_LINK; // 3
                                break;
                        }

                        switch (attachType) {
                            case TYPE_ATTACH_IMAGE:
                            case TYPE_ATTACH_VIDEO:
                                NodeList voteAttachmentMediaURLNodeList = voteAttachmentElement.getElementsByTagName("MediaURL");

                                if (voteAttachmentMediaURLNodeList.getLength() > 0) {
                                    String strMediaURL = voteAttachmentMediaURLNodeList.item(0).getChildNodes().item(0).getNodeValue();

                                    try {
                                        // URLDecoder turns %XX sequences into characters and '+'
                                        // into a space, so "a%5Cb+c" becomes "a\b c" before the
                                        // address is rebuilt. The Java platform always supports
                                        // UTF-8, so the catch does not run in practice.
                                        strMediaURL = URLDecoder.decode(strMediaURL, "UTF-8");
                                        String strModifiedMediaUrl = WindowUtils.buildDownloadUrl(AppConstants.fileServiceUrl, strMediaURL, "\\\\Companity\\\\VoteAttachments\\\\");
                                        String type = attachType == TYPE_ATTACH_IMAGE ? "image" : "video";
                                        thisAttachment.setMediaUrl(strModifiedMediaUrl);
                                        thisAttachment.setType(type);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case TYPE_ATTACH_MAP:
                                // Map attachments take a name and coordinates when present. An
                                // empty LocationName is skipped rather than stored as an empty
                                // string.
                                thisAttachment.setType("map");

                                NodeList voteAttachmentLocationNameNodeList = voteAttachmentElement.getElementsByTagName("LocationName");

                                if (voteAttachmentLocationNameNodeList.getLength() > 0) {
                                    Node locationNameNode = voteAttachmentLocationNameNodeList.item(0).getChildNodes().item(0);

                                    if (locationNameNode != null) {
                                        thisAttachment.setLocationName(locationNameNode.getNodeValue());
                                    }
                                }

                                NodeList voteAttachmentLongitudeNodeList = voteAttachmentElement.getElementsByTagName("Longitude");

                                // Here longitude is read before latitude, the reverse of
                                // fillAttachments, and each must hold numeric text.
                                if (voteAttachmentLongitudeNodeList.getLength() > 0) {
                                    String strLongitude = voteAttachmentLongitudeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                                    thisAttachment.setLongitude(Double.parseDouble(strLongitude));
                                }

                                NodeList voteAttachmentLatitudeNodeList = voteAttachmentElement.getElementsByTagName("Latitude");

                                if (voteAttachmentLatitudeNodeList.getLength() > 0) {
                                    String strLatitude = voteAttachmentLatitudeNodeList.item(0).getChildNodes().item(0).getNodeValue();
                                    thisAttachment.setLatitude(Double.parseDouble(strLatitude));
                                }
                                break;
                            case TYPE_ATTACH_LINK:
                                thisAttachment.setType("link");

                                NodeList voteAttachmentPageTitleNodeList = voteAttachmentElement.getElementsByTagName("PageTitle");

                                if (voteAttachmentPageTitleNodeList.getLength() > 0) {
                                    thisAttachment.setPageTitle(voteAttachmentPageTitleNodeList.item(0).getChildNodes().item(0).getNodeValue());
                                }

                                NodeList voteAttachmentPageSnippetNodeList = voteAttachmentElement.getElementsByTagName("PageSnippet");

                                if (voteAttachmentPageSnippetNodeList.getLength() > 0) {
                                    thisAttachment.setPageSnippet(voteAttachmentPageSnippetNodeList.item(0).getChildNodes().item(0).getNodeValue());
                                }

                                NodeList voteAttachmentPageUrlNodeList = voteAttachmentElement.getElementsByTagName("PageURL");

                                if (voteAttachmentPageUrlNodeList.getLength() > 0) {
                                    thisAttachment.setPageUrl(voteAttachmentPageUrlNodeList.item(0).getChildNodes().item(0).getNodeValue());
                                }

                                NodeList voteAttachmentPageThumbnailNodeList = voteAttachmentElement.getElementsByTagName("PageThumbnail");

                                // The thumbnail is guarded with hasChildNodes, so an empty
                                // PageThumbnail leaves it unset.
                                if (voteAttachmentPageThumbnailNodeList.getLength() > 0 && voteAttachmentPageThumbnailNodeList.item(0).hasChildNodes()) {
                                    thisAttachment.setPageThumbnail(voteAttachmentPageThumbnailNodeList.item(0).getChildNodes().item(0).getNodeValue());
                                }
                                break;
                            default:
                                // 알 수 없는 첨부 형식은 추가하지 않는다.
                                continue;
                        }

                        thisVoteItem.getAttachments().add(thisAttachment);
                    }
                }
            }

            // Items without a VoteID element use the item's default id as the key, so several such
            // items overwrite each other.
            thisPaper.getVoteItems().put(String.valueOf(thisVoteItem.getVoteId()), thisVoteItem);
        }
    }

    /**
     * Writes users from the first table of the data set into CMPTYUsers inside one transaction.
     * Rows with TypeSeq "3031001" are inserted or replaced. Every other row's EmpSeq is collected,
     * and all of them are deleted in one call afterwards. The largest LastDateTime seen is saved
     * in CMPTYUserSyncTable. All writes are scoped by session values from UserValues. Exceptions
     * from the database or the rows propagate; otherwise the method returns true.
     */
    public static boolean syncCompanyUsers(DataSetContainer.DataSet userDataSet, Activity activity){
        LocalDatabase db = LocalDatabase.getInstance(activity);

        // One ContentValues is reused for every row. The four session columns are set once and
        // stay, while each stored row overwrites the per-row columns.
        ContentValues values = new ContentValues();
        values.put("Dsn", UserValues.dsnBis);
        values.put("CompanySeq", UserValues.companySeq);
        values.put("UserSeq", UserValues.userSeq);
        values.put("LanSeq", UserValues.siteSeq);

        // The transaction begins before the first write and ends after the last one.
        db.beginTransaction();

        ArrayList<String> deleteEmpList = new ArrayList<>();
        StringBuilder tempStrBuilder = new StringBuilder();
        String strLastDateTime = null;

        for (DataSetContainer.DataRow row : userDataSet.tables.get(0).rows) {
            String lastDateTimeFromRow = row.getValueByName("LastDateTime");
            // The latest time is chosen by case-insensitive string comparison, which orders
            // correctly only for a fixed-width format. For example, "...10:05" beats "...09:59"
            // because '1' is greater than '0'. Every row counts, including rows that are deleted.
            if (strLastDateTime == null || lastDateTimeFromRow.compareToIgnoreCase(strLastDateTime) > 0) {
                strLastDateTime = lastDateTimeFromRow;
            }
            // Only rows whose TypeSeq is exactly this text are stored. Any other value, including
            // null, sends the row's EmpSeq to the delete list.
            if ("3031001".equals(row.getValueByName("TypeSeq"))) {
                values.put("EmpSeq", row.getValueByName("EmpSeq"));
                values.put("Name", row.getValueByName("UserName"));
                values.put("DeptSeq", row.getValueByName("DeptSeq"));
                values.put("DeptName", row.getValueByName("DeptName"));

                // setLength(0) clears the builder so one row's text does not run into the next.
                // Each character of the name adds whatever InitialSoundHelper.getInitialSound
                // returns for it. UserName and DeptName must be non-null for stored rows.
                tempStrBuilder.setLength(0);
                for (char c : row.getValueByName("UserName").toCharArray()) {
                    tempStrBuilder.append(InitialSoundHelper.getInitialSound(Character.valueOf(c)));
                }
                values.put("UserNameInitialSound", tempStrBuilder.toString());

                tempStrBuilder.setLength(0);
                for (char c : row.getValueByName("DeptName").toCharArray()) {
                    tempStrBuilder.append(InitialSoundHelper.getInitialSound(Character.valueOf(c)));
                }
                values.put("DeptNameInitialSound", tempStrBuilder.toString());

                // A null IsOn is stored as an empty string.
                String isOn = row.getValueByName("IsOn") == null ? "" : row.getValueByName("IsOn");
                values.put("IsOn", isOn);
                // The values object is shared, but each row puts every per-row key again, so
                // nothing from an earlier row remains in it.
                db.insertOrReplace("CMPTYUsers", values);
                
            } else {
                deleteEmpList.add(row.getValueByName("EmpSeq"));
            }
        }

        // Deletion happens once after the loop, scoped by the same session values as the inserts.
        if (deleteEmpList.size() > 0) {
            db.deleteUsers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, UserValues.siteSeq, deleteEmpList);
        }

        // 다음 동기화를 위해 받은 행 중 가장 늦은 LastDateTime을 내부 데이터베이스에 저장한다.
        if (strLastDateTime != null) {
            // Removing the per-row columns leaves only the four session columns plus SyncDate, so
            // the sync row carries none of the last user's data. If no row was stored, these
            // removes find nothing.
            values.remove("EmpSeq");
            values.remove("Name");
            values.remove("DeptSeq");
            values.remove("DeptName");
            values.remove("UserNameInitialSound");
            values.remove("DeptNameInitialSound");
            values.remove("IsOn");
            values.put("SyncDate", strLastDateTime);

            // Runs only when at least one row was read, because strLastDateTime stays null for an
            // empty table.
            db.insertOrReplace("CMPTYUserSyncTable", values);
        }


        // Ends the transaction and closes the database before returning. An exception earlier in
        // the method skips both steps.
        db.endTransaction();
        db.close();
        return true;

    }

}
