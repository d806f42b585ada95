package kr.co.lanleto.companity.share;

import app.dataset2.PrefStore;

/**
 * Names the private file that keeps the jump data shared into a program (pgmSeq) for the signed-in
 * user.
 */
public class ShareFileHelper {

    public static String getFileName(PrefStore prefStore, String pgmSeq) {
        return "Share_" + prefStore.getString("key_UserSeq", "") + "_" + pgmSeq;
    }
}
