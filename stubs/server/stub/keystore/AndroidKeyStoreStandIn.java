/*
 * Keeps EC key pairs in one static map in memory, which the generator fills under the spec's alias
 * and the store reads. install() empties the map, so every install starts with no keys, whereas
 * the device's keys outlive the process.
 */
package stub.keystore;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's "AndroidKeyStore" security provider, which only a device has (the
 * JVM that runs the tests has none): a KeyStore of EC key pairs made by the provider's
 * KeyPairGenerator ("EC", initialised with a KeyGenParameterSpec naming the alias), kept in memory.
 * A key's certificate is only its public key's holder. install() adds it to java.security.Security.
 */
public class AndroidKeyStoreStandIn extends java.security.Provider {

    static final Map<String, KeyPair> keys = new HashMap<>();

    public static void install() {
        keys.clear();
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is taken from the spec; the device's generator also applies the
            // spec's key size, purposes and digests, which are ignored here.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair is always a software secp256r1 pair from BouncyCastle, whatever the
                // spec names.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final KeyPair pair = keys.get(alias);
            if (pair == null)
                return null;
            // This is not a certificate: getEncoded gives the public key's encoding and both
            // verify methods accept anything, where the device gives a self-signed X.509
            // certificate.
            return new Certificate("X.509") {
                public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                public void verify(PublicKey key) { }
                public void verify(PublicKey key, String sigProvider) { }
                public String toString() { return pair.getPublic().toString(); }
                public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }
}
