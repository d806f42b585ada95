/*
 * Runs a three-page swipeable lock screen whose centre page, index 1, is always the current
 * lockMode (password, pattern or fingerprint), with the other two inputs on the side pages.
 * onLoginCheckResult reads the server's security policy into the pattern, bio and version fields,
 * picks lockMode, then calls setupViewPager and updatePageLayout, so those fields must be final
 * before the pager exists. Each input ends in a login request through sendLogin or
 * continueWithPassword, which records loginType first. onLoginResult then opens MainActivity,
 * finishes a relock, or re-enables input. onCreate itself forwards straight to the Login activity.
 */
package kr.co.lanleto.companity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.DecodeFormat;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.login.LoginManager;
import app.login.MobileQuery;
import app.fingerprint.FingerprintAuthenticator;
import app.dataset.DataSetContainer.DataSet;
import app.dataset.DataSetContainer.DataTable;
import service.SoapClient;
import app.session.UserValues;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.controls.LoadingViewGif;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.beacon.BeaconDataStore;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.push.DeviceRegistrar;
import kr.co.lanleto.companity.r0.BlockingMessageBox;
import kr.co.lanleto.companity.share.ShareFileHelper;
import kr.co.lanleto.companity.utils.automaticlogout.AutoLogout;

/**
 * Serves as the callback target for the pager adapter (password and pattern input), LoginManager
 * (policy, check and login results), the fingerprint reader and MobileQuery, so every callback
 * reads and writes the same fields below instead of passing state along.
 */
