/*
 * Runs the app's main screen: a full-width left drawer menu over one fragment container, which
 * first shows a web view fragment. onCreate locks the drawer closed and sizes the menu from the
 * shorter screen side. It then wires the drawer, scrim and menu buttons, registers the push token
 * and loads the web fragment. Menu actions call openMenu, then replace or add fragments in the
 * shared container. Back presses go through a fixed priority order, and exitPending plus a delayed
 * handler message give a press-back-twice-to-exit rule. Logout sends cached session fields to the
 * server, and navigateToLogin clears local tokens, session cache and cookies before opening Login.
 */
package kr.co.lanleto.companity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.Gson;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import common.mobile.client.app.service.LogoutTask;
import service.SoapClient;
import app.session.LoginSession;
import app.session.UserValues;

import kr.co.lanleto.companity.board.BoardListFragment;
import kr.co.lanleto.companity.board.BoardOption;
import kr.co.lanleto.companity.callback.ResultCallback;
import kr.co.lanleto.companity.controls.FullWidthDrawerLayout;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.main.Login;
import kr.co.lanleto.companity.main.UISettingActivity;
import kr.co.lanleto.companity.org.OrgMainFragment;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.push.DeviceRegistrar;
import kr.co.lanleto.companity.common.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MainActivity extends AppCompatActivity implements ResultCallback, WebViewFragment.HostCallbacks {
    /**
     * Page size handed to MobileQuery when the board menu is queried.
     */
    private static int pageSize = 20;
    private FullWidthDrawerLayout drawerLayout;
    private ConstraintSet menuConstraints;
    /**
     * Pixel width the menu body takes once openMenu unlocks the drawer; computed once in onCreate.
     */
    private int menuWidth;
    /**
     * Loaded in onCreate from stored JSON. It is null when nothing is stored, and setupMenu then
     * leaves the name labels as they are.
     */
    private LoginSession userInfo;
    /**
     * Rebuilt by each loadBoards result and handed to BoardListFragment. It is cleared before
     * refilling, so repeated loads do not duplicate entries.
     */
    private ArrayList<BoardOption> boardList = new ArrayList<>();
    /**
     * True from the exit toast until exitHandler's delayed message arrives; a back press in that
     * window finishes the activity.
     */
    boolean exitPending = false;
    /**
     * Shared by every fragment the menu opens, so their menu buttons all open the same left
     * drawer.
     */
    NewsFeedFragment.FabMenuListener menuListener = new NewsFeedFragment.FabMenuListener() {
        @Override
        public void onMenuClick() {
            MainActivity.this.drawerLayout.openDrawer(Gravity.LEFT);
        }
    };
    /**
     * Receives the message showExitToast posts two seconds later, ending the exit window.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainActivity.this.exitPending = false;
        }
    };

    /**
     * Builds a logOut request from the cached sessionInfo JSON. A reply with an "error" key shows
     * that text in an OK message box; any other reply clears the local session through
     * navigateToLogin; a null reply only shows a toast. With no cached session, or a missing field
     * (JSONException), nothing is sent.
     */
    private void logout() {
        AsyncTask<String, Void, String> task = new LogoutTask(new LogoutTask.LogoutCallback() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    try {
                        JSONObject loginSuccessResult = new JSONObject(result);
                        if (loginSuccessResult.has("error")) {
                            MessageBox mb = new MessageBox(MainActivity.this);
                            mb.setType("MsgBoxTypeOK");
                            mb.setMessage(loginSuccessResult.get("error").toString());
                            mb.show(MainActivity.this);
                            mb.setCancelable(true);
                        } else {
                            MainActivity.this.navigateToLogin();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Unsuccessful", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The cached object's keys end in "ID" while the request keys end in "Id", so the names
        // are mapped one by one below.
        String sessionInfo = AppUtils.readJsonCache("sessionInfo", this);
        if (sessionInfo != null) {
            try {
                JSONObject sessionInfo2 = new JSONObject(sessionInfo);
                JSONObject requestBody = new JSONObject();
                requestBody.put("baseCompanyId", sessionInfo2.getString("baseCompanyID"));
                requestBody.put("baseUserId", sessionInfo2.getString("baseUserID"));
                requestBody.put("sessionId", sessionInfo2.getString("sessionID"));
                task.execute("logOut", requestBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asynchronously queries the board menu for the current company, site and user. The query
     * starts from the stored BoardMainQueryFromDT, or "0" if never set. boardList keeps its old
     * contents until deliverResult replaces them from the "Query" table.
     */
    private void loadBoards() {
        MobileQuery.ResultCallback queryCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                DataSetContainer.DataTable tbl = result.tables.getTableByName("Query");
                // Column positions are resolved once per result by name. Only DashBoardSeq is
                // checked for -1, so the other three columns must exist or the row lookups fail.
                int col_DashBoardSeq = tbl.indexOfColumn("DashBoardSeq");
                int col_BoardSeq = tbl.indexOfColumn("BoardSeq");
                int col_BoardName = tbl.indexOfColumn("BoardName");
                int col_NewBoardItemCount = tbl.indexOfColumn("NewBoardItemCount");
                MainActivity.this.boardList.clear();
                Iterator<DataSetContainer.DataRow> it2 = tbl.rows.iterator();
                while (it2.hasNext()) {
                    DataSetContainer.DataRow row = it2.next();
                    try {
                        Integer.parseInt(row.values[col_NewBoardItemCount]);
                    } catch (NumberFormatException e) {
                    }
                    // A result without a DashBoardSeq column gives each option a null dashboard
                    // seq; the item count is passed on as the raw string.
                    MainActivity.this.boardList.add(new BoardOption(col_DashBoardSeq != -1 ? row.values[col_DashBoardSeq] : null, row.values[col_BoardSeq], row.values[col_BoardName], row.values[col_NewBoardItemCount]));
                }
            }
        };
        SoapClient.ErrorListener errorCallback = new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isSessionExpired) {
            }
        };
        MobileQuery query = new MobileQuery(this, queryCallback, pageSize, errorCallback);
        PrefStore prefStore = new PrefStore(this);
        // The from-date is written by the notice-board button, so later queries start from the day
        // the board list was last opened.
        query.queryMenuBoard(String.valueOf(UserValues.companySeq), String.valueOf(UserValues.siteSeq), String.valueOf(UserValues.userSeq), prefStore.getString("BoardMainQueryFromDT", "0"));
    }

    /**
     * Clones the menu body's constraints, builds the menu, closes the drawer on taps to the right
     * of width w, and overlays fl with a scrim whose opacity follows the slide.
     */
    private void setupDrawer(final int w, final FrameLayout fl) {
        final ViewGroup menuHolder = (ViewGroup) findViewById(R.id.menuHolder);
        this.menuConstraints = new ConstraintSet();
        this.menuConstraints.clone((ConstraintLayout) findViewById(R.id.menuBodyHolder));
        setupMenu(w);
        // Touches to the right of the menu close the drawer.
        menuHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches at x <= w fall inside the menu and are left to its own buttons.
                if (event.getX() <= w) {
                    return false;
                }
                // Outside the menu, the gesture is claimed on every action except move, so that
                // the lift arrives here. The lift also calls performClick for
                // accessibility.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.LEFT);
                        v.performClick();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                    default:
                        return true;
                }
            }
        });
        // Fills fl and starts fully transparent; it stands in for DrawerLayout's own scrim, which
        // onCreate makes transparent.
        final View scrim = new View(this);
        scrim.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fl.addView(scrim);
        scrim.setAlpha(0.0f);
        scrim.setBackgroundColor(ContextCompat.getColor(this, R.color.drawer_translucent_bg));
        DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
            View menuBody;

            {
                this.menuBody = MainActivity.this.findViewById(R.id.menuBodyHolder);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                this.menuBody = MainActivity.this.findViewById(R.id.menuBodyHolder);
                // Shifts the body right by the holder's spare width times how closed the drawer
                // is. With a 1080-pixel holder and 1015-pixel body, offset 0.5 gives 32.5 pixels
                // and offset 1 gives 0, so the open menu sits flush left.
                this.menuBody.setTranslationX((1.0f - slideOffset) * (menuHolder.getWidth() - this.menuBody.getWidth()));
                scrim.setAlpha(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        this.drawerLayout.addDrawerListener(listener);
    }

    /**
     * Makes the menu body fill its holder, as on first launch, until openMenu narrows it. It then
     * attaches each button's action, starts the board load, loads the profile thumbnail and fills
     * the name labels.
     */
    private void setupMenu(int w) {
        final ViewGroup menuBody = (ViewGroup) findViewById(R.id.menuBodyHolder);
        menuBody.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View menuCommunityBtn = menuBody.findViewById(R.id.communityBtn);
        View menuContactBtn = menuBody.findViewById(R.id.contactBtn);
        View menuNoticeBtn = menuBody.findViewById(R.id.noticeboardBtn);
        // Community replaces whatever the container holds with a new news feed; the contact and
        // notice-board buttons add their fragment on top instead, tagged "newsfeed".
        menuCommunityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenu();
                NewsFeedFragment nf = new NewsFeedFragment();
                nf.setFabMenuListener(MainActivity.this.menuListener);
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_news_feed, nf);
                transaction.commit();
            }
        });
        menuBody.findViewById(R.id.menuCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenu();
                MainActivity.this.findViewById(R.id.menuHolder).performClick();
            }
        });
        menuContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenu();
                OrgMainFragment ca = new OrgMainFragment();
                ca.setMenuListener(MainActivity.this.menuListener);
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_news_feed, ca, "newsfeed");
                transaction.commit();
            }
        });
        loadBoards();
        final PrefStore prefs = new PrefStore(this);
        menuNoticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list means the board query has not returned yet or found nothing: a
                // toast is shown, the load is retried, and the user must tap again.
                if (MainActivity.this.boardList.size() == 0) {
                    Toast.makeText(MainActivity.this, "Empty", Toast.LENGTH_SHORT).show();
                    MainActivity.this.loadBoards();
                    return;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                // Today's date in yyyyMMdd form becomes the starting point of the next loadBoards
                // query.
                prefs.putString("BoardMainQueryFromDT", dateFormat.format(date));
                MainActivity.this.openMenu();
                BoardListFragment bs = new BoardListFragment();
                bs.setMenuListener(MainActivity.this.menuListener);
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_news_feed, bs, "newsfeed");
                transaction.commit();
                // commit only schedules the transaction, so the options are set before the
                // fragment's lifecycle runs.
                bs.setBoardOptions(MainActivity.this.boardList);
            }
        });
        menuBody.findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenu();
                MainActivity.this.startActivity(new Intent(MainActivity.this, UISettingActivity.class));
            }
        });
        menuBody.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.logout();
            }
        });
        // The file name comes from the employee seq, requested as a thumbnail. The URL is the
        // stored file service base with "downloadWithInfo" appended; if that base is unset, only
        // the suffix remains.
        FileRequest loader = new FileRequest("EmpSeq_" + UserValues.empSeq + ".Jpg", "THUMB", prefs.getString("FileServiceUrl", "") + "downloadWithInfo");
        // Corners are rounded by the dimension resource's pixel value; DiskCacheStrategy.ALL keeps
        // both the source and the transformed image on disk.
        ImageLoader.with(this).load(loader).transform(new RoundedCorners((int) getResources().getDimension(R.dimen.menu_profile_corner_radius))).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) menuBody.findViewById(R.id.profile_img));
        if (this.userInfo != null) {
            ((TextView) findViewById(R.id.menu_toolbar_username)).setText(this.userInfo.getUserName());
            ((TextView) findViewById(R.id.companity_name_txt)).setText(this.userInfo.getCompanyName());
            ((TextView) findViewById(R.id.department_name_txt)).setText(this.userInfo.getDeptName());
        }
    }

    /**
     * Removes the stored device token, FCM saved flag, user info timestamp and cached session,
     * then clears WebView cookies. removeAllCookies reports back asynchronously, so Login starts
     * in its callback, or at once when no cookies exist; the activity finishes in both paths.
     */
    private void navigateToLogin() {
        PrefStore prefs = new PrefStore(this);
        prefs.remove("DeviceToken");
        prefs.remove("fcm_token_saved");
        prefs.remove("UserInfoLastDateTime");
        AppUtils.deleteJsonCache("sessionInfo", this);
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, Login.class));
                    MainActivity.this.finish();
                }
            });
        } else {
            startActivity(new Intent(this, Login.class));
            finish();
        }
    }

    /**
     * Runs before every menu action. It always closes the drawer; while the drawer is still locked
     * from onCreate, it also unlocks swiping, shows the close button and narrows the body to
     * menuWidth. onLoadFailed undoes the width and button but leaves the lock mode alone.
     */
    private void openMenu() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
        int direction = this.drawerLayout.getDrawerLockMode(Gravity.LEFT);
        // Drawer was locked, as it starts: unlock it and shrink the menu to its normal width.
        if (direction != DrawerLayout.LOCK_MODE_UNLOCKED) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            findViewById(R.id.menuCloseBtn).setVisibility(View.VISIBLE);
            ViewGroup menuHolder = (ViewGroup) findViewById(R.id.menuBodyHolder);
            menuHolder.setLayoutParams(new FrameLayout.LayoutParams(this.menuWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Each call sets exitPending and posts one delayed message. A second back press within about
     * two seconds finishes the activity; after that the toast shows again.
     */
    private void showExitToast() {
        Toast.makeText(this, R.string.exit_toast, Toast.LENGTH_LONG).show();
        this.exitPending = true;
        this.exitHandler.sendEmptyMessageDelayed(0, 2000L);
    }

    /**
     * Parses the BeginningInfo preference into a LoginSession; for the empty default, Gson returns
     * null.
     */
    private LoginSession loadUserInfo() {
        Gson gson = new Gson();
        PrefStore appPreference = new PrefStore(this);
        String beginningInfo = appPreference.getString("BeginningInfo", "");
        return gson.fromJson(beginningInfo, LoginSession.class);
    }

    /**
     * Results reported through ResultCallback are ignored here.
     */
    @Override
    public void onResult(String key, boolean success) {
    }

    @Override
    public void onLogout() {
        logout();
    }

    @Override
    public void onSessionExpired() {
        // An expired session skips the server logout and only clears local state before Login
        // opens.
        navigateToLogin();
    }

    /**
     * Returns the menu to its first-launch look: close button hidden and body filling the whole
     * holder.
     */
    @Override
    public void onLoadFailed() {
        findViewById(R.id.menuCloseBtn).setVisibility(View.INVISIBLE);
        ViewGroup menuHolder = (ViewGroup) findViewById(R.id.menuBodyHolder);
        menuHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Back request coming from a hosted fragment through HostCallbacks; it applies the same
     * two-press exit rule as onBackPressed's last branch.
     */
    @Override
    public void onBackStep() {
        if (!this.exitPending) {
            showExitToast();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order, stopping at the first match: an open unlocked drawer, a BackPressHandler in
     * the add/create container, a board detail fragment, an OrgMainFragment in the main container,
     * a WebViewFragment, and finally the two-press exit. super.onBackPressed is never called, so
     * no back stack is popped here.
     */
    @Override
    public void onBackPressed() {
        Fragment addFragment = getSupportFragmentManager().findFragmentById(R.id.addcreate);
        Fragment boardDetailFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_board_detail);
        Fragment newsFeedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed);
        Fragment webFragment = getSupportFragmentManager().findFragmentById(R.id.webViewContainer);
        // While the drawer is still locked from onCreate, an open drawer is the full-width first
        // menu; back does not close it and falls through to the checks below.
        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT) && this.drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        if (addFragment != null && (addFragment instanceof BackPressHandler)) {
            BackPressHandler fm = (BackPressHandler) addFragment;
            fm.onBackPressed();
            return;
        }
        if (boardDetailFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(boardDetailFragment);
            transaction.commit();
            return;
        }
        if (newsFeedFragment instanceof OrgMainFragment && (newsFeedFragment instanceof BackPressHandler)) {
            boolean mainEnd = ((BackPressHandler) newsFeedFragment).onBackPressed();
            // A true result from the org fragment starts or completes the two-press exit; false
            // leaves the press consumed with nothing else done.
            if (mainEnd && this.exitPending) {
                finish();
                return;
            } else {
                if (mainEnd) {
                    showExitToast();
                    return;
                }
                return;
            }
        }
        if (newsFeedFragment instanceof WebViewFragment) {
            WebViewFragment wvf = (WebViewFragment) newsFeedFragment;
            // The web fragment gets the back press and exit is not considered here.
            wvf.notifyBackPressed();
        } else if (!this.exitPending) {
            showExitToast();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTextSize(this);
        AppUtils.applyColorTheme(this);
        // The keyboard starts hidden and the window resizes when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.companity_news_feed);
        this.drawerLayout = (FullWidthDrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim disables DrawerLayout's own scrim. The translucent view added in setupDrawer
        // replaces it.
        this.drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Using the shorter side keeps the menu the same width in either orientation: a 1080-pixel
        // side gives 1015.2, truncated to 1015.
        double smallestScreenWidth = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);
        this.menuWidth = (int) (smallestScreenWidth * 0.94d);
        FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_news_feed);
        this.userInfo = loadUserInfo();
        // Locked closed at start, so the drawer cannot be swiped open until the first openMenu
        // call unlocks it.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.menuCloseBtn).setVisibility(View.INVISIBLE);
        // Must come after drawerLayout, menuWidth and userInfo are set, since the drawer listener
        // and setupMenu read them.
        setupDrawer(this.menuWidth, fl);
        new DeviceRegistrar(this).sendFcmToken();
        WebViewFragment wvf = new WebViewFragment();
        Bundle args = new Bundle();
        // The page URL carries UserValues.appVersion in the session parameter and a fixed appver
        // value.
        String url = "https://scenario.host.example/engine/init/app.html?session=" + UserValues.appVersion + "&appver=1.5.4";
        args.putString("url", url);
        wvf.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations cover enter, exit, pop-enter and pop-exit. replace removes only
        // fragments from the container, so the scrim view added in setupDrawer stays.
        transaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom, R.animator.exit_from_bottom, R.animator.enter_from_bottom);
        transaction.replace(R.id.fragment_news_feed, wvf);
        transaction.commit();
    }
}
