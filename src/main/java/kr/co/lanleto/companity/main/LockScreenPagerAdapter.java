/*
 * Builds the three pages of a lock-screen pager: password entry, a pattern grid and a biometric
 * page. The constructor reads the login id, user name and whether a pattern is registered from
 * PrefStore. Before the pager asks for pages, the host must call setAuthType, setCallback,
 * setPatternAvailable and setBioAvailable, because instantiateItem reads them to choose and
 * inflate each page. With no pattern registered, the pattern page runs a draw, redraw and "use"
 * registration flow that ends in onPatternUse; with one registered, it sends the drawing to
 * onPatternVerify. Password submissions go to onPasswordSubmit, and a submitting flag blocks
 * repeats until the host clears it with clearPassword or setSubmitting(false).
 */
package kr.co.lanleto.companity.main;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import app.dataset2.PrefStore;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.controls.PatternLockView;

public class LockScreenPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Compared with authType to pick the page order; its length also fixes getCount at 3.
     */
    private static final String[] TAB_TITLES = new String[]{"Password", "Pattern", "Bio"};
    private LockScreenCallback callback;
    private Context context;
    private LayoutInflater inflater;
    private boolean patternEnabled;
    private boolean bioEnabled;

    private PrefStore prefs;
    private String userName;
    private String loginId;
    private boolean patternRegistered;
    private EditText passwordEdit;
    private TextView topMessage;
    private TextView bottomMessage;
    private PatternLockView patternView;
    /**
     * True once a first valid drawing is saved during registration, so the next drawing is checked
     * against savedPattern instead of being saved.
     */
    private boolean patternConfirming = false;
    /**
     * First registration drawing; later compared with the redraw and handed to onPatternUse.
     */
    private String savedPattern;
    /**
     * Built with the no-argument constructor, so it runs resetPatternTask on the looper of the
     * thread that created the adapter.
     */
    private Handler uiHandler = new Handler();
    private String authType;
    /**
     * Blocks a second password submission; set on submit and cleared only by clearPassword or
     * setSubmitting(false).
     */
    private boolean submitting;
    /**
     * Set when a drawing starts and cleared only by clearPattern; while true, onTouchReleased
     * leaves paging off.
     */
    private boolean patternInProgress;
    private RelativeLayout patternLayout;
    /**
     * Drawings whose pattern string is shorter than this are rejected in both registration and
     * verification.
     */
    private int minPatternLength = 4;
    /**
     * Runs 1000 ms after an error. It tells the host, turns paging back on, and restores the
     * registration prompt ("redraw" while confirming, otherwise the first prompt) or clears the
     * message when a pattern is registered.
     */
    private Runnable resetPatternTask = new Runnable() {
        @Override
        public void run() {
            LockScreenPagerAdapter.this.callback.onPatternReset();
            LockScreenPagerAdapter.this.pager.setPagingEnabled(true);
            if (!LockScreenPagerAdapter.this.patternRegistered) {
                TextView textView;
                Resources resources;
                int i;
                if (LockScreenPagerAdapter.this.patternConfirming) {
                    textView = LockScreenPagerAdapter.this.bottomMessage;
                    resources = LockScreenPagerAdapter.this.context.getResources();
                    i = R.string.redraw_pattern;
                } else {
                    textView = LockScreenPagerAdapter.this.bottomMessage;
                    resources = LockScreenPagerAdapter.this.context.getResources();
                    i = R.string.register_pattern_ment2;
                }
                textView.setText(resources.getString(i));
                LockScreenPagerAdapter.this.bottomMessage.setTextColor(LockScreenPagerAdapter.this.context.getResources().getColor(R.color.lockscreen_movebtn_notavailable));
                return;
            }
            LockScreenPagerAdapter.this.bottomMessage.setText("");
        }
    };
    /**
     * Receives grid events and drives the registration or verification flow, depending on
     * patternRegistered and patternConfirming.
     */
    private PatternLockView.PatternListener patternListener = new PatternLockView.PatternListener() {
        @Override
        public void onPatternStarted() {
            LockScreenPagerAdapter.this.patternInProgress = true;
            // Paging is turned off so a drag across the grid is not taken as a page swipe.
            LockScreenPagerAdapter.this.pager.setPagingEnabled(false);
            LockScreenPagerAdapter.this.callback.onPatternStart();
            LockScreenPagerAdapter.this.bottomMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.releasefinger_text));
        }

        @Override
        public void onTouchReleased() {
            // Paging comes back only if the touch never became a pattern; otherwise it waits for
            // onPatternEntered or resetPatternTask.
            if (!LockScreenPagerAdapter.this.patternInProgress) {
                LockScreenPagerAdapter.this.pager.setPagingEnabled(true);
            }
        }

        @Override
        public void onTouchStarted() {
            LockScreenPagerAdapter.this.pager.setPagingEnabled(false);
        }

        @Override
        public void onPatternEntered(String pattern) {
            // Three cases: first drawing during registration, confirming drawing during
            // registration, and verification of a registered pattern.
            if (!LockScreenPagerAdapter.this.patternRegistered) {
                if (!LockScreenPagerAdapter.this.patternConfirming) {
                    // The use button stays unclickable until a matching redraw enables it.
                    LockScreenPagerAdapter.this.useText.setClickable(false);
                    // A first drawing of at least minPatternLength is saved and confirm mode
                    // starts; a shorter one shows the hint and marks the grid as an error. Both
                    // paths return early, so no delayed reset is scheduled.
                    if (pattern.length() >= LockScreenPagerAdapter.this.minPatternLength) {
                        LockScreenPagerAdapter.this.retryText.setVisibility(View.VISIBLE);
                        LockScreenPagerAdapter.this.useText.setVisibility(View.VISIBLE);
                        LockScreenPagerAdapter.this.savedPattern = pattern;
                        LockScreenPagerAdapter.this.patternConfirming = true;
                        LockScreenPagerAdapter.this.bottomMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.redraw_pattern));
                    } else {
                        LockScreenPagerAdapter.this.bottomMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.connection_hint));
                        LockScreenPagerAdapter.this.patternView.setError();
                    }
                    LockScreenPagerAdapter.this.pager.setPagingEnabled(true);
                    return;
                } else if (LockScreenPagerAdapter.this.savedPattern.equalsIgnoreCase(pattern)) {
                    LockScreenPagerAdapter.this.useText.setBackgroundColor(LockScreenPagerAdapter.this.context.getResources().getColor(R.color.patterndraw_enable));
                    LockScreenPagerAdapter.this.topMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.newunlock_pattern));
                    LockScreenPagerAdapter.this.bottomMessage.setVisibility(View.GONE);
                    LockScreenPagerAdapter.this.useText.setClickable(true);
                    LockScreenPagerAdapter.this.patternView.disableInput();
                    return;
                } else {
                    // A mismatch falls through to the shared error tail below and stays in confirm
                    // mode.
                    LockScreenPagerAdapter.this.bottomMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.tryagain_text));
                }
            } else if (pattern.length() >= LockScreenPagerAdapter.this.minPatternLength) {
                String wait = LockScreenPagerAdapter.this.context.getResources().getString(R.string.patternlock_wait);
                LockScreenPagerAdapter.this.patternView.disableInput();
                LockScreenPagerAdapter.this.pager.setPagingEnabled(false);
                LockScreenPagerAdapter.this.bottomMessage.setText(wait);
                LockScreenPagerAdapter.this.bottomMessage.setTextColor(LockScreenPagerAdapter.this.context.getResources().getColor(R.color.lockscreen_movebtn_notavailable));
                LockScreenPagerAdapter.this.callback.onPatternVerify(pattern);
                return;
            } else {
                LockScreenPagerAdapter.this.bottomMessage.setText(LockScreenPagerAdapter.this.context.getResources().getString(R.string.tryagain_text));
            }
            // Shared error tail. Removing the pending task first means repeated errors leave a
            // single reset, 1000 ms after the latest one.
            LockScreenPagerAdapter.this.bottomMessage.setTextColor(LockScreenPagerAdapter.this.context.getResources().getColor(R.color.lockscreen_error_color));
            LockScreenPagerAdapter.this.patternView.setError();
            LockScreenPagerAdapter.this.uiHandler.removeCallbacks(LockScreenPagerAdapter.this.resetPatternTask);
            LockScreenPagerAdapter.this.uiHandler.postDelayed(LockScreenPagerAdapter.this.resetPatternTask, 1000);
        }
    };
    private LockScreenViewPager pager;
    private TextView retryText;
    private TextView useText;

    /**
     * Implemented by the host. It receives passwords and patterns and learns when a pattern
     * drawing starts and when the grid is reset.
     */
    public interface LockScreenCallback {
        void onPasswordSubmit(String password);

        void onPatternReset();

        void onPatternStart();

        void onPatternUse(String pattern);

        void onPatternVerify(String pattern);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == obj;
    }

    /**
     * Preferences are read once here. patternRegistered is true only when the stored flag equals
     * "1"; the default "0" gives registration mode.
     */
    public LockScreenPagerAdapter(Context context2, LockScreenViewPager lockScreenViewPager) {
        this.inflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context2;
        this.pager = lockScreenViewPager;
        this.prefs = new PrefStore(context2);
        this.loginId = this.prefs.getString("login_id", "");
        this.userName = this.prefs.getString("UserName", "");
        this.patternRegistered = this.prefs.getString("IsPatternEnabled", "0").equals("1");
    }

    // Page order depends on the configured auth type
    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // authType must already be set, since equals is called on it. Order for "Password":
        // pattern, password, bio. For "Pattern": bio, pattern, password. For "Bio": password, bio,
        // pattern. A disabled slot, or any other authType, adds nothing and returns null.
        // Inflating the pattern page again rebinds the shared message and grid fields to the new
        // views.
        View view = null;
        if (this.authType.equals(TAB_TITLES[0])) {
            if (position == 0) {
                if (this.patternEnabled) {
                    view = this.inflater.inflate(R.layout.lockscreen_pattern_layout, null);
                    setupPatternView(view);
                    addPatternView();
                }
            } else if (position == 1) {
                view = this.inflater.inflate(R.layout.lockscreen_password_layout, null);
                setupPasswordView(view);
            } else if (position == 2 && this.bioEnabled) {
                view = this.inflater.inflate(R.layout.lockscreen_bio_layout, null);
                setupBioView(view);
            }
        } else if (this.authType.equals(TAB_TITLES[1])) {
            if (position == 0) {
                if (this.bioEnabled) {
                    view = this.inflater.inflate(R.layout.lockscreen_bio_layout, null);
                    setupBioView(view);
                }
            } else if (position == 1) {
                view = this.inflater.inflate(R.layout.lockscreen_pattern_layout, null);
                setupPatternView(view);
                addPatternView();
            } else if (position == 2) {
                view = this.inflater.inflate(R.layout.lockscreen_password_layout, null);
                setupPasswordView(view);
            }
        } else if (this.authType.equals(TAB_TITLES[2])) {
            if (position == 0) {
                view = this.inflater.inflate(R.layout.lockscreen_password_layout, null);
                setupPasswordView(view);
            } else if (position == 1) {
                view = this.inflater.inflate(R.layout.lockscreen_bio_layout, null);
                setupBioView(view);
            } else if (position == 2 && this.patternEnabled) {
                view = this.inflater.inflate(R.layout.lockscreen_pattern_layout, null);
                setupPatternView(view);
                addPatternView();
            }
        }
        if (view != null) {
            ((LockScreenViewPager) viewGroup).addView(view, 0);
        }
        return view;
    }

    @Override
    public int getItemPosition(Object obj) {
        // The PagerAdapter default returns POSITION_UNCHANGED, so notifyDataSetChanged does not
        // rebuild existing pages.
        return super.getItemPosition(obj);
    }

    /**
     * Only detaches the view; fields such as patternView and passwordEdit still point at it.
     */
    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        ((LockScreenViewPager) viewGroup).removeView((View) obj);
    }

    @Override
    public int getCount() {
        // Always 3, even when pattern or bio pages are disabled and their slots are empty.
        return TAB_TITLES.length;
    }

    /**
     * Must be one of the TAB_TITLES strings for any page to be built.
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setCallback(LockScreenCallback lockScreenCallback) {
        this.callback = lockScreenCallback;
    }

    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
    }

    /**
     * Called by the host after a failed verification. It shows the retry text, marks the error and
     * schedules the same 1000 ms reset as the internal error path; it needs the pattern page to
     * have been inflated.
     */
    public void showWrongPattern() {
        this.bottomMessage.setText(this.context.getResources().getString(R.string.tryagain_text));
        this.patternView.setError();
        this.uiHandler.removeCallbacks(this.resetPatternTask);
        this.uiHandler.postDelayed(this.resetPatternTask, 1000);
    }

    /**
     * Resets the grid and leaves confirm mode, so the next registration drawing is treated as a
     * first drawing again.
     */
    public void showPatternMessage(String message) {
        this.patternView.reset();
        this.patternConfirming = false;
        this.bottomMessage.setText(message);
        this.useText.setEnabled(true);
        this.retryText.setEnabled(true);
    }

    public void setBioAvailable(boolean bioEnabled) {
        this.bioEnabled = bioEnabled;
    }

    public void clearPattern() {
        PatternLockView patternLockView = this.patternView;
        // Null-checked because the pattern page may never have been inflated.
        if (patternLockView != null) {
            patternLockView.reset();
        }
        // Clearing this lets the next touch release turn paging back on.
        this.patternInProgress = false;
    }

    public void setPatternAvailable(boolean patternEnabled) {
        this.patternEnabled = patternEnabled;
    }

    /**
     * Also clears submitting, so the next Enter or button press is accepted again.
     */
    public void clearPassword() {
        this.submitting = false;
        if (this.passwordEdit != null) {
            this.passwordEdit.setText("");
            ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.passwordEdit.getWindowToken(), 0);
        }
    }

    /**
     * With authType "Bio", shows "name(id)" and the touch description; with any other type, hides
     * the company name and shows the fingerprint registration text.
     */
    private void setupBioView(View view) {
        TextView textView = (TextView) view.findViewById(R.id.lockscreen_bio_message1_txt);
        TextView textView2 = (TextView) view.findViewById(R.id.lockscreen_touchid_descriptiontv);
        TextView textView3 = (TextView) view.findViewById(R.id.bio_companyname_tv);
        if (this.prefs.getString("login_companyname", "") != null) {
            textView3.setText(this.prefs.getString("login_companyname", ""));
        }
        if (!this.authType.equals(TAB_TITLES[2])) {
            textView3.setVisibility(View.INVISIBLE);
            textView.setText(this.context.getResources().getString(R.string.register_fingerprint_ment));
            textView2.setText(this.context.getResources().getString(R.string.register_fingerprint_ment2));
            return;
        }
        if (this.userName != null) {
            textView.setText(this.userName + "(" + this.loginId + ")");
        }
        textView2.setText(this.context.getResources().getString(R.string.touchid_description));
    }

    /**
     * Stores passwordEdit for onClick and clearPassword. The label reads as userName, then loginId
     * in parentheses, for example "Kim(kim01)".
     */
    private void setupPasswordView(View view) {
        this.passwordEdit = (EditText) view.findViewById(R.id.lockscreen_pw_edittxt);
        Button button = (Button) view.findViewById(R.id.lockscreen_pw_auth_unlock_btn);
        TextView textView = (TextView) view.findViewById(R.id.lockscreen_pw_message1_txt);
        TextView textView2 = (TextView) view.findViewById(R.id.pw_companyname_tv);
        if (this.prefs.getString("login_companyname", "") != null) {
            textView2.setText(this.prefs.getString("login_companyname", ""));
        }
        textView.setText(this.userName + "(" + this.loginId + ")");
        button.setOnClickListener(this);
        // Enter key down submits with all spaces removed. Every Enter-down
        // is consumed, even when the text is null.
        this.passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only Enter key-down is handled; every other key event is passed on unconsumed.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (!LockScreenPagerAdapter.this.submitting && LockScreenPagerAdapter.this.passwordEdit.getText() != null) {
                    LockScreenPagerAdapter.this.submitting = true;
                    // Every space is removed before sending, so "ab c d" is submitted as "abcd".
                    LockScreenPagerAdapter.this.callback.onPasswordSubmit(LockScreenPagerAdapter.this.passwordEdit.getText().toString().replace(" ", ""));
                }
                return true;
            }
        });
    }

    /**
     * Binds the fields the listener and onClick use. A registered user sees "name(id)" and an
     * empty hint; otherwise the company name is hidden and the registration prompt and retry/use
     * bar are shown.
     */
    private void setupPatternView(View view) {
        this.patternLayout = (RelativeLayout) view.findViewById(R.id.lockscreen_pt_mainlayout);
        this.topMessage = (TextView) view.findViewById(R.id.pt_topmessagetv);
        this.bottomMessage = (TextView) view.findViewById(R.id.pt_bottommessagetv);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.lockscreen_patternsetting_layout);
        this.retryText = (TextView) view.findViewById(R.id.lockscreen_pattern_retv);
        this.useText = (TextView) view.findViewById(R.id.lockscreen_pattern_usetv);
        this.retryText.setOnClickListener(this);
        this.useText.setOnClickListener(this);
        linearLayout.setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.pt_companyname_tv);
        if (this.prefs.getString("login_companyname", "") != null) {
            textView.setText(this.prefs.getString("login_companyname", ""));
        }

        if (this.patternRegistered) {
            if (this.userName != null) {
                this.topMessage.setText(this.userName + "(" + this.loginId + ")");
            }
            this.bottomMessage.setText("");
        } else {
            textView.setVisibility(View.INVISIBLE);
            this.topMessage.setText(this.context.getResources().getString(R.string.register_pattern_ment));
            this.bottomMessage.setText(this.context.getResources().getString(R.string.register_pattern_ment2));
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Three targets: the unlock button submits the password, retry restarts registration, and
        // use sends savedPattern to the host.
        int id = view.getId();
        if (id != R.id.lockscreen_pw_auth_unlock_btn) {
            if (id != R.id.lockscreen_pattern_retv) {
                if (id == R.id.lockscreen_pattern_usetv) {
                    // The hint line, hidden after a matching redraw, is shown again to display the
                    // wait message.
                    this.bottomMessage.setVisibility(View.VISIBLE);
                    this.bottomMessage.setText(this.context.getResources().getString(R.string.patternlock_wait));
                    this.callback.onPatternUse(this.savedPattern);
                }
                return;
            }
            // Retry returns to first-drawing mode: confirm mode is cleared, both buttons are
            // hidden and the use button gets its disabled colour again.
            this.patternConfirming = false;
            this.useText.setVisibility(View.GONE);
            this.retryText.setVisibility(View.GONE);
            this.useText.setBackgroundColor(this.context.getResources().getColor(R.color.patterndraw_disable));
            this.topMessage.setText(this.context.getResources().getString(R.string.register_pattern_ment));
            this.bottomMessage.setVisibility(View.VISIBLE);
            this.bottomMessage.setText(this.context.getResources().getString(R.string.register_pattern_ment2));
            this.patternView.reset();
        } else if (!this.submitting) {
            // Same submission as the Enter key, but it also hides the keyboard and drops focus,
            // and sends an empty string when the text is null.
            setSubmitting(true);
            ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.passwordEdit.getWindowToken(), 0);
            this.passwordEdit.clearFocus();
            LockScreenCallback lockScreenCallback = this.callback;
            String obj = this.passwordEdit.getText() != null ? this.passwordEdit.getText().toString().replace(" ", "") : "";
            lockScreenCallback.onPasswordSubmit(obj);
        }
    }

    /**
     * Builds the grid in code and places it horizontally centred below
     * pattern_lock_message.
     */
    private void addPatternView() {
        // The same dimension is used for width and height, so the grid is square. patternLayout
        // must already be bound by setupPatternView.
        int dimension = (int) this.context.getResources().getDimension(R.dimen.patternlock_dimention);
        this.patternView = new PatternLockView(this.context, dimension, (int) this.context.getResources().getDimension(R.dimen.patternlock_radius), ContextCompat.getColor(this.context, R.color.lineColor30), (int) this.context.getResources().getDimension(R.dimen.patternlock_img_size));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimension, dimension);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.pattern_lock_message);
        this.patternView.setPatternListener(this.patternListener);
        this.patternLayout.addView(this.patternView, layoutParams);
        Log.i("skTest", "setPatternView");
    }
}
