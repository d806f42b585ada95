/*
 * Runs fingerprint authentication through FingerprintManagerCompat, using an elliptic-curve key
 * pair stored in the Android key store under keyName, and forwards the scanner's callbacks to a
 * FingerprintListener. The expected order is: construct, setListener, initKeyStore (which creates
 * the cancellation signal, loads the store and obtains the key generator), ensureKeyExists or
 * createKey, then authenticate. authenticate wraps a Signature initialised with the private key in
 * a CryptoObject, so the scan is tied to that key. Calling later methods before initKeyStore, or
 * authenticate before setListener, fails on null fields. cancelListening stops an active scan.
 */
package app.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;

/**
 * A fingerprintManager wrapper class that can be used couple of times. Caller is responsible
 * to call #cancelListening when it wants to release resources.
 */
public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback
{

    private FingerprintManagerCompat fingerprintManager;
    private Context context;
    private FingerprintListener listener;
    private CancellationSignal cancellationSignal;
    private KeyPairGenerator keyPairGenerator;
    private KeyStore keyStore;
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private Signature signature;
    private String keyName;
    /**
     * onUnavailable comes from authenticate when the signature cannot be set up; the other three
     * mirror the system callbacks in this class.
     */
    public interface FingerprintListener
    {
        void onSuccess();
        void onError(String message);
        void onHelp(String helpMessage);
        void onUnavailable();
    }

    @Override
    public void onAuthenticationFailed()
    {
        super.onAuthenticationFailed();
        // Only logged: the listener hears nothing about a finger that does not match, and the
        // system keeps listening for another try.
        Log.i("skTest", "onAuthenticationFailed ");
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        super.onAuthenticationError(errMsgId, errString);
        // 5 is the cancel that cancelListening itself causes
        if (errMsgId != 5)
        {
            // Every other error ends the scan and reaches the listener as text.
            listener.onError(errString.toString());
        }
    }


    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
    {
        super.onAuthenticationSucceeded(result);
        // Success is reported without the result, so the authorised Signature is not passed on.
        listener.onSuccess();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        super.onAuthenticationHelp(helpMsgId, helpString);
        listener.onHelp(helpString.toString());
    }

    /**
     * FingerPrint Authenticator class starts listening to the fingerprint scan input events after
     * #authenticate is called.
     *
     * @param context Application context required to get the fingerPrintManager and KeyGuardManager
     * @param keyName Alias of the key in the Android key store.
     */
    public FingerprintAuthenticator(Context context, String keyName)
    {
        // Only stores values; the key store, the generator and the cancellation signal are set up
        // by initKeyStore.
        this.context = context;
        this.keyName = keyName;
        this.fingerprintManager = FingerprintManagerCompat.from(context);
    }

    public void setListener(FingerprintListener listener)
    {
        this.listener = listener;
    }

    /**
     * Whether the keyguard is secure, fingerPrint support is reported by the fingerPrint manager
     * and the fingerPrint permission is granted.
     *
     * @return yes/no
     */
    public boolean isFingerprintAvailable()
    {
        // Needs API 23 or later, a secure lock screen, hardware with at least one enrolled
        // fingerprint and the USE_FINGERPRINT permission; if any is missing the result is false.
        // It uses a local manager rather than the field.
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Check whether fingerPrint functionality is available or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyguardManager.isKeyguardSecure())
        {

            // Check whether the fingerPrint manager reports any fingerPrint support.
            if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints())
            {
                return false;
            }
            // Check whether fingerPrint permission is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }

        }
        return false;
    }

    public void ensureKeyExists()
    {
        try
        {
            // Generates a key pair only when the alias is missing, so an existing key and its
            // fingerprint binding are kept; key store errors are logged and no key is created.
            if (!keyStore.containsAlias(keyName))
            {
                createKey();
            }
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
            Log.i("skTeest", "exeption" + e);
        }

    }

    public String createKey()
    {

        try
        {
            // The key can sign only after a successful fingerprint scan, and it becomes unusable
            // once a new fingerprint is enrolled.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA512)
                            //require the user to authenticate with a fingerprint to authorize every use of the key
                            .setUserAuthenticationRequired(true)
                            //invalidate the key when a new fingerprint is enrolled
                            .setInvalidatedByBiometricEnrollment(true)
                            .build());

            keyPairGenerator.generateKeyPair();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
            return null;
        }
        try
        {
            // Returns the public key's toString() text, not its encoded bytes, or null when
            // generation or lookup fails.
            return keyStore.getCertificate(keyName).getPublicKey().toString();
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String getPublicKey2()
    {
        try
        {
            // Performs the same lookup as createKey without generating anything, so the alias must
            // already exist.
            return keyStore.getCertificate(keyName).getPublicKey().toString();
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    public void initKeyStore()
    {
        // The only place the signal is created; once cancelled it stays cancelled, and
        // cancelListening then does nothing until initKeyStore makes a new one.
        cancellationSignal = new CancellationSignal();

        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }
        catch (KeyStoreException e)
        {
            // A store that cannot be obtained is fatal and rethrown, while load and generator
            // failures below are only logged, which can leave keyPairGenerator null.
            throw new RuntimeException(
                    "Failed to get an instance of Keystore", e);
        }
        //load keyStore
        try
        {
            keyStore
                    .load(null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }

        // create KeyPairGenerator object
        try
        {
            keyPairGenerator = KeyPairGenerator
                    .getInstance(
                            KeyProperties.KEY_ALGORITHM_EC,
                            "AndroidKeyStore");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }

    }


    public void authenticate()
    {

        // Passes flags 0 and a null handler to the system call, with this object receiving the
        // callbacks; if the signature cannot be set up, no scan starts and the listener gets
        // onUnavailable.
        if (initSignature())
        {
            cryptoObject = new FingerprintManagerCompat.CryptoObject(signature);

            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
        }
        else
        {
            listener.onUnavailable();
        }
    }

    public void cancelListening()
    {
        // The guard makes a repeated call on an already cancelled signal do nothing.
        if (!cancellationSignal.isCanceled())
            cancellationSignal.cancel();
    }


    /**
     * Initialization of the signature class is required to create a cryptoObject which is required for starting
     * Fingerprint authentication.
     */
    public boolean initSignature()
    {
        PrivateKey key = null;
        try
        {
            keyStore.load(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            signature = Signature.getInstance("SHA256withECDSA");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        try
        {
            // Key store entries are read with no password; an alias that does not exist leaves key
            // null.
            key = (PrivateKey) keyStore.getKey(keyName, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Initialising for signing does not need a scan yet, but it throws a subclass of
            // InvalidKeyException when a new enrollment has invalidated the key, so false is
            // returned in that case too.
            signature.initSign(key);
            return true;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            return false;
        }
    }



}
