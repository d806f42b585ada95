package kr.co.lanleto.companity;

/**
 * Interface for defining behaviour when the back button is pressed on a fragment.
 */
public interface BackPressHandler {
    /**
     * Called when back is pressed.
     * If the back action is handled, return TRUE, otherwise false.
     * @return Returns TRUE if the implementing fragment handles the back event, otherwise false.
     */
    boolean onBackPressed();
}
