/*
 * Decrypts an AES-encrypted file from the app cache into a matching Temp folder on a background
 * thread, then reports the outcome to a listener on the main thread. execute takes the filename
 * first and the subdirectory second. decryptToCache reads cacheDir + subdir + filename and writes
 * cacheDir/Temp + subdir + filename. A missing input file or an IOException during the copy yields
 * false.
 */
package kr.co.lanleto.companity.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DecryptFileTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private DecryptListener listener;

    public DecryptFileTask(Context context, DecryptListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public interface DecryptListener
    {
        void onDone(boolean success);
    }

    @Override
    protected Boolean doInBackground(String... strings)
    {
        try
        {
            // strings[0] is the filename and strings[1] the subdirectory; both must be supplied.
            return decryptToCache(strings[0], strings[1]);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread once doInBackground has returned.
        listener.onDone(success);
    }

    private boolean decryptToCache(String filename, String subdir) throws IOException
    {
        File cachePath = context.getCacheDir();
        // subdir is appended directly to the cache path, so it needs a leading separator.
        // Backslashes become the platform separator, e.g. \Org\Docs becomes /Org/Docs.
        String path = cachePath + (subdir.replace("\\", File.separator)) + File.separator + filename;
        File file = new File(path);
        String secret_key = "YOUR_SECRET_KEY";
        byte[] key = secret_key.getBytes("UTF-8");
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The AES key is the first 16 bytes of the 20-byte SHA-1 digest of the key string's UTF-8
        // bytes, which gives a 128-bit key.
        key = Arrays.copyOf(sha.digest(key), 16);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        FileInputStream fileinputstream = null;
        try {
            fileinputstream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } CipherInputStream cipherInputStream = new CipherInputStream(fileinputstream, cipher);

        // Mirrors the input subdirectory under Temp and creates it if it is absent.
        File newFile = new File(cachePath + File.separator + "Temp" + (subdir.replace("\\", File.separator)) + File.separator);
        if(!newFile.exists()){newFile.mkdirs();}
        File outFile = new File(newFile, filename);
        boolean done = false;
        // Closing the cipher stream closes the file stream under it.
        try (cipherInputStream; FileOutputStream fileoutputstream = new FileOutputStream(outFile)) {
            byte[] bytes = new byte[1024];
            int len = 0;
            // read returns -1 at the end of the stream; a 0-byte read just writes nothing.
            while ((len = cipherInputStream.read(bytes)) >= 0)
            {
                fileoutputstream.write(bytes, 0, len);
            }
            done = true;
        } finally {
            // If copying throws, the partial output is deleted before the exception reaches
            // doInBackground, which then returns false.
            if (!done) outFile.delete();
        }
        return true;
    }
}
