package kr.co.lanleto.companity.Search;

import java.io.Serializable;

/**
 * A web page chosen as a link attachment: returned by SearchActivity under "searchItem".
 */
public class SearchItem implements Serializable {

    private String title;
    private String snippet;
    private String url;
    private String thumbnail;

    public SearchItem(String title, String snippet, String url, String thumbnail) {
        this.title = title;
        this.snippet = snippet;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
