/*
 * Shows a MessageBox and waits for its answer on the calling thread without returning to the
 * caller. showBlocking runs a nested Looper.loop(); when a button calls onResult, the result is
 * stored and a message is posted to the static handler, whose LooperExitException unwinds that
 * loop so showBlocking can return the stored code.
 */
package kr.co.lanleto.companity.r0;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.co.lanleto.companity.main.LooperExitException;

public class BlockingMessageBox implements ResultListener {

    private int result;

    private Context context;

    // Throwing here unwinds the nested Looper.loop() in showBlocking
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            throw new LooperExitException();
        }
    };

    MessageBox messageBox;

    public BlockingMessageBox(Context context) {

        this.context = context;
    }

    public int showBlocking(String message, String title, String type) {
        messageBox = new MessageBox(this.context);
        messageBox.setResultListener(this);
        messageBox.setType(type);
        messageBox.setMessage(message);
        messageBox.setTitle(title);
        messageBox.show(context);
        messageBox.setCancelable(false);

        try {
            // Blocks here, still dispatching UI events, until the handler's exception ends the
            // loop.
            Looper.loop();
        } catch(LooperExitException e) {
        }

        // Holds the code written by onResult: 1, 0 or 2 depending on the button.
        return result;
    }

    @Override
    public void onResult(int result) {

        this.result = result;

        // Ends the nested loop in showBlocking
        handler.sendMessage(handler.obtainMessage());
    }
}
