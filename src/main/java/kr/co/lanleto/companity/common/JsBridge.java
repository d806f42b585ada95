/*
 * Exposes two methods to JavaScript in a WebView and relays each call to a listener through a
 * Handler. JavaScript calls arrive on a background thread, so posting moves listener work to the
 * thread that built the bridge. That thread needs a Looper, normally the main thread.
 */
package kr.co.lanleto.companity.common;

import android.os.Handler;
import android.webkit.JavascriptInterface;

public class JsBridge
{
    //region JsCallback
    public interface JsBridgeListener
    {
        void onPostMessage(String msg);
        void onCanMoveBack(boolean canMoveBack);
    }
    //endregion

    private JsBridgeListener listener;
    private Handler handler = new Handler();

    public JsBridge(JsBridgeListener listener)
    {
        this.listener = listener;
    }

    @JavascriptInterface
    public void postMessage(final String msg)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                listener.onPostMessage(msg);
            }
        });
    }

    @JavascriptInterface
    public void canMoveBack(final boolean canMoveBack)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                listener.onCanMoveBack(canMoveBack);
            }
        });
    }

}
