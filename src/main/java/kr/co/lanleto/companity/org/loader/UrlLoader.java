package kr.co.lanleto.companity.org.loader;

/**
 * Marks that a thumbnail download started by AppUtils.loadThumbnail is under way; the thumbnail
 * load listener clears it when the load ends.
 */
public class UrlLoader {

    public static boolean loading = false;
}
