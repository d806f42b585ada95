package kr.co.lanleto.companity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.snackbar.Snackbar;

import app.core.common.base.location.AddressResolver;
import app.core.common.base.location.LocationCallback;
import app.session.UserValues;

import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.common.JsBridge;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener handed to JsBridge in onCreateView, so the bridge's onCanMoveBack and
 * onPostMessage calls land here.
 */
public class WebViewFragment extends Fragment implements JsBridge.JsBridgeListener {

    //멤버변수
    private WebView webView;
    /**
     * Single-Uri upload callback, read only by the KitKat-or-older branch of onActivityResult;
     * onShowFileChooser answers it with null and clears it before opening a new chooser.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Array upload callback stored by onShowFileChooser and answered once in onActivityResult for
     * request code 1; it is nulled after delivery so a later result cannot answer it twice.
     */
    private ValueCallback<Uri[]> fileUploadCallbacks;
    /**
     * Upload result used on old platforms when the chooser returns RESULT_OK with no intent.
     */
    private Uri cameraUri = null;
    /**
     * Supplies the cancellation token for every getCurrentLocation call; onLowMemory cancels it
     * and swaps in a new source, so pending fixes stop and later requests get a live token.
     */
    private com.google.android.gms.tasks.CancellationTokenSource cancellationTokenSource = new com.google.android.gms.tasks.CancellationTokenSource();
    /**
     * Upload result used on Lollipop and later when the chooser returns RESULT_OK with a null
     * intent.
     */
    private String pendingFilePath;
    /**
     * Location reply parked while a permission or settings dialog is open, then resumed or
     * answered with an error once the dialog returns.
     */
    private LocationCallback pendingLocationCallback;
    /**
     * Accuracy choice parked with pendingLocationCallback so the resumed request keeps the same
     * priority.
     */
    private boolean pendingLocationNavigation;
    private View loadingContainer;
    private ImageView loadingImage;
    /**
     * Cancelled and cleared by hideLoading.
     */
    private CountDownTimer loadingTimer;

    //callback 선언
    private HostCallbacks host;

    /**
     * Builds the view, starts the GIF overlay, configures the WebView, installs cookies and only
     * then loads the page, so the first request already carries the cookies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_demo, container, false);

        // Registered on the WebView under the JavaScript name "bridge", so page code calls it as
        // window.bridge.
        JsBridge jsBridge = new JsBridge(this);
        webView = view.findViewById(R.id.webview);
        loadingContainer = view.findViewById(R.id.loadingContainer);
        loadingImage = view.findViewById(R.id.loading_view);

        // 지정 url
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle holding "url"; with no arguments
        // at all, getArguments returns null and this line throws.
        String url = args.getString("url");

        GlideRequestBuilder<GifDrawable> glideRequest = ImageLoader.with(getContext()).asGif();
        // Loads the GIF spinner into the overlay; Integer.MIN_VALUE for both sizes is Glide's
        // marker for keeping the original size.
        glideRequest
                .format(DecodeFormat.PREFER_ARGB_8888)
                .load(R.drawable.loadingdot)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(loadingImage);
        //기본세팅
        webView.setWebViewClient(new PageClient());
        // JavaScript is required because the bridge and every native-to-page reply use javascript:
        // URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        // Fixing text zoom at 100 keeps the page layout independent of the system font-size
        // setting.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.addJavascriptInterface(jsBridge, "bridge");
        //서버에서 받을 쿠키값 추가
        if(args.containsKey("cookieData")) {
            CookieManager cookieManager = CookieManager.getInstance();
            // From Lollipop on, third-party cookies are enabled for this WebView; older versions
            // only get the global accept-cookie switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }
            try {
                // Each key/value pair of the cookieData JSON object becomes one cookie, e.g.
                // {"sid":"abc"} gives "sid=abc; path=/; Secure; HttpOnly;". Malformed JSON is
                // logged, the remaining keys are skipped, and the page still loads.
                JSONObject json = new JSONObject(args.getString("cookieData"));
                Iterator iterator = json.keys();
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    String cookie = "";
                    cookie = new StringBuilder()
                            .append(key)
                            .append("=")
                            .append(json.getString(key))
                            .append("; path=/; Secure; HttpOnly;").toString();
                    // Every cookie is set against the same fixed domain, whatever URL is loaded.
                    cookieManager.setCookie(".webapp.example", cookie);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        webView.loadUrl(url);
        // Supplies onShowFileChooser, which WebView needs before it will answer file inputs on the
        // page.
        webView.setWebChromeClient(new FileChooserClient());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // The host is captured here rather than in onCreateView so it is available for the whole
        // attachment.
        super.onAttach(context);

        if (context instanceof HostCallbacks) {
            host = (HostCallbacks) context;
        }
    }

    /**
     * When the page reports it can step back, the page's own moveToBackStep('back') runs;
     * otherwise the back step goes to the host, if any.
     */
    @Override
    public void onCanMoveBack(boolean canMoveBack) {
        if (canMoveBack) {
            webView.loadUrl("javascript: moveToBackStep('back');");
        } else {
            if (host != null) {
                host.onBackStep();
            }
        }
    }


