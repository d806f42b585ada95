/*
 * Receives a string result together with whether the operation succeeded.
 */
package kr.co.lanleto.companity.callback;

public interface ResultCallback {
    void onResult(String result, boolean success);
}
