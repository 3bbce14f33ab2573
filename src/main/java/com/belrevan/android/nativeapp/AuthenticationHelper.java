/*
 * Keeps secrets with keys held in the Android Keystore and starts fingerprint authentication.
 * initialiseKeyStore must run first, because the methods that touch keys use the keyStore field it
 * loads. For passwords, generateKeyPair creates an RSA key pair under an alias, encryptString
 * encrypts with its public key and returns Base64, and decryptString reverses that with the
 * private key. For fingerprints, an AES key that requires user authentication backs a cipher,
 * which is wrapped in a CryptoObject and passed to FingerprintManager, with callbacks going to a
 * FingerprintEventHandler built on the caller's listener. Failures are logged and come back as
 * false or null.
 */
package com.belrevan.android.nativeapp;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

public class AuthenticationHelper {
    /**
     * Null until initialiseKeyStore succeeds. Key methods called before that hit a
     * NullPointerException, which every one except deleteEntry catches and logs.
     */
    private KeyStore keyStore;

    private static final String KeyStoreType = "AndroidKeyStore";
    /**
     * Used with the RSA key pair by encryptString and decryptString. With PKCS#1 padding one
     * doFinal call handles only one RSA block less 11 bytes, so longer input fails.
     */
    private static final String PWD_CIPHER_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_RSA + "/" +
            KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
    /**
     * Must match the block mode and padding that generateFingerprintKey sets on the key, or
     * cipher.init rejects the key.
     */
    private static final String FPR_CIPHER_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    private static final String DistinguishedName = "CN=android.sample, O=Example, C=IE";
    private static final String ENCODING = "UTF-8";

