/*
 * Shows a password-change screen. onCreate first rescales text from the saved size setting, then
 * inflates the layout, binds the click targets and asks LoginManager for the password policy,
 * which arrives in onPolicyMessage. Save sends the old, new and confirmation entries to
 * LoginManager.changePassword. onPasswordChanged shows the server message and closes the screen
 * only on success. Back controls and the system back key close it without saving.
 */
package kr.co.lanleto.companity.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.login.LoginManager;
import app.dataset.DataSetContainer;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;

public class PasswordChangeActivity extends Activity implements LoginManager.LoginCallback, View.OnClickListener {

    private RelativeLayout saveLayout, backLayout;
    private EditText oldPwEdit, newPwEdit, checkPwEdit;
    private TextView policyText;
    private Button saveButton, backButton;

    /**
     * Maps the "textSize" setting to a density and font scale. Example: base density 480 with
     * "small" gives densityDpi 336 and fontScale 480*0.65/336 ≈ 0.93. The base is cached in
     * AppUtils.density the first time, so later calls scale from it rather than from an already
     * scaled configuration.
     */
    private void applyTextSize() {
        Resources resources = getResources();
        if (AppUtils.density == 0.0f) {
            AppUtils.density = resources.getConfiguration().densityDpi;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        String str = sharedPreferences.getString("textSize", getResources().getString(R.string.setting_defaultTxtsize_value));
        float fontScale;
        float densityScale;
        // Matching ignores case and is checked against the localized size names from resources.
        if (sharedPreferences.getString("textSize", str).equalsIgnoreCase(resources.getString(R.string.textsize_extrasmall))) {
            densityScale = 0.65f;
            fontScale = 0.6f;
        } else if (sharedPreferences.getString("textSize", str).equalsIgnoreCase(resources.getString(R.string.textsize_small))) {
            densityScale = 0.7f;
            fontScale = 0.65f;
        } else if (sharedPreferences.getString("textSize", str).equalsIgnoreCase(resources.getString(R.string.textsize_normal))) {
            densityScale = 0.8f;
            fontScale = 0.7f;
        } else if (sharedPreferences.getString("textSize", str).equalsIgnoreCase(resources.getString(R.string.textsize_big))) {
            densityScale = 0.85f;
            fontScale = 0.87f;
        } else {
            // extra big and any other value
            densityScale = 1.0f;
            fontScale = 1.0f;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.densityDpi = (int) (AppUtils.density * densityScale);
        // Dividing by the reduced densityDpi partly cancels the density cut. With the float scales
        // the result is about fontScale/densityScale, for example 0.6/0.65 ≈ 0.92 for extra small.
        configuration.fontScale = (AppUtils.density * fontScale) / configuration.densityDpi;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * The save and back buttons and their surrounding layouts are all routed to onClick.
     */
    private void bindViews() {
        saveLayout = findViewById(R.id.pwchange_savebtn_layout);
        backLayout = findViewById(R.id.pwchange_backbtn_layout);
        oldPwEdit = findViewById(R.id.pwchange_old_pw_edit);
        newPwEdit = findViewById(R.id.pwchange_new_pw_edit);
        checkPwEdit = findViewById(R.id.pwchange_check_new_pw_edit);
        policyText = findViewById(R.id.pwchange_pwpolicy_tv);
        RelativeLayout relativeLayout = findViewById(R.id.pwchange_successlayout);
        saveButton = findViewById(R.id.pwchange_savebtn);
        backButton = findViewById(R.id.pwchange_backbtn);
        ScrollView scrollView = findViewById(R.id.pwchange_sv);
        saveLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * The policy text comes back asynchronously through onPolicyMessage.
     */
    private void requestPolicy() {
        new LoginManager(this, this).requestPolicy();
    }

    @Override
    public void onPolicyMessage(String message) {
        Log.i("skTest", "message" + message);
        policyText.setText(message);
    }

    /**
     * Required by LoginManager.LoginCallback; this screen takes no action on these results.
     */
    @Override
    public void onLoginResult(String result, DataSetContainer.DataSet dataSet, String userFbId, String nothing, String serverVersion) {
    }

    @Override
    public void onPolicyResult(boolean isSuccess, DataSetContainer.DataSet dataSet) {
    }

    @Override
    public void onLoginCheckResult(boolean isSuccess, DataSetContainer.DataSet dataSet, boolean needNotify, boolean needUpdate, boolean isMandatoryUpdate, long timeoutMillis, int policyIndex) {
    }

    /**
     * The message is shown either way; the screen stays open on failure so the entries can be
     * corrected.
     */
    @Override
    public void onPasswordChanged(boolean isSuccess, String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (isSuccess) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both the back button and its layout end at finish(); the layout case breaks out of the
        // switch to reach it.
        if (id != R.id.pwchange_backbtn) {
            switch (id) {
                case R.id.pwchange_backbtn_layout:
                    break;
                case R.id.pwchange_savebtn:
                case R.id.pwchange_savebtn_layout:
                    // The event is logged on every save tap, before the change result is known.
                    FirebaseAnalytics.getInstance(this).logEvent("PasswordChanged", new Bundle());
                    // Passes the three fields' text as typed; any checking of the entries is left
                    // to LoginManager.
                    new LoginManager(this, this).changePassword(oldPwEdit.getText().toString(), newPwEdit.getText().toString(), checkPwEdit.getText().toString());
                    return;
                default:
                    return;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Text scaling runs only on API 17 and above, before the layout is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyTextSize();
        }
        setContentView(R.layout.activity_pw_change);
        bindViews();
        // Runs after bindViews because the policy result writes into policyText.
        requestPolicy();
    }
}
