/*
 * Checks that a file uploaded through FileTransfer to the test ERP server comes back unchanged
 * when downloaded. A small UTF-8 file is written to the app's files folder and uploaded, and its
 * reported name and size are checked. It is then downloaded into the cache folder and compared
 * byte for byte. Both transfers report through listener callbacks, so the test stores each result
 * in an AtomicReference and polls with waitFor until that reference is set.
 */
package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.MobileQueryTest;
import app.upload.UploadResult;
import kr.co.lanleto.companity.ErpServerRule;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    @Test
    public void uploadedFileComesBackByDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The size is checked in bytes, not characters: these 7 characters encode to 17 UTF-8
        // bytes (5 Hangul at 3 bytes each, plus 2 spaces).
        byte[] content = "사진 대신 글".getBytes(StandardCharsets.UTF_8);
        File local = new File(context.getFilesDir(), "photo.jpg");
        Files.write(local.toPath(), content);
        AtomicReference<UploadResult> uploaded = new AtomicReference<>();
        AtomicReference<Boolean> downloaded = new AtomicReference<>();
        FileTransfer transfer = new FileTransfer(context, new FileTransfer.TransferListener() {
            @Override
            public void onUploadResult(UploadResult result) {
                uploaded.set(result);
            }

            @Override
            public void onComplete(boolean success) {
                downloaded.set(success);
            }

            @Override
            public void onCompleteWithPath(boolean success, String realRootPath, String realFileName) {
            }
        });
        // The assertion below expects the upload result to name only the last path segment.
        String remote = "D:\\\\ErpFiles\\\\Companity\\\\2002_1photo.jpg";

        transfer.upload(erp.server.url() + "upload", remote, local.getAbsolutePath());
        MobileQueryTest.waitFor(() -> uploaded.get() != null);
        assertEquals("2002_1photo.jpg", uploaded.get().getFileName());
        assertEquals(content.length, uploaded.get().getFileSize());

        transfer.download(erp.server.url() + "download", "\\Companity", "copy.jpg", remote, "", "");
        MobileQueryTest.waitFor(() -> downloaded.get() != null);
        assertTrue(downloaded.get());
        // The remote file lands under the cache folder's Temp directory, below the root folder
        // given to download.
        assertArrayEquals(content, Files.readAllBytes(new File(context.getCacheDir(), "Temp/Companity/copy.jpg").toPath()));
    }
}