    public boolean initialiseKeyStore(final Context context) {
        try {
            keyStore = KeyStore.getInstance(KeyStoreType);
            // load(null) is how the AndroidKeyStore provider is opened; it takes no stream or
            // password.
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "initialiseKeyStore failed", e);
        }
        return false;
    }

    /**
     * Returns true when the alias already exists, whatever kind of entry it holds, so an existing
     * key is never replaced here.
     */
    public boolean generateKeyPair(final Context context, final String keyAlias) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            // keep an existing key
            if (keyStore.containsAlias(keyAlias)) {
                return true;
            }

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now for three years and carries the public
            // key that encryptString later reads.
            end.add(Calendar.YEAR, 3); // 3 years
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyAlias)
                    .setSubject(new X500Principal(DistinguishedName))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KeyStoreType);
            kpg.initialize(spec);
            kpg.generateKeyPair();

            return true;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "generateKeyPair failed", e);
            return false;
        }
    }

    public void deleteEntry(final Context context, final String keyAlias) {
        try {
            keyStore.deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
            Log.e(NativeApp.applicationName, "deleteEntry failed", e);
        }
    }

    public String encryptString(final Context context, final String keyAlias, final String initText) {
        try {
            // Get the key
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            // A missing alias gives a null entry, which throws a NullPointerException here; a
            // secret-key entry fails the cast above with a ClassCastException. Either is caught,
            // and the method returns null.
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // Encrypt using the public key
            Cipher input = Cipher.getInstance(PWD_CIPHER_TRANSFORMATION);
            input.init(Cipher.ENCRYPT_MODE, publicKey);
            // The text is encoded as UTF-8, and the result as Base64 with line breaks (DEFAULT),
            // which decryptString decodes back.
            byte[] encryptedBytes = input.doFinal(initText.getBytes(ENCODING));
            String encryptedAsBase64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

            return encryptedAsBase64;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "encryptString failed", e);
        }

        return null;
    }

    /**
     * Mirrors encryptString: Base64 text in, UTF-8 string out. It returns null on a missing alias,
     * bad Base64, or ciphertext made with another key.
     */
    public String decryptString(final Context context, final String keyAlias, final String encryptedText) {
        try {
            // Get the key
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // Decrypt using the private key
            Cipher output = Cipher.getInstance(PWD_CIPHER_TRANSFORMATION);
            output.init(Cipher.DECRYPT_MODE, privateKey);
            byte [] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            byte [] decryptedBytes = output.doFinal(encryptedBytes);
            String decryptedAsString = new String(decryptedBytes, 0, decryptedBytes.length, ENCODING);

            return decryptedAsString;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "decryptString failed", e);
        }

        return null;
    }

    /**
     * Checks in this order: sensor present, USE_FINGERPRINT granted, secure lock screen, at least
     * one enrolled fingerprint. The first failing check logs a hint and returns false.
     */
    public boolean isFingerprintAuthenticationAvailable(final Context context) {

        // FingerprintManager and KeyguardManager classes are not available in android versions below 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager fingerprintMgr = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        //Check whether the device has a fingerprint sensor.//
        if (fingerprintMgr == null || !fingerprintMgr.isHardwareDetected()) {
            Log.i(NativeApp.applicationName, "Your device doesn't support fingerprint authentication");
            return false;

        }
        //Check whether the user has granted your app the USE_FINGERPRINT permission.//
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Log.i(NativeApp.applicationName, "Please enable the fingerprint permission");
            return false;
        }

        //Check that the lock screen is secured.//
        if (!keyguardManager.isKeyguardSecure()) {
            Log.i(NativeApp.applicationName, "Please enable lockscreen security in your device's Settings");
            return false;
        }
        else {
            //Check that the user has registered at least one fingerprint//
            if (!fingerprintMgr.hasEnrolledFingerprints()) {
                Log.i(NativeApp.applicationName, "No fingerprint configured. Please register at least one fingerprint in your device's Settings");
                return false;
            }
        }

        return true;
    }

    /**
     * As with generateKeyPair, an existing alias returns true without checking that it holds an
     * AES key.
     */
    public boolean generateFingerprintKey(final Context context, final String keyAlias) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            //Check if we already have our key
            if (keyStore.containsAlias(keyAlias)) {
                // key already exists
                return true;
            }

            //Set the alias of the entry in Android KeyStore where the key will appear
            //and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build();
            // With user authentication required, the key works only through a cipher that a
            // fingerprint prompt authorises. New enrolments or a removed lock screen invalidate
            // it, which getFingerprintCipher handles.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KeyStoreType);
            keyGenerator.init(keyGenParameterSpec);

            //Generate a key to encrypt and decrypt in CBC mode
            keyGenerator.generateKey();
            return true;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "generateFingerprintKey failed", e);
            return false;
        }
    }

    /**
     * retry counts recreate attempts: callers pass 0. After one delete-and-regenerate the
     * recursive call passes 1, so a second invalidation returns null instead of looping.
     */
    public Cipher getFingerprintCipher(final Context context, final String keyAlias, final int retry) {
        try {
            //Create a new instance of Cipher class specifying AES algorithm in CBC mode (block mode)
            //and use PKCS #7 padding scheme
            Cipher cipher = Cipher.getInstance(FPR_CIPHER_TRANSFORMATION);

            //Initialize the cipher in encoding mode by the fetched key
            Key keyspec = keyStore.getKey(keyAlias, null);
            // No IV is supplied in ENCRYPT_MODE, so the keystore provider generates a random one.
            // In this code the cipher is only wrapped in a CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);

            return cipher;
        } catch (KeyPermanentlyInvalidatedException e1) {
            // the key was invalidated: recreate it once and try again
            String msg = "first ";
            if (retry > 0) {
                msg = "repeated ";
            }
            Log.e(NativeApp.applicationName, "getFingerprintCipher " + msg + "exception", e1);

            if (retry > 0) {
                return null;
            }

            deleteEntry(context, keyAlias);
            // If regeneration fails, control falls through to the final return null.
            if (generateFingerprintKey(context, keyAlias)) {
                return getFingerprintCipher(context, keyAlias, retry+1);
            }

        } catch (Exception e2) {
            Log.e(NativeApp.applicationName, "getFingerprintCipher failed", e2);
        }

        return null;
    }

    /**
     * Always uses MainActivity.FingerprintKeyAlias, so that key must already exist in the loaded
     * keyStore. A true result only means the prompt started; the outcome reaches listener later
     * through FingerprintEventHandler.
     */
    public boolean authenticateWithFingerprint(final Context context, final CancellationSignal cancellationSignal, final IAuthenticationEventManager listener) {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            Cipher cipher = getFingerprintCipher(context, MainActivity.FingerprintKeyAlias, 0);
            if (cipher == null) {
                return false;
            }

            //Initialize the CryptoObject with cipher
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

            FingerprintManager fingerprintMgr = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // The caller's cancellationSignal can stop the scan early; the flags argument is 0.
            fingerprintMgr.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintEventHandler(listener), null);
            return true;
        } catch (Exception e) {
            Log.e(NativeApp.applicationName, "authenticateWithFingerprint failed", e);
        }
        return false;
    }
}