public class LockScreenActivity extends Activity implements
        View.OnClickListener, LockScreenPagerAdapter.LockScreenCallback, LoginManager.LoginCallback, FingerprintAuthenticator.FingerprintListener, MobileQuery.ResultCallback {
    // 잠금화면의 배경 이미지.
    private static String passwordLockIcon = "icon_pw_lock.gif";
    private static String fingerprintLockIcon = "icon_fingerscan_lock.gif";
    private static String patternLockIcon = "icon_pattern_lock.gif";

    /**
     * loadingIcon replaces the lock icon while a login request is in flight; refreshLockIcon puts
     * the mode's icon back when the result arrives.
     */
    private static String loadingIcon = "loading.gif";
    private static String loadingSpinnerIcon = "icon_loading-1.gif";

    private LoadingViewGif loadingView;
    /**
     * The array order is relied on in two ways: entries 0 to 2 are compared against lockMode as
     * mode keys, and lockModes.length - 1 (2) is used in onClick as the last pager index, since
     * there is one page per mode.
     */
    private static final String lockModes[] = {"Password", "Pattern", "Bio"};

    private LockScreenPagerAdapter pagerAdapter;
    private LockScreenViewPager viewPager;
    private ImageView backgroundImage;

    private PrefStore prefs;
    private AlertDialog dialog;

    private FingerprintAuthenticator bioAuthenticator;

    /**
     * Set from the device's isFingerprintAvailable in onLoginCheckResult, not from the policy
     * table; it gates both the fingerprint page and the Bio lock mode.
     */
    private boolean hasBioPolicy;
    /**
     * Password mode until onLoginCheckResult finds the security policy table. updatePageLayout,
     * refreshLockIcon and setupViewPager dereference it.
     */
    private String lockMode = lockModes[0];
    /**
     * isPatternUsed mirrors IsUsePattern == "1" (pattern allowed); isPatternSet is true only when
     * it is allowed and Pattern == "Y" (a pattern is registered).
     */
    private boolean isPatternUsed;
    private boolean isPatternSet;
    /**
     * isBioUsed mirrors IsUseBio == "1"; isBioSetting mirrors Bio == "Y" and is forced false when
     * bio is not used, so Bio lock mode can never be chosen without both.
     */
    private boolean isBioUsed;
    private boolean isBioSetting;

    /**
     * Parsed from the ServerDllVersion preference in onLoginCheckResult and compared at several
     * thresholds: below 1 the pattern page is locked off in password mode, above 0 the
     * password-expiry warning runs, and from 2 up the fingerprint page and Bio mode become
     * possible.
     */
    private int serverDllVersion;
    private String loginId;
    /**
     * "1" password, "3" pattern, "5" fingerprint, "2" auto login with an empty password;
     * onLoginResult and the requestCode 3 branch of onActivityResult dispatch on it to decide
     * which input to reset.
     */
    private String loginType;

    /**
     * From the "relock" intent extra; a successful login then only finishes this activity instead
     * of starting MainActivity, and onCreate skips clearing the UsingLog preferences.
     */
    private boolean isRelock;

    TextView titleLabel;
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    ImageView leftArrow;
    ImageView rightArrow;
    TextView leftLabel;
    TextView rightLabel;

    /**
     * Taken from the launching intent and forwarded unchanged to Login or MainActivity; a non-null
     * paperKey selects the ISCOMPANITYMODE path in goToMain.
     */
    private String pgmSeq;
    private String paperKey;
    private String sharedPgmSeq;


    /**
     * 슬라이딩 페이지가 바뀌었을 경우 해당 페이지의 아이콘 및 텍스트를 변경.
     *
     * @param position - loginMode에 상응하는 해당 슬라이딩 페이지의 position값.
     */
    private void updatePageLayout(int position) {
        String icon = null;

        // Page order depends on the mode: in Password mode page 0 is pattern, 1 password and 2
        // fingerprint; in Pattern mode 0 is fingerprint, 1 pattern and 2 password; in Bio mode 0
        // is password, 1 fingerprint and 2 pattern.
        if (lockMode.equals(lockModes[0])) { // 로그인 모드가 비밀번호일 경우.
            // Page 0 is the first page, so the left arrow is hidden; the right arrow leads back to
            // password entry, and clearPassword discards anything typed before the user swiped
            // away.
            if (position == 0) {
                icon = patternLockIcon;

                leftLayout.setVisibility(View.GONE);
                rightLayout.setClickable(true);
                rightLayout.setVisibility(View.VISIBLE);
                rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_black);
                rightLabel.setText(getResources().getString(R.string.input_password));
                rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));
                titleLabel.setText(getResources().getString(R.string.register_pattern));

                viewPager.setIsRightToLeftSwipeEnabled(true);
                pagerAdapter.clearPassword();

            } else if (position == 1) { // 패스워드
                icon = passwordLockIcon;

                // With server version 0 the pattern page is unreachable: the left arrow is hidden
                // and left-to-right swipes are refused. With version 1 or more the arrow shows,
                // but swiping only works when isPatternUsed.
                if (serverDllVersion < 1) {
                    leftLayout.setVisibility(View.GONE);
                    viewPager.setIsLeftToRightSwipeEnabled(false);
                } else {
                    leftLayout.setVisibility(View.VISIBLE);
                    if (isPatternUsed) {
                        viewPager.setIsLeftToRightSwipeEnabled(true);
                    } else {
                        leftLayout.setClickable(false);
                        viewPager.setIsLeftToRightSwipeEnabled(false);
                    }
                }

                // The fingerprint page needs server version 2 or more plus an enrolled device;
                // even then swiping right only works when the policy's isBioUsed is true,
                // otherwise the arrow shows but is not clickable.
                if (serverDllVersion >= 2 && hasBioPolicy) {
                    rightLayout.setVisibility(View.VISIBLE);
                    if (isBioUsed) {
                        viewPager.setIsRightToLeftSwipeEnabled(true);
                    } else {
                        rightLayout.setClickable(false);
                        viewPager.setIsRightToLeftSwipeEnabled(false);
                    }
                } else {
                    rightLayout.setVisibility(View.GONE);
                    viewPager.setIsRightToLeftSwipeEnabled(false);
                }

                titleLabel.setText(getResources().getString(R.string.program_auto_lock));
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_gray);
                leftLabel.setText(getResources().getString(R.string.register_pattern));
                leftLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_notavailable));
                rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_gray);
                rightLabel.setText(getResources().getString(R.string.register_fingerprint));
                rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_notavailable));

            } else if (position == 2) {
                rightLayout.setVisibility(View.GONE);

                icon = fingerprintLockIcon;

                titleLabel.setText(getResources().getString(R.string.register_fingerprint));

                leftLayout.setVisibility(View.VISIBLE);
                leftLayout.setClickable(true);
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_black);
                leftLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));
                leftLabel.setText(getResources().getString(R.string.input_password));

                pagerAdapter.clearPassword();
            }

            // 로그인 모드가 패턴일 경우.
        } else if (lockMode.equals(lockModes[1])) {
            // In Pattern mode page 0 is the fingerprint page; its right arrow returns to pattern
            // input, and clearPattern drops any partly drawn pattern.
            if (position == 0) {
                icon = fingerprintLockIcon;

                leftLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
                viewPager.setIsRightToLeftSwipeEnabled(true);
                titleLabel.setText(getResources().getString(R.string.register_fingerprint));

                rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_black);
                rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));
                rightLabel.setText(getResources().getString(R.string.input_pattern));

                pagerAdapter.clearPattern();
            } else if (position == 1) {
                pagerAdapter.clearPassword();
                icon = patternLockIcon;

                // Same fingerprint gate as the password page: server version 2 or more and device
                // support, with swiping enabled only when isBioUsed.
                if (serverDllVersion >= 2 && hasBioPolicy) {
                    leftLayout.setVisibility(View.VISIBLE);
                    if (isBioUsed) {
                        leftLayout.setClickable(true);
                        viewPager.setIsLeftToRightSwipeEnabled(true);
                    } else {
                        leftLayout.setClickable(false);
                        viewPager.setIsLeftToRightSwipeEnabled(false);
                    }
                } else {
                    leftLayout.setVisibility(View.GONE);
                    viewPager.setIsLeftToRightSwipeEnabled(false);
                }

                // The password page on the right is always reachable from pattern mode, because
                // password entry needs no policy flag.
                viewPager.setIsRightToLeftSwipeEnabled(true);
                titleLabel.setText(getResources().getString(R.string.program_auto_lock));
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_gray);
                leftLabel.setText(getResources().getString(R.string.register_fingerprint));
                leftLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_notavailable));
                rightLayout.setVisibility(View.VISIBLE);
                rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_black);
                rightLabel.setText(getResources().getString(R.string.input_password));
                rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));

            } else if (position == 2) {
                // Page 2 here is the password page; the pattern drawn on page 1 is cleared so a
                // return starts blank.
                pagerAdapter.clearPattern();

                rightLayout.setVisibility(View.GONE);

                leftLayout.setVisibility(View.VISIBLE);
                leftLayout.setClickable(true);
                viewPager.setIsLeftToRightSwipeEnabled(true);
                icon = passwordLockIcon;
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_black);
                leftLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));
                leftLabel.setText(getResources().getString(R.string.input_pattern));

            }

        } else if (lockMode.equals(lockModes[2])) { // 로그인 모드가 생체인식일 경우.
            if (position == 0) {
                // Fingerprint listening stops whenever a side page is shown; the page-scroll
                // listener restarts it once the pager settles back on page 1.
                bioAuthenticator.cancelListening();
                viewPager.setIsRightToLeftSwipeEnabled(true);

                leftLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
                icon = passwordLockIcon;
                rightLayout.setClickable(true);
                rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_black);
                rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_available));
                rightLabel.setText(getResources().getString(R.string.input_fingerprint));
            } else if (position == 1) {
                icon = fingerprintLockIcon;
                pagerAdapter.clearPattern();
                pagerAdapter.clearPassword();
                titleLabel.setText(getResources().getString(R.string.program_auto_lock));
                rightLayout.setVisibility(View.VISIBLE);
                rightLayout.setClickable(true);
                viewPager.setIsRightToLeftSwipeEnabled(true);
                viewPager.setIsLeftToRightSwipeEnabled(true);

                // A registered pattern makes the right arrow an active "input pattern" link.
                // Without one, the page is still reachable for registration when the policy allows
                // patterns (isPatternUsed); otherwise clicking and swiping to it are both
                // disabled.
                if (isPatternSet) {
                    rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_black);
                    rightLabel.setText(getResources().getString(R.string.input_pattern));
                } else {
                    if (!isPatternUsed) {
                        rightLayout.setClickable(false);
                        viewPager.setIsRightToLeftSwipeEnabled(false);
                    }
                    rightArrow.setBackgroundResource(R.drawable.icon_arrow_right_gray);
                    rightLabel.setText(getResources().getString(R.string.register_pattern));
                    rightLabel.setTextColor(getResources().getColor(R.color.lockscreen_movebtn_notavailable));
                }

                leftLayout.setVisibility(View.VISIBLE);
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_black);
                leftLabel.setText(getResources().getString(R.string.input_password));
            } else if (position == 2) {

                bioAuthenticator.cancelListening();
                viewPager.setIsLeftToRightSwipeEnabled(true);

                rightLayout.setVisibility(View.GONE);

                icon = patternLockIcon;
                // The title distinguishes first-time registration from normal unlocking on the
                // pattern page.
                if (!isPatternSet) {
                    titleLabel.setText(getResources().getString(R.string.register_pattern));
                } else {
                    titleLabel.setText(getResources().getString(R.string.program_auto_lock));
                }
                leftArrow.setBackgroundResource(R.drawable.icon_arrow_left_black);
                leftLabel.setText(getResources().getString(R.string.input_fingerprint));

            }
        }

        // set background image.
        loadBackgroundImage(backgroundImage, icon);
    }

    /**
     * Posted by onError with a 700 ms delay; it moves to page 0, which is a different input in
     * each mode (pattern, fingerprint or password).
     */
    private Runnable returnToFirstPageTask = new Runnable() {
        @Override
        public void run() {
            viewPager.setCurrentItem(0);
        }
    };

    /**
     * Loads the named file from the app's assets as a decoded ARGB_8888 bitmap with full disk
     * caching, so filename must match an asset such as the icon names above.
     */
    private void loadBackgroundImage(ImageView imageView, String filename) {
        GlideRequestBuilder request = ImageLoader.with(this).asBitmap();
        request.format(DecodeFormat.PREFER_ARGB_8888);
        GlideRequestBuilder uriRequest = request.load(Uri.parse("file:///android_asset/" + filename));
        uriRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        uriRequest.into(imageView);
    }

    /**
     * 로그인 요청.
     */
    private void sendLogin(String loginMode, String passwd) {
        // loginType is stored before the request so the asynchronous onLoginResult and a later
        // password-change return know which input produced the attempt.
        LoginManager loginManager = new LoginManager(this, this);
        loginType = loginMode;
        loginManager.requestLogin(loginId, passwd, loginMode);
    }

    /**
     * Both arrow layouts are toggled together; they are turned off while a pattern is drawn or a
     * password is submitted, and turned back on by onPatternReset and the closing reset in
     * onLoginResult.
     */
    private void setNavigationClickable(boolean clickable) {
        leftLayout.setClickable(clickable);
        rightLayout.setClickable(clickable);
    }

    /**
     * In the shown code option is only ever false, so UserFBId and isLinkEmail are not added
     * there. IsLoggedIn is set to "1" before the start, NO_ANIMATION plus
     * overridePendingTransition(0, 0) suppress the transition, and finish removes the lock screen
     * from the back stack.
     */
    private void goToMain(boolean option, boolean isLinkEmail, String userFbId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (option) {
            intent.putExtra("UserFBId", userFbId);
            if (isLinkEmail) {
                intent.putExtra("isLinkEmail", isLinkEmail);
            }
        }

        if (paperKey != null) {
            intent.putExtra("ISCOMPANITYMODE", true);
            intent.putExtra("paperKey", paperKey);
        } else {
            intent.putExtra("pgmSeq", pgmSeq);
            intent.putExtra("sharedPgmSeq", sharedPgmSeq);
        }

        prefs.putString("IsLoggedIn", "1");
        startActivity(intent);
        overridePendingTransition(0, 0);

        finish();
    }


    @Override
    public void onClick(View view) {
        // 이전 페이지, 다음 페이지 클릭시 현재 슬라이드 필드의 페이지를 변경한다.
        if (view.getId() == R.id.leftmovebtn_layout) {
            // Page 0 has no previous page; otherwise the page change fires onPageSelected, which
            // relays out arrows and icon through updatePageLayout.
            if (viewPager.getCurrentItem() == 0) {
                return;
            }

            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else if (view.getId() == R.id.rightmovebtn_layout) {
            // The last index is lockModes.length - 1, that is 2, because the pager holds one page
            // per mode.
            if (viewPager.getCurrentItem() == lockModes.length - 1) {
                return;
            }

            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else if (view.getId() == R.id.lockscreen_logoutbtn_layout) {
            // Logout runs queryAutoLogoutLog; success and error both end the same way: clear
            // IsLoggedIn and isAutoLogin and open Login in a fresh task. The error path posts to
            // the main looper so the activity calls run on the UI thread whichever thread reports
            // the error.
            SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
                @Override
                public void onError(boolean httpErrorOrDataSetError) {
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            prefs.putString("IsLoggedIn", "0");
                            prefs.putString("isAutoLogin", "0");
                            Intent intent = new Intent(LockScreenActivity.this, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });

                }
            };
            MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                @Override
                public void deliverResult(DataSet dataSet, String changedKey, String action) {
                    PrefStore prefStore = new PrefStore(LockScreenActivity.this);
                    // Device info is re-sent before logout only on server version 2 or higher; a
                    // non-numeric stored version would make parseInt throw here.
                    if (Integer.parseInt(prefStore.getString("ServerDllVersion", "0")) > 1) {
                        DeviceRegistrar registar = new DeviceRegistrar(LockScreenActivity.this);
                        registar.sendDeviceInfo();
                    }
                    prefStore.putString("IsLoggedIn", "0");
                    prefStore.putString("isAutoLogin", "0");

                    Intent intent = new Intent(LockScreenActivity.this, Login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            };

            MobileQuery query = new MobileQuery(this, resultCallback, 0, errorListener);
            query.queryAutoLogoutLog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For requestCode 1, a cancel shows the returned "message" extra (empty when no data came
        // back) on the pattern page, while OK restarts this activity so the policy is read again.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                String message = "";
                if (data != null) {
                    message = data.getStringExtra("message");
                }
                this.pagerAdapter.showPatternMessage(message);
            } else if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, LockScreenActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, LockScreenActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == 3) { // When password change is request by user.
            // The password-change screen opened from onLoginResult returns here with any result;
            // the input matching loginType is reset, and for fingerprint ("5") the full key store,
            // key and authenticate sequence restarts listening.
            if (loginType.equals("1")) {
                this.pagerAdapter.clearPassword();
            } else if (loginType.equals("3")) {
                this.pagerAdapter.clearPattern();
            } else if (loginType.equals("5")) {
                bioAuthenticator.initKeyStore();
                bioAuthenticator.ensureKeyExists();
                bioAuthenticator.authenticate();
            }
        } else if (requestCode == 27) {
            // Code 27 is the Bluetooth enable prompt from onLoginCheckResult; a refusal is stored
            // as BluetoothOnRject so later checks do not ask again.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.bluetooth_permission_deny), Toast.LENGTH_SHORT).show();
                if (prefs == null) {
                    prefs = new PrefStore(this);
                }
                prefs.putBoolean("BluetoothOnRject", true);

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and clears the same relockRequired flag that a
        // successful login clears.
        AppConfig.relockRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_lockscreen);

        prefs = new PrefStore(this);

        // An empty login id is used when none is stored; it is sent as-is with every login
        // request.
        loginId = prefs.getString("login_id", "");

        Intent i = getIntent();
        pgmSeq = i.getStringExtra("pgmSeq");
        paperKey = i.getStringExtra("paperKey");

        // signedIn is cleared here and set true only after a successful login.
        AppConfig.signedIn = false;
        isRelock = getIntent().getBooleanExtra("relock", false);


        // On a fresh (non-relock) start the UsingLog preferences are cleared synchronously with
        // commit, unless UsingCrash was set true.
        if (!isRelock) {
            SharedPreferences sharedPreferences = getSharedPreferences("UsingLog", Context.MODE_PRIVATE);
            boolean usingCrash = sharedPreferences.getBoolean("UsingCrash", false);
            if (!usingCrash)
                sharedPreferences.edit().clear().commit();
        }

        loadingView = (LoadingViewGif) findViewById(R.id.lockscreen_loading);
        loadBackgroundImage((ImageView) findViewById(R.id.lockscreen_loading), loadingSpinnerIcon);

        // Defaults mean a missing ExecuteEssUserStatus counts as "1" and a missing IsLoggedIn as
        // "0". Either outcome of the check launches Login with ignorePattern plus the forwarded
        // pgmSeq and paperKey, then finishes this activity.
        boolean isUserExecuteEss = this.prefs.getString("ExecuteEssUserStatus", "1").equals("1");
        boolean isLoggedIn = this.prefs.getString("IsLoggedIn", "0").equals("1");
        if (isUserExecuteEss && !isLoggedIn) {
            Intent loginIntent = new Intent(this, Login.class);
            loginIntent.putExtra("ignorePattern", true);
            loginIntent.putExtra("pgmSeq", pgmSeq);
            loginIntent.putExtra("paperKey", paperKey);
            startActivity(loginIntent);
            finish();
        } else {
            Intent loginIntent = new Intent(this, Login.class);
            loginIntent.putExtra("ignorePattern", true);
            loginIntent.putExtra("pgmSeq", pgmSeq);
            loginIntent.putExtra("paperKey", paperKey);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Replaces the dialog field with a new AlertDialog on every call, so the show() that each
     * caller makes right after always acts on the newest instance.
     */
    private void createDialog(boolean bioMode) {
        dialog = new AlertDialog.Builder(this).create();
    }

    /**
     * Puts back the mode's own icon after showLoadingIcon; any lockMode other than Password or
     * Pattern falls through to the fingerprint icon.
     */
    private void refreshLockIcon() {
        String icon = null;

        if (lockMode.equals(lockModes[0])) {
            icon = passwordLockIcon;
        } else if (lockMode.equals(lockModes[1])) {
            icon = patternLockIcon;
        } else {
            icon = fingerprintLockIcon;
        }

        loadBackgroundImage(backgroundImage, icon);
    }

    /**
     * Pattern logins are sent as type "3" with the drawn pattern as the password. They are only
     * possible when the BaseValues file exists in app storage; otherwise Login is opened on top
     * without finishing this activity.
     */
    private void continueWithPassword(String password) {
        loginType = "3";

        if (getBaseContext().getFileStreamPath("BaseValues").exists()) {
            LoginManager loginManager = new LoginManager(this, this);
            loginManager.requestLogin(loginId, password, "3");
        } else {
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("pgmSeq", pgmSeq);
            intent.putExtra("paperKey", paperKey);
            intent.putExtra("ignorePattern", true);
            startActivity(intent);
        }
    }

    private void showLoadingIcon() {
        loadBackgroundImage(backgroundImage, loadingIcon);
    }

    /**
     * The adapter and pager receive lockMode and the availability flags once, here, so
     * onLoginCheckResult must finish computing them before calling this method.
     */
    private void setupViewPager() {
        this.viewPager = ((LockScreenViewPager) findViewById(R.id.lockscreen_viewpager));

        this.pagerAdapter = new LockScreenPagerAdapter(getApplicationContext(), this.viewPager);
        this.pagerAdapter.setCallback(this);
        this.pagerAdapter.setAuthType(lockMode);
        this.viewPager.setMainViewPagerMode(lockMode);

        if (!isPatternUsed) {
            this.pagerAdapter.setPatternAvailable(false);
        } else {
            this.pagerAdapter.setPatternAvailable(true);
        }

        // The fingerprint page is offered only when the device supports it and the policy enables
        // bio; either alone is not enough.
        if (hasBioPolicy && isBioUsed) {
            this.pagerAdapter.setBioAvailable(true);
        } else {
            this.pagerAdapter.setBioAvailable(false);
        }

        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // In bio mode, fingerprint listening is stopped on pages 0 and 2. So when the
                    // pager is idle and rests on page 1 again, the reader needs the full
                    // reset, initialize, start sequence.
                    if (lockMode.equals(lockModes[2]) && viewPager.getCurrentItem() == 1) {
                        bioAuthenticator.initKeyStore();
                        bioAuthenticator.ensureKeyExists();
                        bioAuthenticator.authenticate();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                updatePageLayout(index);

                if (lockMode.equals(lockModes[0])) {
                    if (index == 2) {
                        createDialog(true);
                        dialog.show();
                    }
                } else if (lockMode.equals(lockModes[1])) {
                    if (index == 0) {
                        createDialog(true);
                        dialog.show();
                    }
                }
            }
        });

    }

    @Override
    public void onPatternStart() {
        setNavigationClickable(false);
    }

    @Override
    public void deliverResult(DataSet dataSet, String changedKey, String action) {
        // Takes JumpData from the first row of the first table and writes it, in the platform
        // default charset, to a private file named by ShareFileHelper for sharedPgmSeq;
        // MODE_PRIVATE replaces any earlier contents.
        DataTable table = dataSet.tables.get(0);

        String jumpData = table.rows.get(0).getValueByName("JumpData");
        try {
            String key = ShareFileHelper.getFileName(new PrefStore(this), this.sharedPgmSeq);
            FileOutputStream fileOutputStream = openFileOutput(key, MODE_PRIVATE);
            fileOutputStream.write(jumpData.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e2) {
            Log.e("Login:shareSave", e2.getMessage());
            e2.printStackTrace();
        } catch (IOException e3) {
            Log.e("Login:shareSave", e3.getMessage());
        }
    }

    @Override
    public void onPolicyMessage(String message) {
    }

    @Override
    public void onLoginResult(final String result, DataSet dataSet, String userFbId, String nothing, String serverVersion) {
        // The icon is restored before the isFinishing check, so it is reset even when the result
        // is otherwise ignored.
        refreshLockIcon();

        if (isFinishing()) {
            return;
        }

        if (result.equals("success")) {
            AppConfig.relockRequired = false;
            AppConfig.signedIn = true;
            if (!isRelock) {
                DataTable tCACompanyTable = dataSet.tables.getTableByName("_SCAGetLogin1");
                // A PwdValidDay of "0" disables the warning. Example: PwdValidDay 90 with the
                // password changed 80 days ago leaves 10 days; with PwdInfoDay 14, 10 <= 14, so a
                // toast shows the text with "@@" replaced by 10. A negative remainder also
                // triggers it.
                if (serverDllVersion > 0 && !tCACompanyTable.rows.getRow(0).getValueByName("PwdValidDay").equals("0")) {
                    int validTerm = Integer.parseInt(tCACompanyTable.rows.getRow(0).getValueByName("PwdValidDay"));
                    String pwdChgDate = tCACompanyTable.rows.getRow(0).getValueByName("UserPwdChgDate");
                    int warringTerm = Integer.parseInt(tCACompanyTable.rows.getRow(0).getValueByName("PwdInfoDay"));
                    int remainingExpiredDate = validTerm - DataSetHelper.daysSince(pwdChgDate);
                    if (remainingExpiredDate <= warringTerm) {
                        Toast.makeText(this, getResources().getString(R.string.password_expired_warning).replace("@@", String.valueOf(remainingExpiredDate)), Toast.LENGTH_LONG).show();
                    }
                }

                // The defaults act as sentinels: "NULL" means no beacon update time is on record,
                // and the fixed 14-digit default means the beacon list was never fetched.
                String lastupdateTime = prefs.getString("_YLWBEACON_LastUpdateTime", "19000101000000");
                String updateTime = prefs.getString("_YLWBEACON_UpdateTime", "NULL");

                // Case one: no current update time but an earlier fetch exists, so the cached
                // beacon data is dropped. Case two: the update time is numerically newer, for
                // example 200 against 100, so the list is fetched. Both values must be all digits
                // for Long.parseLong.
                if (updateTime.equals("NULL") && !lastupdateTime.equals("19000101000000")) {
                    clearBeaconCache();
                } else {
                    if (!updateTime.equals("NULL") && Long.parseLong(updateTime) > Long.parseLong(lastupdateTime)) {
                        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
                            @Override
                            public void deliverResult(DataSet dataSet, String changedKey, String action) {
                                if (dataSet == null) {
                                    return;
                                }
                                // The fetched list is saved before the new update time is
                                // recorded, then all region monitoring is stopped and restarted
                                // for each UUID in the stored map, so regions removed on the
                                // server stop being monitored.
                                BeaconDataStore store = new BeaconDataStore(getApplicationContext());
                                store.save(dataSet);
                                prefs.putString("_YLWBEACON_LastUpdateTime", updateTime);
                                HashMap<String, Integer> regions = store.getRegions();
                                ((YlwApplication) getApplication()).stopMonitoringAllRegions();
                                if (regions != null) {
                                    for (String uuid : regions.keySet()) {
                                        ((YlwApplication) getApplication()).startMonitoringRegion(uuid, regions.get(uuid));
                                    }
                                }
                            }
                        };
                        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
                            @Override
                            public void onError(boolean httpErrorOrDataSetError) {
                                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LockScreenActivity.this, getResources().getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        };

                        MobileQuery query = new MobileQuery(this, callback, 0, errorListener);
                        query.queryBeaconList(String.valueOf(UserValues.companySeq));
                    }
                }
                // Before leaving for MainActivity the Firebase id is stored and the FCM token is
                // registered.
                prefs.putString("UserFBId", userFbId);

                DeviceRegistrar registar = new DeviceRegistrar(this);
                registar.sendFcmToken();
                goToMain(false, false, userFbId);

            } else {
                // On a relock, finishing simply reveals the activity beneath instead of starting
                // MainActivity again.
                AppConfig.signedIn = true;
                LockScreenActivity.this.finish();
            }
        } else if (result.equals("expired")) {
            // Submitting is reset before the blocking dialog appears; a return value of 1 is taken
            // as yes and opens PasswordChangeActivity with code 3.
            this.pagerAdapter.setSubmitting(false);

            BlockingMessageBox messageBox = new BlockingMessageBox(this);
            int ret = messageBox.showBlocking(getResources().getString(R.string.password_expired_message_title), getResources().getString(R.string.password_expired_message), "MsgBoxTypeYesNo");
            if (ret == 1) {
                startActivityForResult(new Intent(this, PasswordChangeActivity.class), 3);
            }
        } else if (!result.equals("changePassWord")) {
            // 로그인 실패한 경우
            if (result.equals("failure")) {
                if (dataSet != null && dataSet.tables.hasTable("_SCAMobileAppLoginValidation")) {
                    DataTable tSCAMobileAppLoginValidation = dataSet.tables.getTableByName("_SCAMobileAppLoginValidation");

                    String resultMessage = tSCAMobileAppLoginValidation.columns.hasColumn("ResultMessage") ?
                            dataSet.tables.getTableByName("_SCAMobileAppLoginValidation").rows.getRow(0).getValueByName("ResultMessage") :
                            "";
                    // ResultMessage "2" on a fingerprint login opens the dialog, while any
                    // validation failure on a pattern login shows the wrong-pattern state; a
                    // missing ResultMessage column is treated as an empty message.
                    if (loginType.equals("5") && resultMessage.equals("2")) {
                        createDialog(false);
                        dialog.show();
                    }
                    if (loginType.equals("3")) {
                        this.pagerAdapter.showWrongPattern();
                    }

                } else {
                    // Without a validation table this returns before the closing reset below, so
                    // only setSubmitting(false) runs on this path.
                    Toast.makeText(this, R.string.login_failure, Toast.LENGTH_SHORT).show();
                    this.pagerAdapter.setSubmitting(false);
                    return;
                }
            }
            if (!DataSetHelper.isSuccessDataSet(dataSet)) {
                BlockingMessageBox messageBox = new BlockingMessageBox(this);
                messageBox.showBlocking(DataSetHelper.getErrorMessage(dataSet), "", "MsgBoxTypeOK");
            }
        } else {
            // "changePassWord" means a temporary password: the user is offered the change screen,
            // and its return resets the input through requestCode 3.
            BlockingMessageBox messageBox = new BlockingMessageBox(this);
            int ret = messageBox.showBlocking(getResources().getString(R.string.password_temp_message_title), getResources().getString(R.string.password_temp_message), "MsgBoxTypeYesNo");
            if (ret == 1) {
                startActivityForResult(new Intent(this, PasswordChangeActivity.class), 3);
            }
        }

        (findViewById(R.id.lockscreen_loadinglayout)).setVisibility(View.GONE);
        this.pagerAdapter.setSubmitting(false);
        setNavigationClickable(true);
        this.viewPager.setPagingEnabled(true);
    }

    @Override
    public void onPolicyResult(boolean isSuccess, DataSet dataSet) {
        // The policy is applied only when a data set came back; a null result is ignored.
        if (dataSet != null) {
            LoginManager loginManager = new LoginManager(this, this);
            loginManager.applyPolicySettings(dataSet);
        }
    }

    @Override
    public void onLoginCheckResult(boolean isSuccess, DataSet dataSet, boolean needNotify, boolean needUpdate, boolean isMandatoryUpdate, long timeoutMillis, int policyIndex) {
        DataSetHelper.logDataSet(dataSet);

        // Bluetooth is requested only when beacon data exists and the user has not refused before;
        // a null adapter means the device has no Bluetooth. This runs ahead of the isFinishing
        // check.
        if (!prefs.getString("_YLWBEACON_UpdateTime", "NULL").equals("NULL")) {
            if (!prefs.getBoolean("BluetoothOnRject", false)) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 27);
                }
            }
        }

        if (isFinishing()) {
            return;
        }

        // A failed check shows the data set's error, or "Service ERR" when the data set itself
        // reports success, and hides the pager so no input can be made.
        if (!isSuccess) {
            if (!DataSetHelper.isSuccessDataSet(dataSet)) {
                if (!isFinishing()) {
                    BlockingMessageBox messageBox = new BlockingMessageBox(this);
                    messageBox.showBlocking(DataSetHelper.getErrorMessage(dataSet), "", "MsgBoxTypeOK");

                }
            } else {
                Toast.makeText(this, "Service ERR", Toast.LENGTH_SHORT).show();
            }
            if (this.viewPager != null) {
                this.viewPager.setVisibility(View.GONE);
            }
        } else {
            // Table index 1 supplies UserSeq, with 0 used when the value does not parse;
            // companySeq comes from the stored login_companyseq, defaulting to 0.
            DataTable tCACompanyTable = dataSet.tables.get(1);
            UserValues.userSeq = DataSetHelper.parseIntOrDefault(tCACompanyTable.rows.getRow(0).getValueByName("UserSeq"), 0);
            String seq = prefs.getString("login_companyseq", "0");
            UserValues.companySeq = Integer.parseInt(seq);

            if (needUpdate) {
                // A mandatory update blocks with a message, opens this package's store page and
                // returns before the pager is built; an optional update only shows a toast and
                // continues.
                if (isMandatoryUpdate) {
                    BlockingMessageBox messageBox = new BlockingMessageBox(this);
                    messageBox.showBlocking(getResources().getString(R.string.getlatestVersion), "", "MsgBoxTypeOK");

                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(marketIntent);
                    return;
                } else {
                    Toast.makeText(LockScreenActivity.this, "old version", Toast.LENGTH_SHORT).show();
                }
            }

            // A timeout of 0 leaves the existing AutoLogout timeout in place.
            if (timeoutMillis != 0L)
                AutoLogout.timeoutMillis = timeoutMillis;

            AppConfig.pgmSettingBlocked = this.prefs.getString("IsUserPgmSettingBlock", "").equals("1");

            // UserLoginType "4" skips the lock screen: the session is marked logged out and Login
            // is opened with the forwarded extras.
            if (dataSet.tables.getTableByName("_TCACompany1").rows.getRow(0).getValueByName("UserLoginType").equals("4")) {
                if (prefs == null) prefs = new PrefStore(this);
                prefs.putString("IsLoggedIn", "0");
                Intent i = new Intent(this, Login.class);
                i.putExtra("ignorePattern", true);
                i.putExtra("pgmSeq", pgmSeq);
                i.putExtra("paperKey", paperKey);
                startActivity(i);
                finish();

            } else {
                bioAuthenticator = new FingerprintAuthenticator(this, "YLW_KEY");
                bioAuthenticator.setListener(this);
                // As in the settings' biometric row, fingerprint needs a device with one enrolled.
                hasBioPolicy = bioAuthenticator.isFingerprintAvailable();
                // LastLoginType and IsUseAutoLogin come from row policyIndex, while all pattern
                // and bio flags below come from row 0. Without this table lockMode stays Password
                // and every flag stays false.
                if (dataSet.tables.hasTable("_TCAMobileSecurityPolicy")) {
                    DataTable tCASecurityTable = dataSet.tables.getTableByName("_TCAMobileSecurityPolicy");
                    loginType = tCASecurityTable.rows.getRow(policyIndex).getValueByName("LastLoginType");
                    boolean useAutoLogin = tCASecurityTable.rows.getRow(policyIndex).getValueByName("IsUseAutoLogin").equals("1");

                    // A last login of type "2" with auto login enabled logs in at once with an
                    // empty password, and the loading overlay stays up until onLoginResult hides
                    // it.
                    if (loginType.equals("2") && useAutoLogin) {
                        sendLogin("2", "");
                        ((RelativeLayout) findViewById(R.id.lockscreen_loadinglayout)).setVisibility(View.VISIBLE);
                    }

                    boolean orgPatternSetting = tCASecurityTable.rows.getRow(0).getValueByName("Pattern").equals("Y") ? true : false;
                    isPatternUsed = tCASecurityTable.rows.getRow(0).getValueByName("IsUsePattern").equals("1") ? true : false;

                    if (isPatternUsed) {
                        prefs.putString("IsUsePattern", "1");

                        if (orgPatternSetting) {
                            prefs.putString("IsPatternEnabled", "1");
                            isPatternSet = true;
                        } else {
                            prefs.putString("IsPatternEnabled", "0");
                            isPatternSet = false;
                        }

                    } else {
                        prefs.putString("IsUsePattern", "0");
                        prefs.putString("IsPatternEnabled", "0");
                        isPatternSet = false;
                    }

                    // Both bio columns are optional; when a column is missing its field keeps its
                    // current value, which is false on a fresh activity.
                    if (tCASecurityTable.columns.hasColumn("IsUseBio")) {
                        isBioUsed = tCASecurityTable.rows.getRow(0).getValueByName("IsUseBio").equals("1");
                    }

                    if (tCASecurityTable.columns.hasColumn("Bio")) {
                        isBioSetting = tCASecurityTable.rows.getRow(0).getValueByName("Bio").equals("Y");
                    }

                    if (isBioUsed) {
                        prefs.putString("IsUseBio", "1");

                        if (isBioSetting) {
                            prefs.putString("IsBioEnabled", "1");
                        } else {
                            prefs.putString("IsBioEnabled", "0");
                        }

                    } else {
                        prefs.putString("IsBioEnabled", "0");
                        prefs.putString("IsUseBio", "0");
                        isBioSetting = false;
                    }

                    Log.i("skTest", "serverDllVersion"+serverDllVersion);
                    this.serverDllVersion = Integer.parseInt(prefs.getString("ServerDllVersion", "0"));
                    // Example: server version 2 with an enrolled fingerprint and Bio "Y" selects
                    // Bio; version 1 ignores bio, so Pattern "Y" with IsUsePattern "1" selects
                    // Pattern; otherwise Password is used.
                    if (this.serverDllVersion > 1) {
                        if (hasBioPolicy && isBioSetting) {
                            lockMode = lockModes[2];
                        } else if (isPatternSet) {
                            lockMode = lockModes[1];
                        } else {
                            lockMode = lockModes[0];
                        }
                    } else {
                        if (isPatternSet) {
                            lockMode = lockModes[1];
                        } else {
                            lockMode = lockModes[0];
                        }
                    }
                }

                Log.i("skTest", "mainViewPagerMode"+lockMode);
                // setting view pager and adapter.
                if (!"2".equals(loginType)) { //자동로그인일 경우 로딩 레이아웃 지우지 않음
                    ((RelativeLayout) findViewById(R.id.lockscreen_loadinglayout)).setVisibility(View.GONE);
                }
                setupViewPager();

                viewPager.setPagingEnabled(true);
                // Page 1 always holds the current lockMode's input; updatePageLayout(1) sets its
                // arrows, labels, swipe rules and icon.
                viewPager.setCurrentItem(1);
                updatePageLayout(1); //뷰페이저 초기값은 1


                // In Bio mode the reader starts immediately with the same init, key and
                // authenticate sequence that the scroll listener uses when returning to page 1.
                if (lockMode.equals(lockModes[2])) {
                    bioAuthenticator.initKeyStore();
                    bioAuthenticator.ensureKeyExists();
                    bioAuthenticator.authenticate();
                }

                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPasswordChanged(boolean isSuccess, String errorMessage) {
    }

    @Override
    public void onSuccess() {
        // A fingerprint match sends the value from getPublicKey2 as the password with login type
        // "5".
        showLoadingIcon();
        String pw = this.bioAuthenticator.getPublicKey2();
        sendLogin("5", pw);
    }

    @Override
    public void onPatternVerify(String pattern) {
        // The drawn pattern string is sent as the password through the BaseValues-gated pattern
        // login.
        showLoadingIcon();
        continueWithPassword(pattern);
    }

    @Override
    public void onPatternReset() {
        setNavigationClickable(true);
    }

    @Override
    public void onHelp(String message) {
    }

    @Override
    public void onUnavailable() {
        createDialog(false);
        this.dialog.show();
    }

    @Override
    public void onPatternUse(String pattern) {
        Toast.makeText(getApplicationContext(), pattern, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the beacon store, stops monitoring, removes the three beacon time keys and each key
     * listed in _YLWBEACON_TimeKeyList. For example, "a~,b" removes "a" and "b", and an empty list
     * splits to one empty item, which is skipped. The prefs field is replaced by a new PrefStore.
     */
    public void clearBeaconCache() {
        BeaconDataStore beaconStore = new BeaconDataStore(this);
        beaconStore.clear();
        ((YlwApplication) getApplication()).stopMonitoringAllRegions();

        prefs = new PrefStore(this);

        prefs.remove("_YLWBEACON_LastEvent");
        prefs.remove("_YLWBEACON_UpdateTime");
        prefs.remove("_YLWBEACON_LastUpdateTime");

        String key = prefs.getString("_YLWBEACON_TimeKeyList", "");
        for (String item : key.split("~,")) {
            if (!item.equals("") && !item.isEmpty()) {
                prefs.remove(item);
            }
        }
    }

    @Override
    public void onPasswordSubmit(String password) {
        // A non-empty password locks arrows and paging until onLoginResult's closing reset; an
        // empty one shows a prompt toast and clears the adapter's submitting state instead.
        if (!password.isEmpty()) {
            setNavigationClickable(false);
            viewPager.setPagingEnabled(false);
            showLoadingIcon();
            sendLogin("1", password);
        } else {
            Toast.makeText(getApplicationContext(), "비밀번호를 입력해주세요.", Toast.LENGTH_LONG).show();
            pagerAdapter.setSubmitting(false);
        }
    }

    @Override
    public void onError(String message) {
        // After the toast, the pager returns to page 0 after 700 ms; the no-argument Handler binds
        // to the calling thread's looper, so this must be called on a looper thread such as the UI
        // thread.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        Handler handler = new Handler();
        handler.postDelayed(returnToFirstPageTask, 700);

    }
}
