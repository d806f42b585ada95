/*
 * Signals that an asynchronous operation has finished, with no result value.
 */
package kr.co.lanleto.companity.callback;

public interface CompletionCallback {
    void onComplete();
}
