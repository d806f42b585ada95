/*
 * Sends named server commands through MobileQueryClient and turns each reply into a dataset on a
 * background ParseTask. The dataset goes to a ResultCallback together with the reply key and the
 * command name. Every request method stores its command in action, and the list and fixed-argument
 * methods follow each value with "~,". onResult splits the reply at the SPLIT marker, picks JSON
 * or XML parsing, and also caches page jump replies in LocalDatabase. action and key are single
 * fields, so the callback reports whatever they hold when parsing finishes.
 */
package app.login;

import android.content.Context;
import android.provider.Settings;

import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import app.dataset2.PrefStore;
import app.dataset2.StringUtil;
import app.session.UserValues;
import service.MobileQueryClient;
import service.SoapClient;

import java.util.ArrayList;
import java.util.Iterator;

public class MobileQuery implements MobileQueryClient.QueryCallback {
    public interface ResultCallback {
        void deliverResult(DataSetContainer.DataSet result, String changedKey, String action);
    }
    private Context context;
    private ResultCallback listener;
    private String action;
    /**
     * Copied into each ParseTask; when true, the task parses the XML held in the first cell of the
     * result again.
     */
    private boolean unwrapNested = false;
    private int retryCount = 1;
    private SoapClient.ErrorListener config;
    private String key = "";
    /**
     * When true, page jump replies are not cached in the local database.
     */
    private boolean skipQuery = false;
    private MobileQueryClient requestClient;
    private String pgmSeq;
    private String pageSeq;
    private String menuSeq;
    private String boardSeq;

    public MobileQuery(Context context, ResultCallback callback, int retryCount, SoapClient.ErrorListener config)
    {
        this.context = context;
        this.listener = callback;
        this.retryCount = retryCount;
        this.config = config;
    }

    /**
     * The argument string is sent unchanged, with false for the boolean fourth execute argument
     * that sendListQueryWithFlag uses as its skip flag.
     */
    public void sendQueryPlain(String serviceCmd, String companySeqUserSeq, boolean wait) {
        this.action = serviceCmd;
        requestClient = new MobileQueryClient(context, this, 1, retryCount, config);
        requestClient.execute(this.action, companySeqUserSeq, wait, false);

    }

