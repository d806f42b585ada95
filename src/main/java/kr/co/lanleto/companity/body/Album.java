package kr.co.lanleto.companity.body;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One media bucket as AlbumLoader groups it: the bucket id, its display name, the paths newest
 * first, and how many of them the picker has selected. Serializable because MediaPickerActivity
 * passes it in the "AlbumDetails" extra.
 */
public class Album implements Serializable {
    private String bucketId;
    private String name;
    private ArrayList<String> paths;
    private int selectedCount;

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }
}
