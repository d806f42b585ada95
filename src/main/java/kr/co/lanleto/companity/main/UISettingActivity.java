/*
 * Runs the settings screen: it loads each stored preference, shows it in its row, and writes back
 * whatever the user picks. onCreate reads values from the "MyPrefs" SharedPreferences and from
 * PrefStore, limits the column counts to what fits on screen, fills the rows and hides rows the
 * stored flags or the server version don't allow. onClick turns a row tap into a dialogType from 1
 * to 6. showOptionDialog then builds a checkable list through buildOptionList, and its dismiss
 * listener parses the tapped text into the matching field before saveSettingValue persists it;
 * text size and color set also restart the activity. The pattern and biometric toggles send
 * MobileQuery requests whose replies update PrefStore, while onPause and onResume drive the
 * auto-logout timer and the relock check.
 */
package kr.co.lanleto.companity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.login.LoginManager;
import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataSet;
import app.dataset.DataSetContainer.DataTable;
import app.fingerprint.FingerprintAuthenticator;
import service.SoapClient;
import app.dataset2.PrefStore;
import app.session.UserValues;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.push.DeviceRegistrar;
import kr.co.lanleto.companity.utils.automaticlogout.AutoLogout;
import kr.co.lanleto.companity.common.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UISettingActivity extends Activity implements OnClickListener {
    /**
     * Pixels per dp, set once in onCreate from DisplayMetrics. scaleDrawable multiplies by it, and
     * the column-count limits divide pixel sizes by it, so it must be set before either runs.
     */
    private float density = 0;

    /**
     * Width in dp of one cell. A column limit is the screen side in dp divided by this value and
     * truncated, so 411 dp gives 411 / 114.5 = 3.59, which becomes 3.
     */
    private float cellSize = 114.5f;

    /**
     * The setting values shown in the rows. onCreate loads them with defaults of 4 for columns per
     * page, 30 for code-help items and 2 for the rest, and saveSettingValue writes each one under
     * the key that matches its dialog type.
     */
    private int columnCountPerPage, codeHelpItemCount, colorSetIndex, landscapeColumnCount, portraitColumnCount;
    /**
     * The check mark placed as the right compound drawable of the chosen row. buildOptionList
     * rebuilds it at 54 x 54 dp each time a list is built.
     */
    private Drawable checkIcon;
    private SharedPreferences prefs;
    private String selectedTextSize;
    private ColorCircleView colorCircle;
    private FingerprintAuthenticator fingerprintAuthenticator;
    /**
     * Which option dialog is open: 1 text size, 2 portrait count, 3 column count, 4 code-help
     * count, 5 color set, 6 landscape count. onClick resets it to 0 on every tap, and the dismiss
     * listener reads this field rather than the type passed to showOptionDialog.
     */
    private int dialogType = 0;
    /**
     * selectedItemText is the text of the last row tapped in the open dialog; while it is empty,
     * dismissing the dialog keeps the old value. pendingSelection is the text currently checked,
     * which includes the row preselected while the list was built.
     */
    private String selectedItemText = "", pendingSelection = "";
    /**
     * Each option TextView that buildOptionList creates is appended here. The row click handler
     * scans this list to find the view whose text equals the tapped text.
     */
    private List<TextView> optionViews = new ArrayList<>();
    /**
     * The TextView that currently shows the check mark. The click handler removes the mark from it
     * before moving the mark to another row.
     */
    private TextView selectedView;
    private boolean patternEnabled = false;
    private ProgressDialog progressDialog;
    /**
     * Color int of the tapped color row, taken from its tag. 0 means no color was tapped, and the
     * dismiss handler then leaves the color circle unchanged.
     */
    private int selectedColorValue = 0;
    private boolean bioEnabled = false;
    private FirebaseAnalytics analytics;
    /**
     * Half of uisetting_circlesize, set in onCreate. Every ColorCircleView reads it in onDraw,
     * including the circles made by createColorIndicator.
     */
    private int circleRadius;
    private PrefStore prefStore;
    /**
     * elapsedRealtime of the last click that onClick accepted. onClick ignores any click that
     * comes less than 200 ms after it.
     */
    private long lastClickTime = 0;

    /**
     * Scales a bitmap drawable to w x h dp; at density 3.0, 54 dp becomes 162 px on each side. The
     * cast requires dr to be a BitmapDrawable, so any other drawable type throws
     * ClassCastException. density must already be set: a 0 size makes createScaledBitmap throw.
     */
    private Drawable scaleDrawable(Drawable dr, int w, int h) {
        Bitmap b = ((BitmapDrawable) dr).getBitmap();

        Drawable resized = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, (int) (w * density), (int) (h * density), true));
        // setCompoundDrawables draws a drawable within the bounds it already has. Without these
        // bounds the check icon would have no area to draw in.
        resized.setBounds(0, 0, (int) (w * density), (int) (h * density));

        return resized;
    }

    /**
     * Builds a vertical list with one clickable row per string, each followed by a divider line. A
     * color row holds a circle and a TextView; other rows hold only a TextView. The row matching
     * the current value of the setting for type gets the check mark, and that sets selectedView
     * and pendingSelection. Both selection strings are cleared first, so a choice from an earlier
     * dialog doesn't carry into this one.
     */
    private LinearLayout buildOptionList(final int type, List<String> list) {
        LinearLayout ll;
        int textSize = 16;
        checkIcon = scaleDrawable(ContextCompat.getDrawable(this, R.drawable.icon_setting_check), 54, 54);
        final int[] colorCode = getResources().getIntArray(R.array.ColorValue_array);
        // Cleared so that a color tapped in an earlier dialog doesn't reach the dismiss handler of
        // this one.
        selectedColorValue = 0;
        String selectedColor = "";
        ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        pendingSelection = "";
        selectedItemText = "";
        // One LayoutParams instance is shared by every TextView in the list. Its weight of 1 makes
        // each text fill its row.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.settings_list_row_height));
        float weight = (float) 1.0f;
        params.weight = (float) weight;

        // densityDpi is read only on API 17 and later, and stays 0 below that. onCreate hides the
        // text-size row on those versions, so the type 1 division by devDpi is not reached from
        // that row.
        int devDpi = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            devDpi = getResources().getConfiguration().densityDpi;
        }
        // colorSetIndex is 1-based, so index 2 preselects the second color name. An index of 0, or
        // one larger than the list, throws IndexOutOfBoundsException.
        if (type == 5) {
            selectedColor = list.get(colorSetIndex - 1);
        }
        for (int i = 0; i < list.size(); i++) {
            LinearLayout innerLL = new LinearLayout(this);
            innerLL.setOrientation(LinearLayout.HORIZONTAL);
            innerLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.settings_list_row_height)));
            innerLL.setPadding((int) getResources().getDimension(R.dimen.settings_list_row_textPadding), 0, 0, 0);

            TextView tv = new TextView(this);
            // Each text-size row previews its own size: rows 0 to 4 get 12, 14, 16, 18 and 20,
            // scaled by AppUtils.density / devDpi. With a base of 480 that applyTextSize lowered
            // to 384, row 2 gets 16 * 480 / 384 = 20 dp. A sixth row or later keeps the last size
            // set, 20, because textSize carries over between iterations.
            if (type == 1) {
                switch (i) {
                    case 0:
                        textSize = 12;
                        break;
                    case 1:
                        textSize = 14;
                        break;
                    case 2:
                        textSize = 16;
                        break;
                    case 3:
                        textSize = 18;
                        break;
                    case 4:
                        textSize = 20;
                        break;
                    default:
                        break;
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textSize * AppUtils.density) / devDpi);
            } else {
                // Only type 1 changes textSize, so every other list uses 16 in the default sp
                // unit.
                tv.setTextSize(textSize);
            }
            tv.setText(list.get(i));
            tv.setLayoutParams(params);
            tv.setTextColor(getResources().getColor(R.color.setting_dialog_text_color));
            tv.setGravity(Gravity.CENTER_VERTICAL);

            tv.setPadding((int) getResources().getDimension(R.dimen.settings_list_row_textPadding), 0, 0, 0);

            // A color row keeps its color int in the tag and puts the circle before the text. The
            // text is therefore child 1, and the click handler depends on that order.
            if (type == 5) {
                tv.setTag(colorCode[i]);

                innerLL.addView(createColorIndicator(colorCode[i]));
                tv.setCompoundDrawables(null, null, null, null);
            }

            // 상위레벨의 attribute를 적용
            innerLL.setClickable(true);
            innerLL.setBackground(ContextCompat.getDrawable(this, R.drawable.settings_list_selector));
            // A tap only moves the check mark and records the choice. Nothing is saved here; the
            // dismiss listener of the dialog applies the value. If nothing is checked yet, the
            // tapped view is marked directly. Otherwise optionViews is scanned for the tapped
            // text, and the mark moves from selectedView to the match.
            innerLL.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout curLL = (LinearLayout) v;

                    // Picks the TextView using the child order set above: index 1 for color rows,
                    // 0 for the others.
                    TextView tv = (TextView) curLL.getChildAt(type == 5 ? 1 : 0);

                    selectedItemText = tv.getText().toString();
                    // pendingSelection is still empty only when no row matched the current value
                    // while the list was built, for example when a stored value is not in the
                    // list.
                    if (pendingSelection.isEmpty()) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        tv.requestLayout();
                        selectedView = tv;
                        pendingSelection = selectedItemText;
                        if (type == 5) {
                            selectedColorValue = Integer.parseInt(tv.getTag().toString());
                        }
                    } else {
                        // Rows are matched by their text. If two views share the same text, each
                        // match moves the mark in turn, and it ends on the last one.
                        for (int i = 0; i < optionViews.size(); i++) {

                            if (optionViews.get(i).getText().toString().equals(selectedItemText)) {
                                selectedView.setCompoundDrawables(null, null, null, null);
                                selectedView.requestLayout();
                                pendingSelection = selectedItemText;
                                optionViews.get(i).setCompoundDrawables(null, null, checkIcon, null);
                                optionViews.get(i).requestLayout();
                                selectedView = optionViews.get(i);
                                if (type == 5) {
                                    // The color is read from the tapped view's tag, which belongs
                                    // to the same row as the matched text.
                                    selectedColorValue = Integer.parseInt(tv.getTag().toString());
                                }
                            }
                        }
                    }
                }
            });

            innerLL.addView(tv);
            ll.addView(innerLL);
            optionViews.add(tv);

            LinearLayout divider = new LinearLayout(this);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.settings_list_divider_height)));
            divider.setBackgroundColor(getResources().getColor(R.color.uisetting_line));
            ll.addView(divider);

            // Preselects the row whose text equals the current value, ignoring case; a portrait
            // count of 2 checks the row "2". A value that matches no row leaves pendingSelection
            // empty, so the first tap only adds a check mark.
            switch (type) {
                case 1:
                    if (tv.getText().toString().equalsIgnoreCase(selectedTextSize)) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = selectedTextSize;
                    }
                    break;
                case 2:
                    if (tv.getText().toString().equalsIgnoreCase(String.valueOf(portraitColumnCount))) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = String.valueOf(portraitColumnCount);
                    }
                    break;
                case 3:
                    if (tv.getText().toString().equalsIgnoreCase(String.valueOf(columnCountPerPage))) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = String.valueOf(columnCountPerPage);
                    }
                    break;
                case 4:
                    if (tv.getText().toString().equalsIgnoreCase(String.valueOf(codeHelpItemCount))) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = String.valueOf(codeHelpItemCount);
                    }
                    break;
                case 5:
                    // The color name was found from colorSetIndex before the loop, so this
                    // compares names, not color ints.
                    if (tv.getText().toString().equalsIgnoreCase(selectedColor)) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = tv.getText().toString();
                    }
                    break;
                case 6:
                    if (tv.getText().toString().equalsIgnoreCase(String.valueOf(landscapeColumnCount))) {
                        tv.setCompoundDrawables(null, null, checkIcon, null);
                        selectedView = tv;
                        pendingSelection = String.valueOf(landscapeColumnCount);
                    }
                    break;
                default:
                    break;
            }

        }

        return ll;
    }

    /**
     * Shows a spinner dialog that can't be cancelled, with its content replaced by pulsing wait
     * text. The alpha runs from 0.25 to 1 over 2 seconds and reverses forever. setContentView
     * comes after show, once the dialog window exists. Each call creates a new dialog, and the
     * field keeps only the latest one.
     */
    private void showWaitDialog() {
        progressDialog = new ProgressDialog(this, R.style.SpinnerTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(AppUtils.resolveAttribute2(this, R.attr.theme_color));
        tv.setText(getResources().getText(R.string.wait_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wait_text_size));
        AlphaAnimation alphaAnim = new AlphaAnimation(0.25f, 1.0f);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setDuration(2000);
        tv.startAnimation(alphaAnim);
        progressDialog.setContentView(tv);
    }

    /**
     * Closes the dialog from the most recent showWaitDialog. Calling this before any
     * showWaitDialog throws NullPointerException.
     */
    private void dismissWaitDialog() {
        progressDialog.dismiss();
    }

    /**
     * Turning biometrics off sends an empty key with the flag false.
     */
    private void disableBio() {
        updateBioSetting(false, "");
    }

    /**
     * Asks the server to change the pattern password with "U" and an empty value. Only a result of
     * "1" stores IsPatternEnabled as "0" and deselects the toggle; any other result leaves the
     * pattern on. A request error shows the timeout toast.
     */
    private void disablePattern() {
        MobileQuery.ResultCallback listener = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet data, String changedKey, String action) {
                // Only the "result" column of the first row of the first table is read. A reply
                // without tables or rows throws here.
                DataTable dt = data.tables.get(0);
                String result = dt.rows.getRow(0).getValueByName("result");

                if (result.equalsIgnoreCase("1")) {
                    prefStore.putString("IsPatternEnabled", "0");
                    patternEnabled = false;
                    FrameLayout patternToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_pattern_togglebutton);
                    patternToggle.setSelected(patternEnabled);

                }
            }
        };
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isError) {
                final String errMsg = getResources().getString(R.string.patternlock_timeout);
                // Posting to the main looper lets the toast show even when the error listener runs
                // off the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        MobileQuery patternQuery = new MobileQuery(this, listener, 0, errorListener);
        patternQuery.changePatternPassword("U", "", false);
    }

    /**
     * Turns the stored text size into a density and a font scale for the resources, then restarts.
     * With a base of 480: "big" sets densityDpi to 0.85 * 480 = 408 and fontScale to 0.87 * 480 /
     * 408 = 1.02; normal gives 384 and 0.7 * 480 / 384 = 0.875; extra small gives 312 and 0.6 *
     * 480 / 312 = 0.92.
     */
    private void applyTextSize() {
        Resources res = getResources();
        // The base densityDpi is cached once and not read again. This method lowers densityDpi
        // itself, so later calls multiply the same base instead of an already reduced value.
        if (AppUtils.density == 0) {
            AppUtils.density = res.getConfiguration().densityDpi;
        }
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        float scaleFactor = 0.7f;
        float curDensity = 0.7f * AppUtils.density;
        String curTextSize = res.getString(R.string.setting_defaultTxtsize_value);
        // The resource default is used when textSize is not stored. The comparisons below pass it
        // again as their default.
        curTextSize = prefs.getString("textSize", curTextSize);

        if (prefs.getString("textSize", curTextSize).equalsIgnoreCase(res.getString(R.string.textsize_extrasmall))) {
            curDensity = 0.65f * AppUtils.density;
            scaleFactor = 0.60f;
        } else if (prefs.getString("textSize", curTextSize).equalsIgnoreCase(res.getString(R.string.textsize_small))) {
            curDensity = 0.70f * AppUtils.density;
            scaleFactor = 0.65f;
        } else if (prefs.getString("textSize", curTextSize).equalsIgnoreCase(res.getString(R.string.textsize_normal))) {
            // The normal size keeps the starting scaleFactor of 0.7 and changes only the density.
            curDensity = 0.80f * AppUtils.density;
        } else if (prefs.getString("textSize", curTextSize).equalsIgnoreCase(res.getString(R.string.textsize_big))) {
            curDensity = 0.85f * AppUtils.density;
            scaleFactor = 0.87f;
        } else {
            // extra big, and any other stored value
            curDensity = 1.0f * AppUtils.density;
            scaleFactor = 1.0f;
        }
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The cast truncates, so 0.85 * 450 = 382.5 becomes 382.
        conf.densityDpi = (int) curDensity;
        // fontScale is computed from the truncated densityDpi set on the line above.
        conf.fontScale = (scaleFactor * AppUtils.density) / conf.densityDpi;

        res.updateConfiguration(conf, metrics);

        // The activity restarts so that its views are inflated again under the changed
        // configuration.
        restartActivity();
    }

    /**
     * Hides a row and its divider together, so that a hidden row leaves no stray divider line.
     */
    private void hideViews(RelativeLayout bioRow, View bioDivider) {
        bioRow.setVisibility(RelativeLayout.GONE);
        bioDivider.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Only onLoginResult is acted on. On success, AppConfig.relockRequired is cleared so the next resume
     * does not ask again. On failure, auto-login is turned off before the lock screen is shown.
     * The wait dialog opens after the request is sent and closes in the callback.
     */
    private void performAutoLogin(final PrefStore prefStore) {
        LoginManager.LoginCallback callback = new LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(String result, DataSet dataSet, String userFbId, String nothing, String serverVersion) {
                dismissWaitDialog();
                if (result.equals("success")) {
                    AppConfig.relockRequired = false;
                } else {
                    prefStore.putString("isAutoLogin", "0");
                    goToLockScreen();
                }
            }

            @Override
            public void onLoginCheckResult(boolean isSuccess, DataSet dataSet, boolean needNotify, boolean needUpdate, boolean isMandatoryUpdate, long timeoutMillis, int policyIndex) {
            }

            @Override
            public void onPasswordChanged(boolean isSuccess, String message) {
            }

            @Override
            public void onPolicyResult(boolean isSuccess, DataSet dataSet) {
            }

            @Override
            public void onPolicyMessage(String message) {
            }
        };

        // A stored login_id is read, with empty as its default; the domain values are passed to
        // requestLogin exactly as written.
        String loginID = prefStore.getString("login_id", "");
        String domain = "";
        String domainName = "2";
        LoginManager loginManager = new LoginManager(this, callback);
        loginManager.requestLogin(loginID, domain, domainName);
        showWaitDialog();
    }

    /**
     * Sends the biometric flag and key to the server. Only a result of "1" stores IsBioEnabled,
     * and any other non-null result shows the failure toast. The toggle click handler flips
     * bioEnabled and the toggle before this reply arrives; only PrefStore waits for the reply.
     */
    private void updateBioSetting(final boolean usingBio, String usingKey) {
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isError) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        };
        MobileQuery.ResultCallback listener = new MobileQuery.ResultCallback() {

            @Override
            public void deliverResult(DataSet data, String changedKey, String action) {
                DataTable dt = data.tables.get(0);
                String result = dt.rows.getRow(0).getValueByName("result");

                // A null result shows no toast and leaves PrefStore unchanged.
                if (result != null) {
                    if (result.equals("1")) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.update_bio_to_svr), Toast.LENGTH_SHORT).show();
                        prefStore.putString("IsBioEnabled", usingBio ? "1" : "0");
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        MobileQuery bioQuery = new MobileQuery(this, listener, 0, errorListener);
        bioQuery.changeBio(usingKey, usingBio);
    }

    /**
     * Builds the color dot for a color row: square, uisetting_circlesize on each side, at the
     * start edge and centred vertically. Its radius comes from circleRadius, not from this size.
     */
    private View createColorIndicator(int color) {

        int circleSize = (int) getResources().getDimension(R.dimen.uisetting_circlesize);
        LayoutParams layoutParams = new LayoutParams(circleSize, circleSize);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        ColorCircleView circleView = new ColorCircleView(this);

        circleView.setLayoutParams(layoutParams);
        circleView.setCircleColor(color);

        return circleView;
    }

    /**
     * Shows a row and its divider together, mirroring hideViews.
     */
    private void showViews(RelativeLayout bioRow, View bioDivider) {
        bioRow.setVisibility(RelativeLayout.VISIBLE);
        bioDivider.setVisibility(RelativeLayout.VISIBLE);
    }

    private void startPatternSetup() {
    }

    /**
     * Opens LockScreenActivity with relock set to true. No finish is called, so this screen stays
     * on the back stack under it.
     */
    private void goToLockScreen() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        Intent intent = new Intent(this, LockScreenActivity.class);
        intent.putExtra("relock", true);
        startActivity(intent);

    }

    /**
     * Builds the list for type, wraps it in a ScrollView and shows it in a dialog without buttons.
     * The dialog height is fixed only when the rows overflow it: 12 rows of 48 px is 576 px, which
     * is more than a 500 px dialog, so the height stays 500 and scrolls. Five rows, 240 px, use
     * WRAP_CONTENT.
     */
    private void showOptionDialog(int type) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        ScrollView sv;
        LinearLayout ll = new LinearLayout(this);
        int itemCount = 0;
        int dialogWidth = (int) getResources().getDimension(R.dimen.settings_dlg_width);
        int dialogHeight = (int) getResources().getDimension(R.dimen.settings_dlg_height);
        int dialogHeightByItems = 0;
        int itemHeight = (int) getResources().getDimension(R.dimen.settings_list_row_height);

        // All four string arrays are loaded for every type, even though only one of them is used.
        String[] textSizeOptions = getResources().getStringArray(R.array.TextSize_array);
        String[] codeHelpOptions = getResources().getStringArray(R.array.CodeHelp_array);
        String[] colorSetOptions = getResources().getStringArray(R.array.Color_Set_array);
        String[] columnCountOptions = getResources().getStringArray(R.array.sheetColumnCount_array);

        List<String> textSizeList = Arrays.asList(textSizeOptions);
        List<String> codehelpList = Arrays.asList(codeHelpOptions);
        List<String> colorSetList = Arrays.asList(colorSetOptions);
        List<String> columnCountList = Arrays.asList(columnCountOptions);

        Bundle bundle = new Bundle();
        // A type outside 1 to 6 keeps the empty LinearLayout created above, so the dialog opens
        // blank.
        switch (type) {
            case 1:
                ll = buildOptionList(type, textSizeList);
                itemCount = textSizeList.size();
                analytics.logEvent("UISettingsTextSizeOpened", bundle);
                break;
            case 2:
                // Offers 1 up to as many 114.5 dp cells as fit across the shorter screen side. 1080 px
                // at density 3.0 is 360 dp, and 360 / 114.5 = 3.1, so the options are "1" to "3".
                // A screen narrower than one cell gives an empty list.
                int maxPortraitCount = (int) (Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / density / cellSize);
                List<String> options = new ArrayList<>();
                // i is increased at the top of the loop body, so the options run "1" to the
                // maximum and never include "0".
                for (int i = 0; i < maxPortraitCount; ) {
                    i++;
                    options.add(String.valueOf(i));
                }
                ll = buildOptionList(type, options);
                itemCount = options.size();
                analytics.logEvent("ControlCountPortraitOpened", bundle);
                break;
            case 3:
                ll = buildOptionList(type, columnCountList);
                itemCount = columnCountList.size();
                analytics.logEvent("ColumnCountOpened", bundle);
                break;
            case 4:
                ll = buildOptionList(type, codehelpList);
                itemCount = codehelpList.size();
                analytics.logEvent("CodehelpItemCountOpened", bundle);
                break;
            case 5:
                ll = buildOptionList(type, colorSetList);
                itemCount = colorSetList.size();
                analytics.logEvent("UISettingsColorOpened", bundle);
                break;
            case 6:
                // The same count taken over the longer screen side, preceded by the entry that turns
                // landscape off. 2280 px at density 3.0 is 760 dp, and 760 / 114.5 = 6.6, so the
                // options are "1" to "6".
                int maxLandscapeCount = (int) (Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / density / cellSize);
                List<String> landscapeOptions = new ArrayList<>();
                // The entry that disables landscape is always first, ahead of the numbers.
                landscapeOptions.add(getResources().getString(R.string.disable_landscape));
                for (int i = 0; i < maxLandscapeCount; ) {
                    i++;
                    landscapeOptions.add(String.valueOf(i));
                }
                ll = buildOptionList(type, landscapeOptions);
                itemCount = landscapeOptions.size();
                analytics.logEvent("ControlCountLandscapeOpened", bundle);
                break;
            default:
                break;
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        // The list gets a fixed id so it can be found inside the dialog view.
        ll.setId(R.id.settings_list);

        sv = new ScrollView(this);
        // The ScrollView is sized to the dialog dimensions; the window size set below decides the
        // final height.
        sv.setLayoutParams(new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.settings_dlg_width), (int) getResources().getDimension(R.dimen.settings_dlg_height)));
        sv.addView(ll);

        builder = new AlertDialog.Builder(this);
        builder.setView(sv);
        dialog = builder.create();
        dialog.show();
        // Compares the total row height with the dialog height to choose between a fixed,
        // scrolling height and WRAP_CONTENT.
        if ((itemCount * itemHeight) > dialogHeight) {
            dialogHeightByItems = dialogHeight;
        } else {
            dialogHeightByItems = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        dialog.getWindow().setLayout(dialogWidth, dialogHeightByItems);

        // Runs however the dialog closes. If no row was tapped, each case keeps its old value but
        // still rewrites the label, and saveSettingValue still runs. For types 1 and 5 that means
        // the activity restarts even without a change.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                Bundle bundle = new Bundle();
                switch (dialogType) {
                    case 1:
                        if (!selectedItemText.isEmpty()) {
                            selectedTextSize = selectedItemText;
                            bundle.putString("Selected_Font_Size", selectedItemText);
                            analytics.logEvent("UISettingsTextSizeSelected", bundle);
                        }
                        ((TextView) findViewById(R.id.uisetting_textSize_value)).setText(selectedTextSize);
                        break;
                    case 2:
                        if (!selectedItemText.isEmpty()) {
                            // parseInt throws NumberFormatException on row text that is not a
                            // number. The type 2 rows are digits generated in showOptionDialog.
                            portraitColumnCount = Integer.parseInt(selectedItemText);
                            bundle.putString("Control_Count_Portrait", selectedItemText);
                            analytics.logEvent("ControlCountPortraitSelected", bundle);
                        }
                        ((TextView) findViewById(R.id.uisetting_controlCount_value_portrait)).setText(String.valueOf(portraitColumnCount));
                        break;
                    case 3:
                        if (!selectedItemText.isEmpty()) {
                            columnCountPerPage = Integer.parseInt(selectedItemText);
                            bundle.putString("Column_Count", selectedItemText);
                            analytics.logEvent("ColumnCountSelected", bundle);
                        }
                        ((TextView) findViewById(R.id.uisetting_columncount_value)).setText(String.valueOf(columnCountPerPage));
                        break;
                    case 4:
                        if (!selectedItemText.isEmpty()) {
                            codeHelpItemCount = Integer.parseInt(selectedItemText);
                            bundle.putString("Codehelp_Item_Count", selectedItemText);
                            analytics.logEvent("CodehelpItemCountSelected", bundle);
                        }
                        ((TextView) findViewById(R.id.uisetting_codehelp_value)).setText(String.valueOf(codeHelpItemCount));
                        break;
                    case 5:
                        if (!selectedItemText.isEmpty()) {
                            // Maps the color name back to its index: orange 1, green 2, the second
                            // green 3, light blue 4, blue 5, strong orange 6. This must agree with
                            // the case order in applyColorTheme and with the list position that
                            // buildOptionList uses. A name that matches none leaves colorSetIndex
                            // unchanged.
                            if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_green))) {
                                colorSetIndex = 2;
                            } else if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_orange))) {
                                colorSetIndex = 1;
                            } else if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_green2))) {
                                colorSetIndex = 3;
                            } else if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_lightblue))) {
                                colorSetIndex = 4;
                            } else if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_blue))) {
                                colorSetIndex = 5;
                            } else if (selectedItemText.equalsIgnoreCase(getResources().getString(R.string.colorset_text_strongorange))) {
                                colorSetIndex = 6;
                            }
                            bundle.putString("Selected_Color", selectedItemText);
                            analytics.logEvent("UISettingsColorSelected", bundle);
                        }
                        // The preview circle changes only when a color was actually tapped; the
                        // theme itself changes after saveSettingValue restarts the activity.
                        if (selectedColorValue != 0)
                            colorCircle.setCircleColor(selectedColorValue);
                        break;
                    // Choosing the disable entry stores 0 and shows the disable text instead of a
                    // number. The next onCreate then locks the screen to portrait. Only numeric
                    // choices are sent to analytics.
                    case 6:
                        TextView landscapeControlCountTV = (TextView) findViewById(R.id.uisetting_controlCount_value_landscape);

                        if (!selectedItemText.isEmpty()) {
                            if (selectedItemText.equals(getResources().getString(R.string.disable_landscape))) {
                                landscapeColumnCount = 0;
                                landscapeControlCountTV.setText(getResources().getString(R.string.disable_landscape_text));
                            } else {
                                landscapeColumnCount = Integer.parseInt(selectedItemText);
                                landscapeControlCountTV.setText(String.valueOf(landscapeColumnCount));
                                bundle.putString("Control_Count_Landscape", selectedItemText);
                                analytics.logEvent("ControlCountLandscapeSelected", bundle);
                            }
                        }

                        break;
                    default:
                        break;
                }
                // Persists the value for any dialogType. A type outside 1 to 6 writes nothing but
                // still commits.
                saveSettingValue(dialogType);
            }
        });
    }

    /**
     * Sends queryAutoLogoutLog, and any reply counts as success. The reply re-sends device info
     * when ServerDllVersion is above 1, clears PrefStore, logs the event and starts Login in a
     * new, cleared task. A request error only shows a retry message box, and PrefStore is left as
     * it was.
     */
    private void logout() {
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {

            @Override
            public void onError(boolean isError) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        MessageBox msgBox = new MessageBox(UISettingActivity.this);
                        msgBox.setType("MsgBoxTypeOK");
                        String message = getResources().getString(R.string.time_out_retry);
                        String title = getResources().getString(R.string.error);
                        msgBox.setMessage(message);
                        msgBox.setTitle(title);
                        msgBox.show(UISettingActivity.this);
                        msgBox.setCancelable(false);
                    }
                });
            }
        };
        MobileQuery.ResultCallback listener = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet data, String changedKey, String action) {
                PrefStore prefStore = new PrefStore(UISettingActivity.this);
                // The stored version must be a number, or parseInt throws. "0" is used when no
                // version is stored.
                if (Integer.parseInt(prefStore.getString("ServerDllVersion", "0")) > 1) {
                    DeviceRegistrar deviceRegistrar = new DeviceRegistrar(UISettingActivity.this);
                    deviceRegistrar.sendDeviceInfo();
                }

                // Cleared only after ServerDllVersion has been read above, because clearing first
                // would erase it.
                prefStore.clear();

                Bundle bundle = new Bundle();
                bundle.putString("User", String.valueOf(UserValues.empSeq));
                analytics.logEvent("LogOutEvent", bundle);
                Intent intent = new Intent(UISettingActivity.this, Login.class);
                // NEW_TASK together with CLEAR_TASK removes the existing activities, so Back from
                // Login can't return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        };
        new MobileQuery(this, listener, 20, errorListener).queryAutoLogoutLog();
    }

    /**
     * When IsUseCompanity is "1", an OK/Cancel box asks first and logout runs only on result 1.
     * Any other stored value logs out at once.
     */
    private void confirmLogout() {
        PrefStore prefStore = new PrefStore(this);
        String compToken = prefStore.getString("IsUseCompanity", "0");
        if (compToken.equals("1")) {
            MessageBox msgBox = new MessageBox(UISettingActivity.this);
            msgBox.setResultListener(new ResultListener() {
                @Override
                public void onResult(int res) {
                    if (res == 1) {
                        logout();
                    }
                }
            });
            msgBox.setType("MsgBoxOkCancel");
            msgBox.setMessage(getString(R.string.companity_logout_msg));
            msgBox.show(UISettingActivity.this);
        } else
            logout();
    }

    /**
     * Runs initKeyStore before createKey, then sends whatever key createKey returns to the server
     * with the flag true.
     */
    private void enableBio() {
        fingerprintAuthenticator.initKeyStore();
        String key = fingerprintAuthenticator.createKey();
        updateBioSetting(true, key);
    }

    /**
     * Finishes with result code 2 and starts the same intent again. The new instance reads every
     * value from preferences, which is why saveSettingValue commits before calling this.
     */
    private void restartActivity() {
        setResult(2);
        finish();
        startActivity(getIntent());
    }

    /**
     * Must run before setContentView, as onCreate does, so the chosen theme applies to the
     * inflated views and to theme_color. A stored 2, or any value that has no case, selects the
     * green theme.
     */
    private void applyColorTheme() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        int savedColorSet = prefs.getInt("colorSet", 2);

        switch (savedColorSet) {
            case 1:
                setTheme(R.style.OrangeTheme);
                break;
            case 3:
                setTheme(R.style.LightGreenTheme);
                break;
            case 4:
                setTheme(R.style.LightBlueTheme);
                break;
            case 5:
                setTheme(R.style.BlueTheme);
                break;
            case 6:
                setTheme(R.style.StrongOrangeTheme);
                break;
            default:
                setTheme(R.style.GreenTheme);
        }
    }

    /**
     * Writes the one key for type. commit is synchronous, so a restart that follows reads the new
     * value. Types 1 and 5 then restart through applyTextSize or restartActivity. onCreate calls
     * this with types 2 and 6, which don't restart.
     */
    protected void saveSettingValue(int type) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        switch (type) {
            case 1:
                editor.putString("textSize", selectedTextSize);
                break;
            case 2:
                editor.putInt("ColumnCountPortrait", portraitColumnCount);
                break;
            case 3:
                editor.putInt("columnCountPerPage", columnCountPerPage);
                break;
            case 4:
                editor.putInt("codeHelpItemCount", codeHelpItemCount);
                break;
            case 5:
                editor.putInt("colorSet", colorSetIndex);
                break;
            case 6:
                editor.putInt("ColumnCountLandscape", landscapeColumnCount);
                break;
            default:
                break;
        }
        editor.commit();

        if (type == 1) {
            applyTextSize();
        } else if (type == 5) {
            restartActivity();
        }
    }

    /**
     * requestCode is not checked. Result 1 takes the state from the patternSet extra. Result 2
     * stores IsPatternEnabled as "0" and sets the state to the opposite of the patternRemoved
     * extra. The toggle changes only when its state differs. For results 1 and 2, data must not be
     * null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            patternEnabled = data.getBooleanExtra("patternSet", false);
            FrameLayout patternToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_pattern_togglebutton);
            if (patternEnabled != patternToggle.isSelected())
                patternToggle.setSelected(patternEnabled);
        } else if (resultCode == 2) {
            prefStore.putString("IsPatternEnabled", "0");
            boolean willPatternRemoved = data.getBooleanExtra("patternRemoved", false);
            patternEnabled = !willPatternRemoved;
            FrameLayout patternToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_pattern_togglebutton);
            if (patternEnabled != patternToggle.isSelected())
                patternToggle.setSelected(patternEnabled);
        }

        // Runs for every result code, including ones that changed nothing, so lockpatternEnabled
        // always gets the current patternEnabled.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lockpatternEnabled", patternEnabled);

        editor.commit();
    }

    /**
     * While AboutFragment is shown in the uisetting container, Back removes it and shows again the
     * header and scroll view that onClick hid. Otherwise Back finishes with result 2 and sets
     * FirebaseEventSet; the early return means that flag is written only on this second path.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fm = getFragmentManager();
        AboutFragment aboutksystem_mobile = (AboutFragment) fm.findFragmentById(R.id.uisetting);

        if (aboutksystem_mobile != null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(aboutksystem_mobile);
            ft.commit();
            ((RelativeLayout) findViewById(R.id.settingheader)).setVisibility(RelativeLayout.VISIBLE);
            ((ScrollView) findViewById(R.id.settingContentscroll)).setVisibility(RelativeLayout.VISIBLE);
            return;

        } else {
            setResult(2, new Intent());
            finish();
        }
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FirebaseEventSet", true);
        editor.commit();
    }

    /**
     * Clicks less than 200 ms apart are dropped: taps at 1000 ms and 1150 ms run only the first.
     * Rows that open a list set dialogType and fall through to showOptionDialog. All other rows
     * act at once and return.
     */
    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 200) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();


        dialogType = 0;
        int buttonId = v.getId();
        Intent intent = null;
        android.app.FragmentTransaction fragmentTransaction;

        switch (buttonId) {
            // 설정 상단 타이틀의 닫기 버튼
            case R.id.setting_back:
                setResult(2, new Intent());
                finish();
                return;
            case R.id.uisetting_textsize: //글자 크기 설정
                dialogType = 1;
                break;
            case R.id.uisetting_codehelp_perPage: //코드 헬프 개수 변경
                dialogType = 4;
                break;
            case R.id.uisetting_columncount: // 데이터 열 개수 변경
                dialogType = 3;
                break;
            case R.id.uisetting_colorset: //테마 색상 변경
                dialogType = 5;
                break;
            case R.id.uisetting_logout:
                confirmLogout();
                return;
            case R.id.uisetting_aboutksystem_mobile:
                ((RelativeLayout) findViewById(R.id.settingheader)).setVisibility(RelativeLayout.GONE);
                ((ScrollView) findViewById(R.id.settingContentscroll)).setVisibility(RelativeLayout.GONE);

                fragmentTransaction = getFragmentManager().beginTransaction();

                // The fragment replaces the contents of R.id.uisetting, the same id that
                // onBackPressed searches.
                fragmentTransaction.replace(R.id.uisetting, new AboutFragment());
                fragmentTransaction.commit();
                return;
            case R.id.uisetting_patternlock: //패턴
                analytics.logEvent("PatternLockSelected", new Bundle());
                FrameLayout patternToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_pattern_togglebutton);
                // performClick runs the toggle listener set in onCreate. That listener exists only
                // when IsUsePattern is not "0", and in that case this row is hidden.
                patternToggle.performClick();
                return;
            case R.id.uisetting_controlcount_perRow_landscape:
                dialogType = 6;
                break;
            case R.id.uisetting_controlcount_perRow_portrait:
                dialogType = 2;
                break;
            case R.id.uisetting_passwordchange:
                intent = new Intent(this, PasswordChangeActivity.class);
                startActivity(intent);
                return;
            default:
                return;
        }
        showOptionDialog(dialogType);

    }

    /**
     * Every configuration change delivered here applies the stored text size again, and that
     * restarts the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyTextSize();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metric = getResources().getDisplayMetrics();
        analytics = FirebaseAnalytics.getInstance(this);
        // The field starts at 0, so density is taken from the display metrics on the first
        // onCreate.
        if (density == 0)
            density = metric.density;

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        prefStore = new PrefStore(this);

        // The theme is set before setContentView so that inflation uses it.
        applyColorTheme();
        setContentView(R.layout.ui_setting_layout);

        // A stored landscape count of 0 means landscape is off, so the screen is locked to
        // portrait.
        if (prefs.getInt("ColumnCountLandscape", 2) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        colorSetIndex = prefs.getInt("colorSet", 2);
        selectedTextSize = prefs.getString("textSize", getResources().getString(R.string.setting_defaultTxtsize_value));
        portraitColumnCount = prefs.getInt("ColumnCountPortrait", 2);
        landscapeColumnCount = prefs.getInt("ColumnCountLandscape", 2);
        columnCountPerPage = prefs.getInt("columnCountPerPage", 4);
        codeHelpItemCount = prefs.getInt("codeHelpItemCount", 30);
        String isUsePattern = prefStore.getString("IsPatternEnabled", "0");
        patternEnabled = isUsePattern.equals("1");

        Button back_btn = (Button) findViewById(R.id.setting_back);
        back_btn.setOnClickListener(this);

        ((TextView) findViewById(R.id.uisetting_textSize_value)).setText(selectedTextSize);

        TextView portraitControlCount = ((TextView) findViewById(R.id.uisetting_controlCount_value_portrait));
        // A stored portrait count larger than the screen allows is lowered and saved. 1440 px at
        // density 3.5 is 411 dp, and 411 / 114.5 = 3, so a stored 4 becomes 3.
        int minSbldu = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int maxPortraitColl = (int) (minSbldu / density / cellSize);
        if (portraitColumnCount > maxPortraitColl) {
            portraitColumnCount = maxPortraitColl;
            saveSettingValue(2);
        }
        portraitControlCount.setText(String.valueOf(portraitColumnCount));

        TextView landscapeControlCount = ((TextView) findViewById(R.id.uisetting_controlCount_value_landscape));
        int maxSbldu = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        // The same limit taken over the longer side. A count of 0, meaning landscape off, is never
        // above the limit, so it is kept.
        int maxLandscapeColl = (int) (maxSbldu / density / cellSize);
        if (landscapeColumnCount > maxLandscapeColl) {
            landscapeColumnCount = maxLandscapeColl;
            saveSettingValue(6);
        }
        // 0 shows the disable text instead of a number, matching the dismiss handler.
        String landscapeCountText = landscapeColumnCount == 0 ? getResources().getString(R.string.disable_landscape_text) : String.valueOf(landscapeColumnCount);
        landscapeControlCount.setText(landscapeCountText);
        ((TextView) findViewById(R.id.uisetting_columncount_value)).setText(String.valueOf(columnCountPerPage));
        ((TextView) findViewById(R.id.uisetting_codehelp_value)).setText(String.valueOf(codeHelpItemCount));

        // This variable is reused for several rows; here it holds the about row, not the text-size
        // row.
        RelativeLayout textsizeSetting = (RelativeLayout) findViewById(R.id.uisetting_aboutksystem_mobile);
        textsizeSetting.setOnClickListener(this);

        textsizeSetting = (RelativeLayout) findViewById(R.id.uisetting_textsize);
        textsizeSetting.setOnClickListener(this);
        // Below API 17 the text-size row is hidden, since buildOptionList needs densityDpi from
        // that level.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textsizeSetting.setVisibility(RelativeLayout.GONE);
        }

        RelativeLayout controlcountPerRowPortrait = (RelativeLayout) findViewById(R.id.uisetting_controlcount_perRow_portrait);
        controlcountPerRowPortrait.setOnClickListener(this);

        RelativeLayout controlcountPerRowLandscape = (RelativeLayout) findViewById(R.id.uisetting_controlcount_perRow_landscape);
        controlcountPerRowLandscape.setOnClickListener(this);

        RelativeLayout codehelpPerPage = (RelativeLayout) findViewById(R.id.uisetting_codehelp_perPage);
        codehelpPerPage.setOnClickListener(this);

        RelativeLayout columncount = (RelativeLayout) findViewById(R.id.uisetting_columncount);
        columncount.setOnClickListener(this);

        RelativeLayout colorset = (RelativeLayout) findViewById(R.id.uisetting_colorset);
        colorset.setOnClickListener(this);

        RelativeLayout logout = (RelativeLayout) findViewById(R.id.uisetting_logout);
        logout.setOnClickListener(this);

        // This local PrefStore hides the field of the same name for the rest of onCreate.
        PrefStore prefStore = new PrefStore(this);

        // IsUsePattern decides whether the pattern row is shown; IsPatternEnabled, read earlier,
        // decides the toggle state.
        String patternUsed = prefStore.getString("IsUsePattern", "0");
        RelativeLayout patternlock = (RelativeLayout) findViewById(R.id.uisetting_patternlock);

        if (patternUsed.equals("0")) {
            patternlock.setVisibility(RelativeLayout.GONE);
            findViewById(R.id.patternlock_divider).setVisibility(View.GONE);
        } else {
            patternlock.setVisibility(View.VISIBLE);
            FrameLayout patternToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_pattern_togglebutton);
            patternToggle.setSelected(patternEnabled);
            // Turning the pattern off waits for the server reply in disablePattern before the
            // toggle changes. Turning it on calls startPatternSetup. Both paths log the choice.
            patternToggle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (patternEnabled) {
                        disablePattern();
                        bundle.putString("PatternLockSelected", "Not_Using_Pattern");
                    } else {
                        startPatternSetup();
                        bundle.putString("PatternLockSelected", "Using_Pattern");
                    }
                    analytics.logEvent("PatternLockSelected", bundle);
                }
            });

        }
        fingerprintAuthenticator = new FingerprintAuthenticator(this, "YLW_KEY");

        boolean isFingerprintAvailable = fingerprintAuthenticator.isFingerprintAvailable();
        String serverDllVersion = prefStore.getString("ServerDllVersion", "0");
        // parseInt throws on a stored version that is not a number.
        int dllVersion = Integer.parseInt(serverDllVersion);
        String isBioUsed = prefStore.getString("IsBioEnabled", "0");
        bioEnabled = isBioUsed.equals("1");
        RelativeLayout biolock = (RelativeLayout) findViewById(R.id.uisetting_biolock);

        String isUseBio = prefStore.getString("IsUseBio", "0");
        // The biometric row is shown only when a fingerprint is available, ServerDllVersion is at
        // least 2 and IsUseBio is not "0".
        if (!isFingerprintAvailable || dllVersion < 2 || isUseBio.equals("0")) {
            biolock.setVisibility(RelativeLayout.GONE);
            findViewById(R.id.biolock_divider).setVisibility(RelativeLayout.GONE);

        } else {
            biolock.setVisibility(RelativeLayout.VISIBLE);
            final FrameLayout biolockToggle = (FrameLayout) findViewById(R.id.ui_setting_lock_bio_togglebutton);

            if (!isFingerprintAvailable) {//사용할 수 없을 때
                biolock.setOnClickListener(this);
                biolockToggle.setBackgroundResource(R.drawable.toggle_button_dis);
            } else {
                biolockToggle.setSelected(bioEnabled);
                // Each tap flips bioEnabled and the toggle at once, then sends the change to the
                // server through enableBio or disableBio.
                biolockToggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bioEnabled) {
                            bioEnabled = false;
                            disableBio();
                        } else {
                            bioEnabled = true;
                            enableBio();
                        }
                        biolockToggle.setSelected(bioEnabled);
                    }
                });
            }
        }


        // The current theme color circle is added to the right of the color-set row and is updated
        // by the color dialog's dismiss handler.
        colorCircle = new UISettingActivity.ColorCircleView(this);
        colorCircle.setCircleColor(AppUtils.resolveAttribute2(this, R.attr.theme_color));
        colorset.addView(colorCircle);
        int circleSize = (int) getResources().getDimension(R.dimen.uisetting_circlesize);
        // circleRadius is read only when a circle draws, so setting it after colorCircle was
        // created still takes effect.
        circleRadius = circleSize / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(circleSize, circleSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        colorCircle.setLayoutParams(params);

        RelativeLayout passwordChange = (RelativeLayout) findViewById(R.id.uisetting_passwordchange);
        passwordChange.setOnClickListener(this);
        View dividerline = findViewById(R.id.uisetting_passwordchange_bottomline);

        String isUsePwdChange = prefStore.getString("IsUsePwdChange", "0");
        String serverSddlVersion = prefStore.getString("ServerDllVersion", "0");
        // The password change row is shown only when ServerDllVersion is above 0 and
        // IsUsePwdChange is "1".
        if (Integer.parseInt(serverSddlVersion) > 0 && isUsePwdChange.equals("1")) {
            showViews(passwordChange, dividerline);
        } else {
            hideViews(passwordChange, dividerline);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The auto-logout timer starts while this screen is not in front. onResume cancels it.
        AutoLogout.startTimeout(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The timer is cancelled before the relock check, so it can't fire while the lock screen
        // or auto-login is starting.
        AutoLogout.cancelTimeout(this);

        // When AppConfig.relockRequired is set on return, the user is signed in again automatically if
        // isAutoLogin is "1"; otherwise the user is sent to the lock screen.
        if (AppConfig.relockRequired) {
            PrefStore prefStore = new PrefStore(this);
            String isAutoLogin = prefStore.getString("isAutoLogin", "0");
            if (isAutoLogin.equals("1")) {
                performAutoLogin(prefStore);
            } else {
                goToLockScreen();
            }
        }
    }

    /**
     * Draws a filled, anti-aliased circle centred in the view. The radius is the circleRadius
     * field of the activity, not derived from the view size, so a view smaller than twice that
     * radius clips the circle.
     */
    private class ColorCircleView extends View {
        Paint paint;

        public ColorCircleView(Context context) {
            super(context);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
        }

        public void setCircleColor(int color) {
            // invalidate makes the view redraw with the new color.
            paint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, paint);
        }
    }
}