    /**
     * Same as sendQueryPlain except that a network message string is the fourth argument, which
     * selects the other execute overload.
     */
    public void sendQuery(String serviceCmd, String companySeqUserSeq, boolean wait, String networkMsg) {
        new PrefStore(this.context);
        this.action = serviceCmd;
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, companySeqUserSeq, wait, networkMsg);
    }




    public void sendListQuery(String serviceCmd, ArrayList<String> params, boolean wait) {
        sendListQueryWithFlag(serviceCmd, params, wait, false);
    }

    /**
     * For example, ["a","b"] gives "a~,b~," and an empty list gives an empty string.
     */
    public void sendListQueryWithFlag(String serviceCmd, ArrayList<String> params, boolean wait, boolean skip) {
        // Join every parameter, each followed by the "~," separator
        Iterator<String> iterator = params.iterator();
        String cmdParams = "";
        while (iterator.hasNext()) {
            cmdParams = cmdParams + iterator.next() + "~,";
        }
        this.action = serviceCmd;
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, cmdParams, wait, skip);

    }

    /**
     * The callback reads key and action when the task finishes, not when it starts, so a later
     * request can change what gets reported.
     */
    public void runJsonTask(String schemaXml, String queryJson) {
        final ParseTask task = new ParseTask(new ParseTask.ParseListener() {
            @Override
            public void onParsed(DataSetContainer.DataSet result) {
                listener.deliverResult(result, key, action);
            }
        });
        task.setUnwrapNested(unwrapNested);
        task.execute("json", schemaXml, queryJson);
    }

    private void runXmlTask(String schemaXml, String queryXml) {
        final ParseTask task = new ParseTask(new ParseTask.ParseListener() {
            @Override
            public void onParsed(DataSetContainer.DataSet result) {
                listener.deliverResult(result, key, action);
            }
        });
        task.setUnwrapNested(unwrapNested);
        task.execute("xml", schemaXml, queryXml);
    }

    /**
     * The leading "~," leaves the first value empty, so company 100 and own company 5 give
     * "~,100~,5~,". This call is sent with wait set to true.
     */
    public void queryMessage(String myCompanySeq) {
        String msgCmdParams = "~," +
                UserValues.companySeq + "~," +
                myCompanySeq + "~,";
        this.action = "_SCAMobileMsgQuery";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, msgCmdParams, true);

    }
    /**
     * A non-empty bio is encrypted first; if encryption throws, nothing is sent and no callback
     * fires. An empty bio is sent as is, and wait becomes "1" or "0" as the last value.
     */
    public void changeBio(String bio, boolean wait) {
        String oa = wait ? "1" : "0";
        if(!bio.isEmpty())
        try {
            bio = StringUtil.encrypt(bio, "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String bioCmdParams = UserValues.companySeq + "~," +
                UserValues.userSeq + "~," +
                Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID) + "~," +
                bio + "~," +
                oa + "~,";
        this.action = "_SCAMobileAppChangeBio";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, bioCmdParams, false);
    }

    /**
     * If encryption fails, the method returns without sending. The target userSeq comes before the
     * logged-in company and user, and addOrUpdate becomes "1" or "0".
     */
    public void changePatternPassword(String userSeq, String pw, boolean addOrUpdate) {
        String oa = addOrUpdate ? "1" : "0";
        if(!pw.equals("")) {
            try {
                pw = StringUtil.encrypt(pw, "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                return;
            }
        }
        String patternCmdParams = userSeq + "~," +
                UserValues.companySeq + "~," +
                UserValues.userSeq + "~," +
                Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID) + "~," +
                pw + "~," +
                oa + "~,";
        this.action = "_SCAMobileAppChangePatternPW";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, patternCmdParams, false);
    }

    /**
     * The first value is left empty, and the device's ANDROID_ID identifies the phone.
     */
    public void queryAutoLogoutLog() {
        String logoutCmdParams = "~," +
                UserValues.companySeq + "~," +
                UserValues.userSeq + "~," +
                Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID) + "~,";
        this.action = "_SCAMobileAppChangeLogOutIsAuto";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, logoutCmdParams, false);
    }

    /**
     * Stores the key for the parse callback. A reply without the SPLIT marker starts no parse, so
     * the callback never fires. The -1 limit keeps an empty data part, so "s<!--SPLIT--!>" gives
     * ["s",""].
     */
    @Override
    public void onResult(String response, String id) {
        key = id;
        if(response.contains("<!--SPLIT--!>")) {
            String schemaXml = response.split("<!--SPLIT--!>")[0];
            String queryXml = response.split("<!--SPLIT--!>", -1)[1];
            if(response.contains("<!--JSON--!>")) runJsonTask(schemaXml, queryXml.replace("<!--JSON--!>", ""));
            else runXmlTask(schemaXml, queryXml);
        }
        // Caching uses the raw reply and runs right after the parse task starts, whatever the
        // parse result. The old entry is deleted before the new row is inserted.
        if (this.action != null) {
            if (this.action.equals("_SCAGetPageJumpQuery") && !skipQuery) {
                LocalDatabase db = LocalDatabase.getInstance(context);
                db.deletePgmJump(pgmSeq);
                db.insertPgmJump(pageSeq, menuSeq, boardSeq, response);
                db.close();
            }
        }
    }

    public void queryMenuBoard(String companySeq, String siteSeq, String userSeq, String fromDate) {
        String menuCmdParams = companySeq + "~," +
                siteSeq + "~," +
                userSeq + "~," +
                fromDate + "~,";
        this.action = "_SCAMobileMenuBoardQuery";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, menuCmdParams, false);
    }

    public void queryBoardItemList(String companySeq, String boardSeq, String boardMgrSeq, String brHeaderSeq, String srchDate, String latSrchType, String feedSeq) {

        String noticeCmdParams = companySeq + "~," +
                boardSeq + "~," +
                boardMgrSeq + "~," +
                brHeaderSeq + "~," +
                srchDate + "~," +
                latSrchType + "~," +
                feedSeq + "~,";
        this.action = "_SCAMobileBoardItemList";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, noticeCmdParams, false);

    }

    public void queryBeaconList(String myCompanySeq) {
        String beaconCmdParams = myCompanySeq + "~,";
        this.action = "_SCAMobileBeaconList";
        requestClient = new MobileQueryClient(this.context, this, 1, this.retryCount, this.config);
        requestClient.execute(this.action, beaconCmdParams, false);
    }
}
