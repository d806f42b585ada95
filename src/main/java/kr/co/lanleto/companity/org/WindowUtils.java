/*
 * Each helper works only on the Activity, Context or values it is given and keeps no state, so
 * they can be called in any order. The URL builders only join strings and touch no window, service
 * or network.
 */
package kr.co.lanleto.companity.org;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import app.session.UserValues;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConstants;

/**
 * Static helpers for the status bar, soft keyboard, network state and image/map URLs.
 */
public class WindowUtils {

    //    =============================================================================
    //          System UI
    //    =============================================================================
    public static int getStatusBarHeight( Activity activity ) {
        // Takes the top of the window's visible display frame as the status bar height. A null
        // activity gives 0, and so can a window that is not laid out yet.
        final Rect rect = new Rect();
        if( null != activity ) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( rect );
            return rect.top;
        }
        return 0;
    }

    public static int getDimensionPixels( Context context, int resId ) {
        // Casting to int drops the fraction, so 12.7 pixels becomes 12.
        return (int)context.getResources().getDimension( resId );
    }

    public static String buildDownloadUrl( final String url, final String fileName,
                                           final String path ) {
        // Adds no separator and no encoding, so url, the file server directory and path must
        // already end with any slashes they need.
        String urlPath = "downloadImage?filepath=" + UserValues.fileServerDir + path + fileName;
        return url + urlPath;
    }

    public static String buildStaticMapUrl( final double lat, final double lng,
                                            final int zoom, final String label,
                                            final int h /* 0 or height*/,
                                            final int w /* 0 or width */ ) {
        // Only the first character of the label is used, upper-cased. A null or empty label
        // becomes a space. Example: "north" gives 'N'.
        char labelChar = ( null == label || label.isEmpty() ? ' ' : label.toUpperCase().charAt( 0 ) );
        // A 0 for height, width or zoom picks the default: 300, 900 or AppConstants.defaultZoom.
        // The size is width by height, and %7C is the encoded '|' between marker parts. Example:
        // lat 37.5, lng 127.0 with all zeros gives size=900x300 and a red mid marker at
        // 37.5,127.0.
        int height = 0 == h ? 300 : h;
        int width = 0 == w ? 900 : w;
        int mapZoom = 0 == zoom ? AppConstants.defaultZoom : zoom;
        return "https://maps.googleapis.com/maps/api/staticmap" +
                "?center=" + lat + "," + lng +
                "&zoom=" + mapZoom +
                "&scale=1" +
                "&size=" + String.valueOf( width ) + "x" + String.valueOf( height ) +
                "&markers=size:mid%7Ccolor:0xff0000%7Clabel:" + labelChar + "%7C" + lat + "," + lng +
                "&key=YOUR_GOOGLE_MAPS_API_KEY";
    }

    public static void setLightStatusBar( Activity activity, View view ) {
        final Window window = activity.getWindow();
        // On API 20 to 22 it only clears the translucent flag. On 23 and up it ORs in the light
        // status bar flag, keeping the flags the view already has.
        window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        }
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            final int flags = view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility( flags );
        }
    }

    public static void setTransparentStatusBar( Activity activity, View rootView ) {
        // Does nothing for a null or finishing activity.
        if( null == activity || activity.isFinishing() ) return;
        final Window window = activity.getWindow();

        // On API 19 only the translucent flag is available. Above it the colour becomes
        // transparent, and setting SYSTEM_UI_FLAG_VISIBLE replaces every flag on rootView,
        // including a light status bar flag.
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
            window.addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.clearFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
        }
        else if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ) {
            window.setStatusBarColor( ContextCompat.getColor( activity, R.color.transparent ) );
            rootView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
        }
    }

    //    =============================================================================
    //          ETC.
    //    =============================================================================
    public static boolean isNetworkConnected(Activity activity){
        ConnectivityManager conn = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, in which case getActiveNetworkInfo
        // returns null, as well as when the network is not connected.
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        return null != netInfo && netInfo.isConnected();
    }

    //    =============================================================================
    //          Soft Keyboard
    //    =============================================================================
    public static void toggleKeyboard( Activity activity, View targetView ) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles, so the keyboard is hidden if it is already showing.
        imm.toggleSoftInputFromWindow( targetView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard( Activity activity, View targetView ) {
        // A null view makes this do nothing.
        if( null != targetView ) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( targetView.getWindowToken(), 0 );
        }
    }

    public static void hideKeyboardFromFocus( Activity activity ) {
        // Hides the keyboard for whichever view has focus, and does nothing when no view does.
        View view = activity.getCurrentFocus();
        if( null != view ) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        }
    }
}
