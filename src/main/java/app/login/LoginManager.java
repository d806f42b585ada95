package app.login;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import app.session.LoginSession;
import app.session.PasswordPolicy;
import app.session.UserValues;
import service.SoapClient;

import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.q0.AppConstants;

/**
 * Signs the user in against the ERP server, keeps the session that the other screens read
 * (UserValues, the "BeginningInfo" LoginSession, the "sessionInfo" cache and the login settings),
 * and asks the server for the password policy and password changes. Every answer goes to the
 * LoginCallback.
 */
public class LoginManager {

    /**
     * The screens that sign in or change the password implement this. onLoginResult gets
     * "success", "expired" (signed in, but the password's valid days are over) or "failure" (the
     * data set holds the server's message, or is null when the server could not be reached).
     */
    public interface LoginCallback {
        void onPolicyMessage(String message);

        void onLoginResult(String result, DataSetContainer.DataSet dataSet, String userFbId, String nothing, String serverVersion);

        void onPolicyResult(boolean isSuccess, DataSetContainer.DataSet dataSet);

        void onLoginCheckResult(boolean isSuccess, DataSetContainer.DataSet dataSet, boolean needNotify, boolean needUpdate, boolean isMandatoryUpdate, long timeoutMillis, int policyIndex);

        void onPasswordChanged(boolean isSuccess, String message);
    }

    private final Context context;
    private final LoginCallback callback;

