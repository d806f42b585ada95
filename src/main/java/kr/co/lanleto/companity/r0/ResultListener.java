/*
 * Receives the int code of the button pressed in a message box.
 */
package kr.co.lanleto.companity.r0;

public interface ResultListener {
    void onResult(int result);
}
