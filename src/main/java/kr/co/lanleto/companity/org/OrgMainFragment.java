/*
 * Shows the organisation screen as two pager pages, an employee list at position 0 and a
 * department chart at position 1, and runs an overlay flow for picking employees and acting on
 * them. The pager adapter captures both child fragments and makes this fragment their host, so
 * they can ask it for list selection and chart state. Three flags track the mode panel, the
 * floating choice button and the choice action bar; clicks move between these states and back
 * presses undo them one at a time. Each time the view is created it also requests photo and
 * background update records newer than the times saved in prefs.
 */
package kr.co.lanleto.companity.org;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lanleto.companity.BackPressHandler;
import kr.co.lanleto.companity.NewsFeedFragment;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.org.list.EmpListFragment;
import kr.co.lanleto.companity.org.map.DeptListFragment;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;
import kr.co.lanleto.companity.utils.automaticlogout.AutoLogout;
import app.dataset.DataSetContainer.DataRow;
import app.dataset.DataSetContainer.DataSet;
import app.dataset.DataSetContainer.DataTable;
import app.database.LocalDatabase;
import app.dataset2.PrefStore;
import app.login.OrgPresenter;
import app.session.UserValues;

public class OrgMainFragment extends Fragment implements View.OnClickListener, OrgMainListener, BackPressHandler {

    /**
     * choiceLayout is the bottom action bar with save, SMS and mail; choiceButtonLayout is the
     * floating button that opens it. The hide methods only slide them off screen with y animations
     * and never change their visibility.
     */
    RelativeLayout choiceLayout, choiceButtonLayout;
    LinearLayout modeLayout;
    /**
     * OrgPagerAdapter assigns both fields, either when it creates a page or when it reattaches one
     * that already exists; each stays null until the pager builds that page.
     */
    private EmpListFragment listFragment;
    private DeptListFragment mapFragment;

    ViewPager viewPager;
    TextView tabListText, tabChartText;
    private Button multiModeButton;

    private PrefStore prefs;
    OrgPagerAdapter pagerAdapter;
    private NewsFeedFragment.FabMenuListener menuListener;
    /**
     * Only onMapReady sets this, and nothing in this class sets it back to false.
     */
    private boolean mapLoaded;
    /**
     * These tell onBackPressed and the multi-select button which overlay to close.
     * showChoiceLayout clears choiceButtonShown, and showChoiceButton clears modeLayoutShown
     * because the button takes the place of the mode panel.
     */
    private boolean choiceButtonShown, choiceLayoutShown, modeLayoutShown;
    /**
     * Set when save is tapped. The next back press only hides the list fragment's account layout
     * and clears this flag.
     */
    private boolean contactSavePending;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // prefs must exist before syncPhotoUpdates() runs below, because both the request and
        // onLoadComplete read and write it.
        super.onCreate( savedInstanceState );
        AppUtils.applyTextSize( getActivity() );
        View root = inflater.inflate( R.layout.org_main, container, false );

        prefs = new PrefStore( getActivity() );
        bindViews( root );

