package app.login;

import android.content.Context;

import java.util.ArrayList;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.session.UserValues;
import service.SoapClient;

/**
 * Requests of the contacts and organisation chart screens: the employee list with its departments,
 * one employee's detail rows, the department tree, the photo update times (saved after a photo
 * change, queried to refresh the photos), and the profile text update.
 * Every answer comes back to the OrgView: the loads to onLoadComplete, the profile text update to
 * onUpdateComplete, a saved photo update time to onSaveComplete, and a failed or refused request
 * to onRequestError (null when the server was not reached).
 */
public class OrgPresenter implements MobileQuery.ResultCallback {

    public interface OrgView {
        void onRequestStart(DataSetContainer.DataSet dataSet);

        void onRequestCancel(DataSetContainer.DataSet dataSet);

        void onRequestError(DataSetContainer.DataSet dataSet);

        void onRequestRetry(DataSetContainer.DataSet dataSet);

        void onRequestFinish(DataSetContainer.DataSet dataSet);

        void onLoadComplete(DataSetContainer.DataSet dataSet);

        void onUpdateComplete(DataSetContainer.DataSet dataSet);

        void onSaveComplete(DataSetContainer.DataSet dataSet);

        void onDeleteComplete(DataSetContainer.DataSet dataSet);
    }

    private static final String ORG_LIST_QUERY = "_SCAMobile_GetOrgEmpList";
    private static final String EMP_INFO_QUERY = "_SCAMobile_GetOrgEmpInfo";
    private static final String DEPT_LIST_QUERY = "_SCAMobile_GetOrgDeptList";
    private static final String PHOTO_UPDATE_QUERY = "_SCAMobile_GetOrgPhotoUpdates";
    private static final String PHOTO_UPDATE_SAVE = "_SCAMobile_SaveOrgPhotoUpdate";
    private static final String PROFILE_SAVE = "_SCAMobile_SaveOrgProfile";

    private Context context;
    private OrgView view;

    public OrgPresenter(Context context, OrgView view) {
        this.context = context;
        this.view = view;
    }

    /** The signed-in employee's own row, the departments, and every employee with a department. */
    public void loadOrgList() {
        send(ORG_LIST_QUERY, String.valueOf(UserValues.companySeq), String.valueOf(UserValues.empSeq));
    }

    /** One employee's detail rows (MobileColumnName, Value). */
    public void load(int companySeq, int empSeq) {
        send(EMP_INFO_QUERY, String.valueOf(companySeq), String.valueOf(empSeq));
    }

    /** The department tree (DeptSeq, DeptName, ParentSeq, UMDeptLevelName, BegDate). */
    public void load() {
        send(DEPT_LIST_QUERY, String.valueOf(UserValues.companySeq));
    }

    /** The employees whose profile or background photo changed after the given times. */
    public void loadUpdates(String photoFrom, String backgroundFrom) {
        send(PHOTO_UPDATE_QUERY, String.valueOf(UserValues.companySeq), photoFrom, backgroundFrom);
    }

    /** Records that the signed-in employee's profile photo (true) or background photo (false) changed. */
    public void refresh(boolean isProfilePhoto) {
        send(PHOTO_UPDATE_SAVE, String.valueOf(UserValues.companySeq), String.valueOf(UserValues.empSeq),
                isProfilePhoto ? "1" : "0");
    }

    /** Saves an employee's profile text; the answer holds the saved text in the column Profile. */
    public void updateProfile(int companySeq, int empSeq, String content) {
        send(PROFILE_SAVE, String.valueOf(companySeq), String.valueOf(empSeq), content);
    }

    private void send(String command, String... values) {
        ArrayList<String> params = new ArrayList<>();
        for (String value : values)
            params.add(value);
        MobileQuery query = new MobileQuery(context, this, 1, new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isTimeOut) {
                view.onRequestError(null);
            }
        });
        query.sendListQuery(command, params, false);
    }

    @Override
    public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
        if (result == null || result.tables.size() == 0 || !DataSetHelper.isSuccessDataSet(result)) {
            view.onRequestError(result);
        } else if (PROFILE_SAVE.equals(action)) {
            view.onUpdateComplete(result);
        } else if (PHOTO_UPDATE_SAVE.equals(action)) {
            view.onSaveComplete(result);
        } else {
            view.onLoadComplete(result);
        }
    }
}
