/*
 * Holds one chosen web page as four strings, filled in by SearchActivity and sent back as an
 * Intent extra, which Serializable makes possible.
 */
package kr.co.lanleto.companity.Search;

import java.io.Serializable;

/**
 * A web page chosen as a link attachment: returned by SearchActivity under "searchItem".
 */
public class SearchItem implements Serializable {

    /**
     * The host of the address, or the whole address when Uri finds no host.
     */
    private String title;
    private String snippet;
    private String url;
    /**
     * SearchActivity sets this to an empty string because it fetches no image.
     */
    private String thumbnail;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