    public LoginManager(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * loginType is "1" password, "2" auto login, "3" pattern or "5" fingerprint; the server checks
     * the password (or pattern, key) against the user and answers the login tables.
     */
    public void requestLogin(final String loginId, String password, String loginType) {
        ArrayList<String> params = new ArrayList<>();
        params.add(loginId);
        params.add(password);
        params.add(loginType);
        params.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String key, String action) {
                if (!DataSetHelper.isSuccessDataSet(dataSet)) {
                    callback.onLoginResult("failure", dataSet, "", "", "");
                    return;
                }
                saveSession(loginId, dataSet);
                applyPolicySettings(dataSet);
                PrefStore prefs = new PrefStore(context);
                callback.onLoginResult(isPasswordExpired(dataSet) ? "expired" : "success", dataSet, "", "",
                        prefs.getString("ServerDllVersion", "0"));
            }
        };
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isTimeOut) {
                callback.onLoginResult("failure", null, "", "", "");
            }
        };
        new MobileQuery(context, resultCallback, 1, errorListener).sendListQuery("_SCAGetLogin", params, false);
    }

    /**
     * Stores the security policy of the login data set (_TCAMobileSecurityPolicy, row 0) as the
     * settings the lock and settings screens read. A data set without the table changes nothing.
     */
    public void applyPolicySettings(DataSetContainer.DataSet dataSet) {
        if (!dataSet.tables.hasTable("_TCAMobileSecurityPolicy")) {
            return;
        }
        DataSetContainer.DataTable policy = dataSet.tables.getTableByName("_TCAMobileSecurityPolicy");
        if (policy.rows.size() == 0) {
            return;
        }
        DataSetContainer.DataRow row = policy.rows.getRow(0);
        PrefStore prefs = new PrefStore(context);
        boolean usePattern = "1".equals(row.getValueByName("IsUsePattern"));
        boolean useBio = "1".equals(row.getValueByName("IsUseBio"));
        prefs.putString("IsUsePattern", usePattern ? "1" : "0");
        prefs.putString("IsPatternEnabled", usePattern && "Y".equals(row.getValueByName("Pattern")) ? "1" : "0");
        prefs.putString("IsUseBio", useBio ? "1" : "0");
        prefs.putString("IsBioEnabled", useBio && "Y".equals(row.getValueByName("Bio")) ? "1" : "0");
        if (policy.columns.hasColumn("IsUsePwdChange")) {
            prefs.putString("IsUsePwdChange", row.getValueByName("IsUsePwdChange"));
        }
        if (policy.columns.hasColumn("ServerDllVersion")) {
            prefs.putString("ServerDllVersion", row.getValueByName("ServerDllVersion"));
        }
    }

    /**
     * Asks the server for the company's password policy: the rules are kept in PasswordPolicy for
     * changePassword, and the policy text goes to onPolicyMessage.
     */
    public void requestPolicy() {
        ArrayList<String> params = new ArrayList<>();
        params.add(String.valueOf(UserValues.companySeq));
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String key, String action) {
                if (!DataSetHelper.isSuccessDataSet(dataSet)) {
                    callback.onPolicyMessage(DataSetHelper.getErrorMessage(dataSet));
                    return;
                }
                new PasswordPolicy(dataSet);
                callback.onPolicyMessage(dataSet.tables.getTableAt(0).rows.getRow(0).getValueByName("PolicyText"));
            }
        };
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isTimeOut) {
                callback.onPolicyMessage(context.getString(StringIds.password_no_respond_msg));
            }
        };
        new MobileQuery(context, resultCallback, 1, errorListener).sendListQuery("_SCAMobileAppPasswordPolicy", params, false);
    }

    /**
     * The new password must match its check and the policy's length and letter/digit rule; the
     * server then checks the current password and stores the new one.
     */
    public void changePassword(String oldPassword, String newPassword, String checkPassword) {
        if (!newPassword.equals(checkPassword)) {
            callback.onPasswordChanged(false, context.getString(StringIds.password_notmatch_msg));
            return;
        }
        if (newPassword.length() < PasswordPolicy.pwdMinLength
                || (PasswordPolicy.pwdMixed == 1 && !(newPassword.matches(".*[A-Za-z].*") && newPassword.matches(".*[0-9].*")))) {
            callback.onPasswordChanged(false, context.getString(StringIds.password_check_rules_msg));
            return;
        }
        ArrayList<String> params = new ArrayList<>();
        params.add(String.valueOf(UserValues.companySeq));
        params.add(String.valueOf(UserValues.userSeq));
        params.add(oldPassword);
        params.add(newPassword);
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String key, String action) {
                if (DataSetHelper.isSuccessDataSet(dataSet)) {
                    callback.onPasswordChanged(true, context.getString(StringIds.password_change_success));
                } else {
                    callback.onPasswordChanged(false, DataSetHelper.getErrorMessage(dataSet));
                }
            }
        };
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isTimeOut) {
                callback.onPasswordChanged(false, context.getString(StringIds.password_no_respond_msg));
            }
        };
        new MobileQuery(context, resultCallback, 1, errorListener).sendListQuery("_SCAMobileAppChangePassword", params, false);
    }

    /**
     * Fills UserValues and the LoginSession from the login tables and saves what the other
     * screens read back: the login settings, "BeginningInfo" and the "sessionInfo" cache.
     */
    private void saveSession(String loginId, DataSetContainer.DataSet dataSet) {
        new UserValues(dataSet);
        LoginSession session = new LoginSession();
        session.loadLogin(dataSet);
        DataSetContainer.DataRow login = dataSet.tables.getTableByName("_SCAGetLogin").rows.getRow(0);

        PrefStore prefs = new PrefStore(context);
        prefs.putString("login_id", loginId);
        prefs.putString("UserName", session.getUserName());
        prefs.putString("login_companyseq", String.valueOf(UserValues.companySeq));
        prefs.putString("login_companyname", session.getCompanyName());
        prefs.putString("key_UserSeq", String.valueOf(UserValues.userSeq));
        prefs.putString("key_DSN", UserValues.dsnBis);
        prefs.putString("EmpSeq", String.valueOf(UserValues.empSeq));
        prefs.putString("BeginningInfo", new Gson().toJson(session));
        // The time the company's beacon list last changed (yyyyMMddHHmmss): the screens that sign
        // in fetch the list when it is newer than their last fetch; none means no beacons.
        DataSetContainer.DataTable company = dataSet.tables.getTableByName("_TCACompany1");
        if (company != null && company.columns.hasColumn("BeaconUpdateTime") && !company.rows.getRow(0).getValueByName("BeaconUpdateTime").isEmpty()) {
            prefs.putString("_YLWBEACON_UpdateTime", company.rows.getRow(0).getValueByName("BeaconUpdateTime"));
        } else {
            prefs.remove("_YLWBEACON_UpdateTime");
        }
        AppConstants.serverUrl = prefs.getString("ServerUrl", "");
        AppConstants.fileServiceUrl = prefs.getString("FileServiceUrl", "");

        try {
            JSONObject sessionInfo = new JSONObject();
            sessionInfo.put("baseCompanyID", String.valueOf(UserValues.companySeq));
            sessionInfo.put("baseUserID", String.valueOf(UserValues.userSeq));
            sessionInfo.put("sessionID", login.getValueByName("SessionID"));
            AppUtils.saveJsonCache(sessionInfo.toString(), "sessionInfo", context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The password has lapsed when its valid days (PwdValidDay, "0" for no limit) have passed
     * since UserPwdChgDate.
     */
    private boolean isPasswordExpired(DataSetContainer.DataSet dataSet) {
        DataSetContainer.DataTable login1 = dataSet.tables.getTableByName("_SCAGetLogin1");
        if (login1 == null || !login1.columns.hasColumn("PwdValidDay") || login1.rows.size() == 0) {
            return false;
        }
        int validDays = DataSetHelper.parseIntOrDefault(login1.rows.getRow(0).getValueByName("PwdValidDay"), 0);
        return validDays > 0 && validDays - DataSetHelper.daysSince(login1.rows.getRow(0).getValueByName("UserPwdChgDate")) <= 0;
    }
}