        // The child fragment manager ties both pages to this fragment's lifecycle.
        pagerAdapter = new OrgPagerAdapter( getChildFragmentManager() );
        viewPager.setAdapter( pagerAdapter );
        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {}
            @Override public void onPageScrollStateChanged( int state ) {}
            // Also fires for swipes. Entering page 1 makes the chart load departments, and going
            // back to page 0 shows the multi-select button again, which a tap on the chart tab
            // hides.
            @Override public void onPageSelected( int position ) {
                if ( 0 == position ) {
                    multiModeButton.setVisibility( View.VISIBLE );
                    tabListText.setTextColor( getResources().getColor( R.color.black ) );
                    tabChartText.setTextColor( getResources().getColor( R.color.disable ) );
                }
                else {
                    tabListText.setTextColor( getResources().getColor( R.color.disable ) );
                    tabChartText.setTextColor( getResources().getColor( R.color.black ) );
                    mapFragment.loadDepartments();
                }
            }
        } );

        // This runs on every view creation, so each rebuild asks again for updates since the
        // stored times.
        syncPhotoUpdates();

        return root;
    }

    /**
     * Has no effect here, and onRefresh below is empty too.
     */
    @Override
    public void onItemsChanged( ArrayList<DeptNode> items ) {
    }

    //=====================================================================
    // UI helper
    //=====================================================================
    public void setMenuListener( NewsFeedFragment.FabMenuListener menuListener ) {
        // This may never be set, so onClick checks it for null before it forwards the menu button.
        this.menuListener = menuListener;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Pads the root by the status bar height so the content starts below the bar. On
        // extra-large screens getStatusBarHeight returns 0, so there is no padding.
        int height = getStatusBarHeight();
        getView().findViewById( R.id.orgmainlayout ).setPadding( 0, height, 0, 0 );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels the auto-logout timeout every time this fragment resumes.
        AutoLogout.cancelTimeout( getActivity() );
    }

    public int getStatusBarHeight() {
        // Reads the platform dimen status_bar_height. It returns 0 on extra-large screen layouts,
        // or when the lookup finds no resource and gives id 0. The animations subtract this value
        // to find the bottom edge of the visible area.
        if ( ( getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK )
                != Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            int resId = getActivity().getResources().getIdentifier( "status_bar_height", "dimen", "android" );
            if ( resId > 0 ) {
                return getActivity().getResources().getDimensionPixelSize( resId );
            }
        }
        return 0;
    }

    //=====================================================================
    // listeners
    //=====================================================================
    @Override
    public void onMapReady() {
        // Records readiness even when the chart page does not exist yet, so isMapLoaded still
        // returns true later. showTree runs only if the page is already attached.
        mapLoaded = true;
        if ( null != mapFragment ) {
            mapFragment.showTree();
        }
    }

    @Override
    public HashMap<Integer, EmpInfo> getListSelection() {
        // Returns null until the pager has built the list page, so callers must handle null.
        return null != listFragment ? listFragment.getEmpMap() : null;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean isMapLoaded() {
        return mapLoaded;
    }

    @Override
    public HashMap<Integer, List<Integer>> getListGroups() {
        // Follows the same null rule as getListSelection.
        return null != listFragment ? listFragment.getDeptEmpMap() : null;
    }

    @Override
    public boolean onBackPressed() {
        EmpListFragment fragment = listFragment;

        if ( contactSavePending ) {
            contactSavePending = false;
            fragment.hideAccountLayout();
        }
        else if ( modeLayoutShown ) {
            hideModeLayout();
        }
        else if ( choiceButtonShown ) {
            hideChoiceButton();
            fragment.setAllChecked( false );
        }
        else if ( choiceLayoutShown ) {
            hideChoiceLayout();
            // Closing the bar goes back to the floating choice button, not to a state with no
            // selection UI.
            showChoiceButton();
        }
        else {
            if ( fragment.isSearchMode() ) {
                fragment.setSearchMode( false );
            }
            else {
                return true;
            }
        }

        return false;
    }

    //=====================================================================
    // ui
    //=====================================================================
    private void bindViews( View root ) {
        // The buttons kept in locals only need a click listener. Every listener is this fragment,
        // so all taps go through onClick.
        viewPager = (ViewPager)root.findViewById( R.id.viewpager );
        ImageButton menuButton = (ImageButton)root.findViewById( R.id.orgmain_menubutton );
        multiModeButton = (Button)root.findViewById( R.id.orgmain_multimode );
        tabListText = (TextView)root.findViewById( R.id.orgmain_tablisttv );
        tabChartText = (TextView)root.findViewById( R.id.orgmain_tabcharttv );
        modeLayout = (LinearLayout)root.findViewById( R.id.orgmain_mode_layout );
        choiceLayout = (RelativeLayout)root.findViewById( R.id.choicelayout );
        choiceButtonLayout = (RelativeLayout)root.findViewById( R.id.choice_btn_layout );

        RelativeLayout closeButton = (RelativeLayout)root.findViewById( R.id.mode_close_layout );
        RelativeLayout modeButton = (RelativeLayout)root.findViewById( R.id.mode_multiselect_layout );
        RelativeLayout saveButton = (RelativeLayout)root.findViewById( R.id.choice_save );
        RelativeLayout sendMsgButton = (RelativeLayout)root.findViewById( R.id.choice_sms );
        RelativeLayout sendMailButton = (RelativeLayout)root.findViewById( R.id.choice_mail );
        Button choiceButton = (Button)root.findViewById( R.id.choice_btn );

        // Page 0 is selected at the start, so the colours match what onPageSelected sets for
        // position 0.
        tabListText.setTextColor( getResources().getColor( R.color.black ) );
        tabChartText.setTextColor( getResources().getColor( R.color.disable ) );

        tabListText.setOnClickListener( this );
        tabChartText.setOnClickListener( this );
        closeButton.setOnClickListener( this );
        menuButton.setOnClickListener( this );
        multiModeButton.setOnClickListener( this );
        choiceButtonLayout.setOnClickListener( this );
        choiceButton.setOnClickListener( this );
        modeButton.setOnClickListener( this );
        sendMsgButton.setOnClickListener( this );
        sendMailButton.setOnClickListener( this );
        saveButton.setOnClickListener( this );
    }

    private void showChoiceLayout() {
        // Shows the action bar and at once sends the floating button down off screen.
        choiceLayoutShown = true;
        choiceButtonShown = false;
        choiceLayout.setVisibility( View.VISIBLE );
        animateChoiceLayoutIn();
        animateChoiceButtonOut();
    }

    private void hideChoiceLayout() {
        // Only slides the bar below the screen; its visibility stays VISIBLE.
        animateChoiceLayoutOut();
        choiceLayoutShown = false;
    }

    private void showChoiceButton() {
        modeLayoutShown = false;
        choiceButtonShown = true;
        choiceButtonLayout.setVisibility( View.VISIBLE );
        animateChoiceButtonIn();
    }

    private void hideChoiceButton() {
        choiceButtonShown = false;
        animateChoiceButtonOut();
    }

    private void showModeLayout() {
        modeLayoutShown = true;
        animateModeLayoutIn();
        modeLayout.setVisibility( View.VISIBLE );
        // Takes every touch on the panel so taps do not reach the list under it. Each show sets a
        // new listener.
        modeLayout.setOnTouchListener( new View.OnTouchListener() {
            @Override public boolean onTouch( View v, MotionEvent event ) {
                return true;
            }
        } );
    }

    private void hideModeLayout() {
        animateModeLayoutOut();
        modeLayoutShown = false;
    }

    //=====================================================================
    // animation
    //=====================================================================
    private void animateChoiceLayoutIn() {
        // Moves from just below the visible area (screen height minus status bar) up by
        // choice_layout_height over 300 ms. Example: height 1920, status bar 72 and bar height 168
        // give y from 1848 to 1680.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        choiceLayout.setVisibility( View.VISIBLE );

        ObjectAnimator animator = ObjectAnimator.ofFloat( choiceLayout,
                "y", height - getStatusBarHeight(),
                height - getStatusBarHeight() - getResources().getDimension( R.dimen.choice_layout_height ) );
        animator.setDuration( 300 );
        animator.start();
    }

    private void animateChoiceLayoutOut() {
        // Goes from the shown position down to the full screen height, so the bar ends below the
        // screen. With the numbers above, y goes from 1680 to 1920.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat( choiceLayout,
                "y", height - getStatusBarHeight() - getResources().getDimension( R.dimen.choice_layout_height ), height );
        animator.setDuration( 300 );
        animator.start();
    }

    private void animateChoiceButtonIn() {
        // Rises from the visible bottom by the button size plus its margin. Example: height 1920,
        // status bar 72, size 140 and margin 40 give y from 1848 to 1668.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat( choiceButtonLayout, "y", height - getStatusBarHeight(),
                height - getStatusBarHeight() -
                        ( getResources().getDimension( R.dimen.choice_button_size ) + getResources().getDimension( R.dimen.choice_button_margin ) ) );
        animator.setDuration( 300 );
        animator.start();
    }

    private void animateChoiceButtonOut() {
        // Starts from the current y, so it can cut into a rise that is still running. It ends at
        // height plus size plus margin, fully below the screen; for example 1920 + 140 + 40 =
        // 2100.
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat( choiceButtonLayout, "y", choiceButtonLayout.getY(),
                height + ( resources.getDimension( R.dimen.choice_button_size ) ) +
                        resources.getDimension( R.dimen.choice_button_margin ) );
        animator.setDuration( 300 );
        animator.start();
    }

    private void animateModeLayoutIn() {
        // Slides the mode panel in from the right edge (x equal to screen width) to x 0;
        // animateModeLayoutOut does the reverse.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat( modeLayout, "x", width, 0 );
        animator.setDuration( 300 );
        animator.start();
    }

    private void animateModeLayoutOut() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat( modeLayout, "x", 0, width );
        animator.setDuration( 300 );
        animator.start();
    }

    //=====================================================================
    // api call
    //=====================================================================
    private void syncPhotoUpdates() {
        // Only onLoadComplete does anything; the other presenter callbacks are empty. After a
        // failed request the stored times stay the same, so the next call asks from the same
        // point.
        OrgPresenter.OrgView listener = new OrgPresenter.OrgView() {
            @Override public void onRequestStart( DataSet result ) {}
            @Override public void onRequestCancel( DataSet result ) {}
            @Override public void onRequestRetry( DataSet result ) {}
            @Override public void onRequestFinish( DataSet result ) {}
            @Override public void onRequestError( DataSet result ) {}
            @Override public void onSaveComplete( DataSet result ) {}
            @Override public void onUpdateComplete( DataSet result ) {}
            @Override public void onDeleteComplete( DataSet result ) {}

            @Override
            public void onLoadComplete( DataSet dataSet ) {
                // a table holding "Result" marks a section without updates
                int saveFrom = 1;
                // saveFrom is the index where the background section starts. With photo updates
                // the tables are [photo rows, photo time, background rows, background time], so it
                // becomes 2. When table 0 holds Result, the photo section takes one table and
                // saveFrom stays 1. With no tables, both checks fail and nothing is saved.
                if ( 0 < dataSet.tables.size() && !dataSet.tables.get( 0 ).columns.hasColumn( "Result" ) ) {
                    saveFrom = 2;
                    // The time comes from the first row of the next table, and every employee row
                    // in table 0 is stored with that same time. The final false here, against true
                    // below, separates photo entries from background entries.
                    final String lastUpdateTime = dataSet.tables.get( 1 ).rows.get( 0 ).getValueByName( "ProfilePhotoUpdateTime" );
                    final DataTable table = dataSet.tables.get( 0 );

                    final LocalDatabase db = LocalDatabase.getInstance( getActivity() );
                    for ( final DataRow row : table.rows ) {
                        db.saveLastQueriedTime( row.getValueByName( "EmpSeq" ), lastUpdateTime,
                                UserValues.dsnBis, UserValues.appKey, UserValues.companySeq, false );
                    }
                    // Closes the database handle after the loop. The time saved to prefs then
                    // becomes the lower bound of the next request.
                    db.close();

                    prefs.putString( "PhotoUpdateLastDateTime", lastUpdateTime );
                }

                // The background section uses the same layout moved by saveFrom. The bounds check
                // skips it when the response ends after the photo section.
                if ( saveFrom < dataSet.tables.size() && !dataSet.tables.get( saveFrom ).columns.hasColumn( "Result" ) ) {
                    final String lastUpdateTime = dataSet.tables.get( saveFrom + 1 ).rows.get( 0 ).getValueByName( "BackgroundUpdateTime" );
                    final DataTable table = dataSet.tables.get( saveFrom );

                    final LocalDatabase db = LocalDatabase.getInstance( getActivity() );
                    for ( final DataRow row : table.rows ) {
                        db.saveLastQueriedTime( row.getValueByName( "EmpSeq" ), lastUpdateTime,
                                UserValues.dsnBis, UserValues.appKey, UserValues.companySeq, true );
                    }
                    db.close();

                    prefs.putString( "BackgroundUpdateLastDateTime", lastUpdateTime );
                }

                // Cleared after every load, whether or not anything was saved.
                AppConfig.uploadedPhotoPath = null;
                AppConfig.uploadedBackgroundPath = null;
            }
        };

        // The photo time is passed first and the background time second.
        OrgPresenter presenter = new OrgPresenter( getActivity(), listener );
        // The defaults apply until onLoadComplete has stored a time for that section.
        presenter.loadUpdates( prefs.getString( "PhotoUpdateLastDateTime", "1900-01-01 00:00:00" ),
                prefs.getString( "BackgroundUpdateLastDateTime", "1900-01-01 00:00:00" ) );
    }

    //=====================================================================
    // listener
    //=====================================================================
    @Override
    public void onClick( View v ) {
        // One handler serves every view wired in bindViews and picks the action by view id.
        switch ( v.getId() ) {
            case R.id.orgmain_menubutton:
                if ( null != menuListener ) {
                    menuListener.onMenuClick();
                }
                break;

            case R.id.orgmain_tablisttv:
                // The tab's tag is set to its page index and then read back, so the list tab goes
                // to page 0 and the chart tab to page 1.
                tabListText.setTag( 0 );
                int index = (int)v.getTag();
                viewPager.setCurrentItem( index );
                break;

            case R.id.orgmain_tabcharttv:
                // The chart tab hides the multi-select button and loads departments here as well
                // as in onPageSelected.
                multiModeButton.setVisibility( View.INVISIBLE );
                tabChartText.setTag( 1 );
                index = (int)v.getTag();
                viewPager.setCurrentItem( index );
                mapFragment.loadDepartments();
                break;

            case R.id.mode_close_layout:
                hideModeLayout();
                break;

            case R.id.choice_btn:
            case R.id.choice_btn_layout:
                showChoiceLayout();
                break;

            case R.id.choice_save:
                // Marks the save so the next back press closes the list fragment's account layout
                // instead of an overlay.
                contactSavePending = true;
                listFragment.onSendAction( "CONTACT" );
                break;

            case R.id.choice_sms:
                // Each action goes to the list fragment under its key: CONTACT, SMS or MAIL.
                listFragment.onSendAction( "SMS" );
                break;

            case R.id.choice_mail:
                listFragment.onSendAction( "MAIL" );
                break;

            case R.id.orgmain_multimode:
                // Before the mode panel opens, whichever choice UI is showing is closed. Closing
                // the button also unchecks every row; closing the bar does not.
                if ( choiceButtonShown ) {
                    hideChoiceButton();
                    listFragment.setAllChecked( false );
                }
                else if ( choiceLayoutShown ) {
                    hideChoiceLayout();
                }

                showModeLayout();
                break;

            case R.id.mode_multiselect_layout:
                // Uses the bare slide-out rather than hideModeLayout because showChoiceButton
                // clears modeLayoutShown itself. After that every list row is checked.
                animateModeLayoutOut();
                showChoiceButton();
                listFragment.setAllChecked( true );
                break;
        }
    }

    //=====================================================================
    // ADAPTER
    //=====================================================================
    private class OrgPagerAdapter extends FragmentPagerAdapter {

        public OrgPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public int getCount() {
            // There are always two pages: 0 is the list and 1 is the chart.
            return 2;
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            // FragmentPagerAdapter calls getItem only for pages its fragment manager does not hold
            // yet. After a restore it hands back the existing fragment, so the field and host are
            // set again here.
            Fragment fragment = (Fragment)super.instantiateItem( container, position );
            if ( fragment instanceof EmpListFragment ) {
                listFragment = (EmpListFragment)fragment;
                listFragment.setHost( OrgMainFragment.this );
            }
            else if ( fragment instanceof DeptListFragment ) {
                mapFragment = (DeptListFragment)fragment;
                mapFragment.setHost( OrgMainFragment.this );
            }
            return fragment;
        }

        @Override
        public Fragment getItem( int position ) {
            // Builds a new page and stores it in its field. Any position other than 0 or 1 gives
            // null.
            switch ( position ) {
                case 0:
                    listFragment = new EmpListFragment();
                    listFragment.setHost( OrgMainFragment.this );
                    return listFragment;
                case 1:
                    mapFragment = new DeptListFragment();
                    mapFragment.setHost( OrgMainFragment.this );
                    return mapFragment;
                default:
                    return null;
            }
        }
    }
}
