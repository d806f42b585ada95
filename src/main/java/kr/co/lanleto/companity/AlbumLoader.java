/*
 * Builds the list of image or video albums by querying the MediaStore twice and concatenating the
 * results, with external storage first and internal storage second. Each query walks its rows
 * newest first and groups file paths under their bucket. As a result, every album's path list is
 * newest first and its first path is its most recent item.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import kr.co.lanleto.companity.body.Album;

public class AlbumLoader {
    public static ArrayList<Album> loadAlbums(Context context, boolean isImage) {
        ArrayList<Album> list = new ArrayList<>();
        // The two lists are appended without merging, so a bucket id found on both volumes appears
        // as two separate albums.
        list.addAll(loadExternalAlbums(context, isImage));
        list.addAll(loadInternalAlbums(context, isImage));

        return list;
    }

    private static ArrayList<Album> queryAlbums(Context context,
                                                boolean isImage,
                                                boolean internalStorage)
    {
        Uri uri;

        // The two flags pick one of four content URIs: images or videos, on the internal or
        // external volume.
        if (isImage) {
            if (internalStorage) {
                uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        } else {
            if (internalStorage) {
                uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        }

        ArrayList<Album> list = new ArrayList<>();
        // Kept parallel to list: the bucket id at index i belongs to the album at index i, which
        // lets indexOf find an album's slot.
        ArrayList<String> bucketIdList = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID
        };

        // Sorting by DATE_ADDED descending puts each album's newest file first in its path list. A
        // null cursor skips the loop and yields an empty list.
        Cursor c = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            int indexPath = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            int indexBucketId = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int indexBucketName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            // group the media paths by bucket, keeping the order of first appearance
            while (c.moveToNext()) {
                String path = c.getString(indexPath);
                String id = c.getString(indexBucketId);
                // This is a linear search over the ids seen so far. For rows in buckets A, B, A
                // the result is album A with two paths, then album B with one.
                int index = bucketIdList.indexOf(id);
                if (index == -1) {
                    Album album = new Album();
                    album.setBucketId(id);
                    album.setName(c.getString(indexBucketName));
                    album.setPaths(new ArrayList<>());
                    album.getPaths().add(0, path);
                    list.add(album);
                    bucketIdList.add(id);
                } else {
                    list.get(index).getPaths().add(path);
                }
            }
            c.close();
        }

        return list;
    }

    private static ArrayList<Album> loadExternalAlbums(Context context, boolean isImage) {
        return queryAlbums(context, isImage, false);
    }

    private static ArrayList<Album> loadInternalAlbums(Context context, boolean isImage) {
        return queryAlbums(context, isImage, true);
    }
}
