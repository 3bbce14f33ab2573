/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name with a
 * KeyStore, an RSA KeyPairGenerator taking KeyPairGeneratorSpec and an AES KeyGenerator taking
 * KeyGenParameterSpec, its entries kept in memory. The start and the tests install it, as the device
 * has it; no app class does.
 */
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider
{
    private static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<String, KeyStore.Entry>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider, after the platform's, with an empty store: a device's first start. */
    public static void install()
    {
        Security.removeProvider("AndroidKeyStore");
        entries.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry)
            {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            KeyStore.Entry entry = entries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // Gives no creation date for any entry; the device keystore reports when each key was
            // made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi
    {
        private String alias;

        @Override
        public void initialize(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Always 2048 bits: the spec's key size is ignored, while the device keystore
                // generates the size the KeyPairGeneratorSpec asks for.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())}));
                return pair;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi
    {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            // Always 256 bits, ignoring the spec's key size, and the key bytes can be read back. A
            // device keystore key gives no encoded bytes.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            entries.put(alias, new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /** The self-signed certificate that a device keeps with a key pair, reduced to its public key. */
    private static final class KeyCertificate extends Certificate
    {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey)
        {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded()
        {
            // Returns the encoded public key, not the DER of an X.509 certificate as a device
            // certificate would.
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key)
        {
        }

        @Override
        public void verify(PublicKey key, String sigProvider)
        {
        }

        @Override
        public String toString()
        {
            return "Certificate of " + publicKey;
        }

        @Override
        public PublicKey getPublicKey()
        {
            return publicKey;
        }
    }
}