    /**
     * Expects JSON with a required "action" plus optional "param", "callback" (with "function"
     * and/or "script") and "id". A missing action or bad JSON throws a JSONException that is
     * caught and logged, so nothing is dispatched.
     */
    @Override
    public void onPostMessage(String message) {
        // Skips handling once detached, because getActivity, getString and the views are unusable
        // then; the message is still logged below.
        if (isAdded()) {
            try {
                JSONObject messageJson = new JSONObject(message);
                String action = messageJson.getString("action");
                JSONObject param =  null;
                JSONObject callback = null;
                String id = "";

                if (messageJson.has("param")) param = messageJson.getJSONObject("param");
                if (messageJson.has("callback")) callback = messageJson.getJSONObject("callback");
                if (messageJson.has("id")) id = messageJson.getString("id");

                // Actions outside these cases do nothing here, but a callback "script" still runs
                // after the switch.
                switch (action) {
                    case "openmenu":
                        setDrawerOpen(true);
                        break;

                    // 상태바 초기화
                    case "statusbar":
                        // With more than one key in param, both "color" and "systemColor" are
                        // applied; with one key, e.g. {"color":"#FFFFFF"}, only the status bar and
                        // background colour change. "statusbar" requires param; without it this
                        // line throws and is logged.
                        if (param.length() > 1) applyStatusBarColor(param.getString("color"), param.getString("systemColor"));
                        else setWebBackgroundColor(param.getString("color"));
                        break;

                    case "initdata":
                        // The cached "sessionInfo" text is inserted unquoted as the argument, so
                        // it must be a valid JavaScript literal such as a JSON object; for
                        // function "onInit" the page runs onInit({...}).
                        if (!(callback == null || !callback.has("function"))) webView.loadUrl("javascript: " + callback.getString("function") + "(" + AppUtils.readJsonCache("sessionInfo", getContext()) + ")");
                        break;

                    case "clearbadge":
                        ((NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                        break;

                    // 로그아웃
                    case "logout":
                        if (host != null) host.onLogout();
                        break;

                    case "nosession":
                        if (host != null) host.onSessionExpired();
                        break;

                    case "localip":
                        // Passes the Wi-Fi address as a single-quoted string argument to the named
                        // function.
                        if (!(callback == null || !callback.has("function"))) webView.loadUrl("javascript: " + callback.getString("function") + "('" + getLocalIpAddress() + "')");
                        break;

                    // 스플래쉬 제거
                    case "closeloading":
                        // Hides the overlay first, then tells the page with a no-argument call
                        // when a function is given.
                        hideLoading();

                        if (!(callback == null || !callback.has("function"))) {
                            webView.loadUrl("javascript: " + callback.getString("function") + "()");
                        }
                        break;

                    case "loadgps":
                        // Same flow as "loadgpsnavigation" but with balanced-power accuracy.
                        loadLocation(param, callback, id, false);
                        break;

                    case "loadgpsnavigation":
                        // Navigation mode requests high accuracy and shorter update intervals.
                        loadLocation(param, callback, id, true);
                        break;

                    case "loadBeacon":
                        break;
                    //다운로드 기능
                    case "filedownload":
                        // Without storage permission the download is not started: the user either
                        // gets the settings snackbar or a request with code 101, and the page has
                        // to send "filedownload" again afterwards.
                        if( ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // 이전에 권한을 거절한 사람이 다시 권한 허용을 요청하는 경우에 실행되는 곳
                                Snackbar snackbar = Snackbar.make(webView, R.string.storage_permission_info, -2);
                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 앱 설정 화면 열기
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                        startActivity(intent);
                                    }
                                });
                                snackbar.show();
                            } else {
                                // 최초로 권한 허용 요청했을 때
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        101);
                            }
                            // Leaves the switch before the download code, but a callback "script"
                            // below still runs.
                            break;
                        }
                    //api 호출
                        String callbackFunction    = null;
                        try {
                            if (callback == null || !callback.has("function")) {
                                callbackFunction = null;
                            } else {
                                callbackFunction = callback.getString("function");
                            }
                            // Missing keys become empty strings rather than failing the request.
                            String filePath = param.has("filePath") ? param.getString("filePath") : "";
                            String serviceUrl = param.has("serviceURL") ? param.getString("serviceURL") : "";
                            String bis = param.has("bis") ? param.getString("bis") : "";
                            // Keeps the text after the last '\' or '/', e.g. "docs\\a\\report.pdf"
                            // gives "report.pdf"; with no separator both indexes are -1, so
                            // max(-1,-1)+1 = 0 and the whole path is kept.
                            final String fileName = filePath.substring(Math.max(filePath.lastIndexOf("\\"), filePath.lastIndexOf("/")) + 1);

                            // Final copies are needed because the anonymous DownloadCallback reads
                            // them after this method returns.
                            final String callbackName = callbackFunction; //async 에서 접근 하기 위해서
                            final String callbackId = id;

                            // Both callbacks run on the main thread from onPostExecute, so they
                            // may touch the WebView and start activities.
                            FileDownloadTask task = new FileDownloadTask(new DownloadCallback() {
                                @Override
                                public void onSuccess(String filePathName) {
                                    if (callbackName != null && !callbackName.isEmpty()) {
                                        // Reports success as callbackName('id',
                                        // {'status':{'succeed':true,'code':''}}) before trying to
                                        // open the file.
                                        webView.loadUrl("javascript: " + callbackName + "('" + callbackId + "', {'status' : {'succeed' : true,'code' : ''}})");
                                    }

                                    // filePathName is the name actually written, which may carry
                                    // the "01" prefix added on a name clash.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    //경로에 있는 파일에 대한 intent 만들거야.
                                    File downdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    File file = new File(downdir, filePathName);

                                    //uri로 파일 정보를 만들어주는데 FileProvider로 만들어줌.
                                    Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                                    intent.setData(fileUri);
                                    //uri 권한 줌.
                                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    // Checking for a handler first avoids
                                    // ActivityNotFoundException; without a viewer only a toast is
                                    // shown.
                                    if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    if (callbackName != null && !callbackName.isEmpty()) {
                                        // The task's error text is put inside single quotes as the
                                        // "code" value.
                                        webView.loadUrl("javascript: " + callbackName + "('" + callbackId + "', {'status' : {'succeed' : false,'code' : '" + errorMessage + "'}})");
                                    }
                                }
                            });

                            // Argument order must match doInBackground: service URL, bis, full
                            // file path, file name.
                            task.execute(serviceUrl, bis, filePath, fileName);

                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (!(callbackFunction == null || callbackFunction.isEmpty())) {
                                webView.loadUrl("javascript: " + callbackFunction + "('" + id + "', {'status' : {'succeed' : false,'code' : '" + e.getMessage() + "'}})");
                            }
                        }
                        break;
                    }

                // Runs for every parsed message, known action or not, and after the action's own
                // reply.
                if (!(callback == null || !callback.has("script"))) {
                    webView.loadUrl("javascript: " +
                            callback.getString("script"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Logged whether or not the message was handled.
        Log.i("onPostMessage", message);
    }

    //권한 리스트 처리
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive after detach are dropped because the location flow needs the
        // activity.
        if (!isAdded()) {
            return;
        }

        // Only the location request (code 100) is handled; granted resumes the parked request at
        // the settings check, while denied or an empty result array (a cancelled dialog) answers
        // "nopermission".
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationWithSettings(pendingLocationCallback, pendingLocationNavigation);
            } else {
                pendingLocationCallback.onLocation(0, 0, false, "nopermission");
            }
        }
    }

    /**
     * onShowFileChooser exists only from API 21, hence the target annotation.
     */
    @TargetApi(21)
    class FileChooserClient extends WebChromeClient {

        /**
         * Returns true only when a chooser activity was started, which commits this client to
         * answering filePathCallback later; false tells WebView this callback will not be used.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            if(ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Any older single-Uri request is answered with null first, so only one upload
                // waits at a time.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
                fileUploadCallbacks = filePathCallback;

                // createIntent builds the picker intent from the page's file input parameters.
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 1 is what onActivityResult matches to deliver the chosen file.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    // With no picker app, both callbacks are dropped and false is returned so
                    // WebView does not wait for an answer.
                    fileUploadCallback = null;
                    Toast.makeText(getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    fileUploadCallbacks = null;
                    return false;
                }
                return true;
            } else{
                // 권한이 없을 경우
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 이전에 권한을 거절한 사람이 다시 권한 허용을 요청하는 경우에 실행되는 곳
                    Snackbar snackbar = Snackbar.make(WebViewFragment.this.webView, R.string.storage_permission_info, -2);
                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 앱 설정 화면 열기
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                } else {
                    // 최초로 권한 허용 요청했을 때
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }
                // No chooser is shown without storage permission, so the user must pick the file
                // input again after granting.
                return false;
            }
        }
    }

    /**
     * Applies one colour to the status bar (Lollipop and later) and to the fragment's root view;
     * Color.parseColor accepts forms like "#RRGGBB", and an unparsable value throws, which is
     * caught and logged.
     */
    public void setWebBackgroundColor(String color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.parseColor(color));
            }
            getView().setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
            Log.i("WebStatusBarColor", e.getLocalizedMessage());
        }
    }

    /**
     * "black" sets the light-status-bar flag, "white" resets to visible with no flags, and any
     * other value leaves the flags as they are; setSystemUiVisibility replaces the whole flag set,
     * not one bit.
     */
    public void applyStatusBarColor(String color, String systemColor) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.parseColor(color));
            }

            if (systemColor.equals("black")) {
                getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else if (systemColor.equals("white")) {
                getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (Exception e) {
            Log.i("WebStatusBarColor", e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when the activity layout has no R.id.drawer_layout.
     */
    public void setDrawerOpen(boolean open) {
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            if (open) {
                drawerLayout.openDrawer(Gravity.LEFT);
            } else {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * Formats the Wi-Fi interface's integer address as dotted text.
     */
    public String getLocalIpAddress() {
        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip;
    }

    /**
     * Hands the back key to the page's own onBackPressed function.
     */
    public void notifyBackPressed() {
        webView.loadUrl("javascript: onBackPressed();");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the page it is visible again; the page must define onForeground.
        webView.loadUrl("javascript: onForeground();");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the page it is leaving the foreground; the page must define onBackground.
        webView.loadUrl("javascript: onBackground();");
    }

    @Override
    public void onLowMemory() {
        // Cancelling stops any running location fix and frees its work; a new source is needed
        // because a cancelled token stays cancelled.
        cancellationTokenSource.cancel();
        cancellationTokenSource = new com.google.android.gms.tasks.CancellationTokenSource();
        super.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 2 is the location-settings dialog; RESULT_OK means the user turned location on, so
        // the fix is fetched directly without checking settings again.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                fetchLastLocation(pendingLocationCallback, pendingLocationNavigation);
            } else {
                // Declining the dialog answers the parked request with "gpsoff".
                pendingLocationCallback.onLocation(0, 0, false, "gpsoff");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes, or a result with no waiting upload, go to the default handling.
            if (requestCode != 1 || fileUploadCallbacks == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            // Stays null on cancel or when nothing came back; the callback is still answered
            // below, so WebView stops waiting either way.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    // A null intent with RESULT_OK falls back to pendingFilePath, as a capture
                    // flow returns no data.
                    if (pendingFilePath != null) {
                        results = new Uri[]{Uri.parse(pendingFilePath)};
                    }
                } else {
                    // Only the intent's main data URI is used, so at most one file is returned.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            if (fileUploadCallbacks != null) {
                fileUploadCallbacks.onReceiveValue(results);
                fileUploadCallbacks = null;
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Old platforms deliver a single Uri instead of an array.
            if (requestCode == 1 && fileUploadCallback != null) {

                if (requestCode != 1 || fileUploadCallback == null) {
                    return;
                }
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (intent == null) {
                            // A null intent falls back to cameraUri, as for a capture with no
                            // returned data.
                            result = cameraUri;
                        } else {
                            result = intent.getData();
                        }
                    } catch (Exception e) {
                        // Any failure while reading the result is shown as a toast, and the
                        // callback still gets null.
                        Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }

                }

                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
                return;
            }

            // Results this fragment does not own go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // webview client 선언
    class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The overlay also goes away here, even if the page never sends "closeloading".
            hideLoading();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the dialog; failed images, scripts and other
            // subresources are ignored.
            if (request.isForMainFrame()) showLoadFailedDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }
    }

    /**
     * Needs callback.function; without it nothing is requested. The reply callback is built first
     * so the permission path can either use it at once or park it.
     */
    private void loadLocation(JSONObject param, JSONObject callback, final String id, final boolean navigation) throws JSONException {
        if (callback == null || !callback.has("function")) {
            return;
        }

        final String function = callback.getString("function");

        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocation(double latitude, double longitude, boolean succeed, String error) {
                // The fix may arrive after the fragment is detached, when getActivity and
                // getString are unusable.
                if (!isAdded()) {
                    return;
                }

                AddressResolver addressResolver = new AddressResolver(getActivity());
                // The resolved text is split on "~," and only its first piece is sent as the
                // address.
                String address[] = addressResolver.resolve("kr", latitude, longitude).split("~,");

                if (function != null) {
                    JSONObject returnObject = new JSONObject();

                    try {
                        JSONObject statusObject = new JSONObject();
                        statusObject.put("succeed", succeed);

                        if (!succeed) {
                            statusObject.put("error", error);
                            String message;

                            // Maps the internal error code to a localized message for the page;
                            // unknown codes such as "gpserror" get the generic one.
                            switch (error) {
                                case "mockprovider":
                                    message = getString(R.string.mocked_location);
                                    break;

                                case "nopermission":
                                    message = getString(R.string.noGPSAuth);
                                    break;

                                case "gpsoff":
                                    message = getString(R.string.gps_off);
                                    break;

                                default:
                                    message = getString(R.string.gps_error);
                                    break;
                            }

                            statusObject.put("message", message);
                        }

                        returnObject.put("status", statusObject);

                        JSONObject dataObject = new JSONObject();
                        // Coordinates are sent as strings; failures other than "mockprovider" send
                        // 0.0 for both.
                        dataObject.put("latitude", String.valueOf(latitude));
                        dataObject.put("longitude", String.valueOf(longitude));
                        dataObject.put("address", address[0]);

                        returnObject.put("data", dataObject);

                        String afterEventName = "";

                        // afterEventName is echoed back as given, or as an empty string when param
                        // lacks it.
                        if (param != null && param.has("afterEventName")) {
                            afterEventName = param.getString("afterEventName");
                        }

                        returnObject.put("afterEventName", afterEventName);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Example: a "gpsoff" failure for id "7" runs function("7",
                    // {"status":{"succeed":false,"error":"gpsoff","message":...},"data":{"latitude":"0.0","longitude":"0.0","address":...},"afterEventName":""}).
                    webView.loadUrl("javascript: " + function + "(\"" + id + "\", " + returnObject.toString() + ")");
                }
            }
        };

        // With permission already granted, the flow goes straight to the settings check.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationWithSettings(locationCallback, navigation);
        } else {
            // Parked before asking, so onRequestPermissionsResult can resume or fail this request.
            pendingLocationCallback = locationCallback;
            pendingLocationNavigation = navigation;

            // When a rationale is due, the page gets "nopermission" at once and the snackbar
            // offers the app settings; no permission request follows, so the parked callback is
            // not resumed.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationCallback.onLocation(0, 0, false, "nopermission");
                Snackbar snackbar = Snackbar.make(webView, R.string.location_permission_info, -2);

                snackbar.setAction(R.string.ui_setting_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                });

                snackbar.show();
            } else {
                // Code 100 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        }
    }

    private void requestLocationWithSettings(final LocationCallback callback, final boolean navigation) {
        // A helper built from a null activity would fail, so detached calls are dropped.
        if (!isAdded()) {
            return;
        }

        LocationHelper helper = new LocationHelper(getActivity());
        helper.requestLocation(callback, navigation);
    }

    /**
     * Checks that location is on and, when it is off, asks Play services whether the user can
     * switch it on from a dialog.
     */
    class LocationHelper {
        private LocationManager locationManager;
        private com.google.android.gms.location.LocationRequest locationRequest;
        private com.google.android.gms.location.LocationSettingsRequest settingsRequest;
        private com.google.android.gms.location.SettingsClient settingsClient;
        private Context context;

        public LocationHelper(Context c) {
            context = c;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(context);
        }

        /**
         * With the GPS provider already enabled the fix is fetched directly; otherwise a settings
         * check runs first.
         */
        public void requestLocation(final LocationCallback callback, final boolean navigation) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // gps on
                fetchLastLocation(callback, navigation);
            } else {
                // gps off
                locationRequest = com.google.android.gms.location.LocationRequest.create();
                // Navigation uses high accuracy with a 10 000 ms interval and 2 000 ms fastest
                // interval; otherwise balanced power with 5 000 ms and 1 000 ms.
                locationRequest.setPriority(navigation ? com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY : com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval((navigation ? 10 : 5) * 1000);
                locationRequest.setFastestInterval((navigation ? 2 : 1) * 1000);

                com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                builder.setAlwaysShow(true);
                settingsRequest = builder.build();

                com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);

                // Binding the listeners to the activity lets Play services drop them when the
                // activity stops.
                task.addOnSuccessListener((Activity) context, new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onSuccess(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
                        // gps on
                        fetchLastLocation(callback, navigation);
                    }
                });

                task.addOnFailureListener((Activity) context, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure is assumed to be an ApiException carrying a settings status
                        // code.
                        int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                        switch (statusCode) {

                            //사용자가 비활성화였을 때 (해결 가능한 상태 코드 6)
                            case 6:

                                // For the resolution-required status (6), the request is parked
                                // and the system dialog is launched through the fragment with code
                                // 2, so its result reaches this fragment's onActivityResult; the
                                // return skips the "gpsoff" reply below.
                                try {
                                    com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) e;

                                    //Show the dialog, and check the result in onActivityResult().
                                    pendingLocationCallback = callback;
                                    pendingLocationNavigation = navigation;

                                    startIntentSenderForResult(
                                            resolvable.getResolution().getIntentSender(),
                                            2,
                                            null,
                                            0,
                                            0,
                                            0,
                                            null
                                    );
                                    return;
                                } catch (IntentSender.SendIntentException sendEx) {
                                    Log.i("ContentValues", "PendingIntent unable to execute request.");
                                }
                                break;

                            default:
                                Log.e("ContentValues", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                                break;
                        }
                        // Reached for other status codes, or when the dialog could not be
                        // launched.
                        callback.onLocation(0, 0, false, "gpsoff");
                    }
                });
            }
        }
    }

    /**
     * Requests a fresh fix with getCurrentLocation, not a cached one, and maps the outcome onto
     * the LocationCallback contract.
     */
    private void fetchLastLocation(final LocationCallback callback, boolean navigation) {
        if (!isAdded()) {
            return;
        }

        // gps on
        com.google.android.gms.location.LocationServices
                .getFusedLocationProviderClient(getActivity())
                .getCurrentLocation(
                        navigation ? com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY : com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                        cancellationTokenSource.getToken())
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
                        // An unsuccessful task or a null location, meaning no fix could be
                        // obtained, is reported as "gpserror" with zero coordinates.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            // gps error
                            callback.onLocation(0, 0, false, "gpserror");
                            return;
                        }

                        // A mocked location is reported as a failure but still carries its
                        // coordinates.
                        if (task.getResult().isFromMockProvider()) {
                            callback.onLocation(task.getResult().getLatitude(), task.getResult().getLongitude(), false, "mockprovider");
                        } else {
                            // gps success
                            callback.onLocation(task.getResult().getLatitude(), task.getResult().getLongitude(), true, null);
                        }
                    }
                });
    }

    /**
     * Results of FileDownloadTask, delivered on the main thread.
     */
    interface DownloadCallback {
        void onSuccess(String filePathName);
        void onFailure(String errorMessage);
    }

    /**
     * Arguments are (service URL, bis, full file path, file name); the background step returns
     * "Success" or an exception message, and onPostExecute turns that into one callback.
     */
    class FileDownloadTask extends AsyncTask<String, String, String> {
        private DownloadCallback callback;
        /**
         * Kept as a field because a name clash can change it, and onPostExecute must report the
         * name actually written.
         */
        String fileName;

        FileDownloadTask(DownloadCallback cb) {
            callback = cb;
        }

        @Override
        protected String doInBackground(String... params) {
            int count;

            try {
                String serviceUrl = params[0];
                String bis = params[1];
                String filePath = params[2];
                fileName = params[3];

                String api = "/FlexSvc/api/FileDownload";
                // Only the file path is URL-encoded as UTF-8, e.g. "a b.txt" becomes "a+b.txt";
                // the other values are inserted as they are.
                String parameter = "?SessionId=" + UserValues.appVersion + "&ServerId=" + bis + "&FileFullPath=" + URLEncoder.encode(filePath, "UTF-8");

                // The service URL is joined directly to the API path, so it should not end with a
                // slash.
                URL url = new URL(serviceUrl + api + parameter);

                InputStream is = url.openStream();
                BufferedInputStream inputStream = new BufferedInputStream(is);

                File downloadDir;
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadDir, fileName);

                // A clash adds one "01" prefix, e.g. "report.pdf" becomes "01report.pdf"; the new
                // name is not checked again and is opened for writing as it is.
                if (file.exists()) {
                    fileName = "01" + fileName;
                    file = new File(downloadDir, fileName);
                }

                // A name that resolves outside Downloads, e.g. one containing "../", stops here
                // and comes back as a failure with this message.
                if (!isInsideDirectory(downloadDir, file)) {
                    inputStream.close();
                    throw new IOException("Invalid file name: " + fileName);
                }

                FileOutputStream outputStream = new FileOutputStream(file);

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] data = new byte[1024];
                while ((count = inputStream.read(data, 0, 1024)) != -1) {
                    outputStream.write(data, 0, count);
                }
                outputStream.close();
                inputStream.close();

                return "Success";

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The exception message becomes the failure code sent to the page.
                return e.getMessage();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.getMessage();

            } catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        /**
         * Compares canonical paths so "." and ".." segments are resolved first; the added
         * separator stops a sibling such as "Downloads2" from passing as inside "Downloads".
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result other than the exact string "Success" counts as failure.
            if ("Success".equals(result)) {
                callback.onSuccess(fileName);
            } else {
                callback.onFailure(result);
            }
        }
    }

    /**
     * Implemented by the hosting activity to take over the flows that leave the page.
     */
    public interface HostCallbacks {
        void onLogout();
        void onSessionExpired();
        void onLoadFailed();
        void onBackStep();
    }

    /**
     * Called from onPageFinished and "closeloading"; repeated calls just hide the views again.
     */
    private void hideLoading() {
        loadingImage.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);

        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
    }

    /**
     * Shows a non-cancelable OK box; whatever result it reports, the host's onLoadFailed is
     * called, if a host is attached.
     */
    private void showLoadFailedDialog() {
        MessageBox messageBox = new MessageBox(getActivity());
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(int result) {
                if (host != null) {
                    host.onLoadFailed();
                }
            }
        };

        messageBox.setMessage(getString(R.string.scanarioLoadFailed));
       messageBox.setResultListener(resultListener);
        messageBox.setType("MsgBoxTypeOK");
        messageBox.setCancelable(false);
        messageBox.show(getActivity());
    }
}
