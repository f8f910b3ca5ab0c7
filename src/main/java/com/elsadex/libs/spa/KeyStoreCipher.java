/*
 * Encrypts and decrypts strings with an AES key kept through the Android KeyStore, and returns the
 * results as Base64 text. The constructor opens the AndroidKeyStore and creates a key under a
 * fixed alias if none exists. It then loads that key and prepares one encrypt Cipher and one
 * decrypt Cipher, which encrypt and decrypt reuse. From API 23 the AES key lives in the KeyStore
 * and is used with GCM. From API 18 to 22 an RSA pair lives in the KeyStore and wraps a random
 * 16-byte AES key, which is stored Base64-encoded in SharedPreferences and used with ECB.
 */
package com.elsadex.libs.spa;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

class KeyStoreCipher {


    private Context context;
    /**
     * Opened by the constructor and shared by key creation, key loading, and the RSA wrap and
     * unwrap steps.
     */
    private KeyStore keyStore;
    /**
     * Reused by every encrypt call; on API 23 and up, encrypt re-initialises it with a new IV
     * before each use.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * Holds the KeyStore AES key on API 23 and up, or on API 18 to 22 a SecretKeySpec built from
     * the unwrapped bytes; set by initCiphers.
     */
    private Key key;

    /**
     * Its length, 12, sets the size of the random IV prefix that encrypt writes and decrypt splits
     * off. The bytes themselves are used as the IV for stored values that have no prefix.
     */
    private static final byte[] GCM_IV = {0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, 0x30, 0x2F, 0x2E, 0x2D, 0x2C};

    /**
     * Create KeyStore Cipher
     *
     * Uses the Android KeyStore.
     *
     * For pre-M versions an RSA key pair is created and
     * later used to encrypt & store an AES key.
     *
     * Below M, AES/ECB/PKCS7Padding is used instead of AES/GCM. With AES/GCM each value is stored
     * behind a random IV of its own; values stored with the former fixed IV still decrypt.
     *
     * @param context Activity Context (ApplicationContext can be used for older implementation)
     */
    KeyStoreCipher(Context context) {
        try {
            this.context = context;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is how the AndroidKeyStore is opened; it has no file or password to
            // supply.
            keyStore.load(null);

            // The key has to exist before initCiphers loads it. If either step throws, the
            // exception is only printed and the cipher fields stay null, so later encrypt and
            // decrypt calls fall into their catch blocks and return null.
            ensureKey();
            initCiphers();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the key and builds both ciphers. It runs at construction and again after any failed
     * encrypt or decrypt, so the next call gets freshly initialised ciphers.
     */
    private void initCiphers()  {
        try {
            key = loadKey();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            } else {
                encryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // encrypt re-initialises this cipher with its own random IV before each use, so
                // this first init only leaves it in a usable state.
                encryptCipher.init(Cipher.ENCRYPT_MODE, key);
                // decrypt re-initialises this cipher for every value, choosing either the stored
                // prefix or the fixed IV.
                decryptCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, GCM_IV));
            } else {
                // ECB takes no IV, so on the legacy path these two inits are all that is needed.
                encryptCipher.init(Cipher.ENCRYPT_MODE, key);
                decryptCipher.init(Cipher.DECRYPT_MODE, key);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a key only when the alias is absent, so data encrypted in earlier launches stays
     * readable. Below API 18 no key is created at all.
     */
    private void ensureKey() {
        try {
            if (!keyStore.containsAlias("FujifilmEncryption")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    generateAesKey();
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    generateRsaKey();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an AES key inside the KeyStore for GCM only, without padding.
     * setRandomizedEncryptionRequired(false) allows callers to pass their own IV, which both
     * encrypt and decrypt do.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void generateAesKey() throws InvalidAlgorithmParameterException,
                                            NoSuchProviderException, NoSuchAlgorithmException {

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("FujifilmEncryption",
                KeyProperties.PURPOSE_ENCRYPT| KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());
        keyGenerator.generateKey();
    }

    /**
     * Creates an RSA pair in the KeyStore. If no wrapped key is stored yet, it also makes a random
     * 16-byte AES key, wraps it with the public key and saves it Base64-encoded.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void generateRsaKey() throws InvalidAlgorithmParameterException,
                                            NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid for 30 years from the moment of creation.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("FujifilmEncryption")
                .setSubject(new X500Principal("CN=FujifilmEncryption"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();

        // Need to manually generate a Key & save it for legacy usage
        SharedPreferences sharedPref = context.getSharedPreferences("FujifilmSharedPreference", Context.MODE_PRIVATE);
        String encryptedKeyB64 = sharedPref.getString("FujifilmEncryptedKey", null);
        // A new key is written only when none is stored; an existing stored value is left
        // untouched.
        if (encryptedKeyB64 == null) {
            byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            byte[] encryptedKey;
            try {
                encryptedKey = rsaEncrypt(key);
            } catch (Exception e) {
                e.printStackTrace();
                // Keep no empty key: without the pair, the next start makes both again
                keyStore.deleteEntry("FujifilmEncryption");
                return;
            }
            encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("FujifilmEncryptedKey", encryptedKeyB64);
            // commit writes synchronously, so loadLegacyKey, which initCiphers calls right after,
            // finds the value.
            edit.commit();
        }
    }

    /**
     * Chooses the key source by API level, matching the branch that ensureKey used to create the
     * key.
     */
    private Key loadKey() throws Exception {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return  loadKeyFromKeyStore();
        } else {
            return loadLegacyKey();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Key loadKeyFromKeyStore() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        // The null password is used because AndroidKeyStore entries have none.
        return keyStore.getKey("FujifilmEncryption",null);
    }

    /**
     * Reverses the wrapping done by generateRsaKey. It decodes the stored Base64, decrypts it with
     * the RSA private key and turns the 16 resulting bytes into an AES SecretKeySpec.
     */
    private Key loadLegacyKey() throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences("FujifilmSharedPreference", Context.MODE_PRIVATE);
        String encryptedKeyB64 = sharedPref.getString("FujifilmEncryptedKey", null);
        byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
        byte[] key = rsaDecrypt(encryptedKey);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Encrypts with the public key from the pair's certificate, using PKCS#1 padding.
     */
    private byte[] rsaEncrypt(byte[] secret) throws Exception{

        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("FujifilmEncryption", null);
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing the stream runs the cipher's final step; the output array is complete only after
        // close.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Decrypts with the KeyStore private key. It reads the CipherInputStream one byte at a time
     * until -1, collects the bytes in a list and copies them into an array; a wrapped 16-byte key
     * comes back as 16 bytes.
     */
    private byte[] rsaDecrypt(byte[] encrypted) throws Exception{
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("FujifilmEncryption", null);

        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);

        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }

    /**
     * On API 23 and up, the output is Base64 of a 12-byte random IV followed by the GCM ciphertext
     * and its 16-byte tag. For example, a 5-byte UTF-8 input gives 12 + 5 + 16 = 33 bytes, which
     * is 44 Base64 characters plus the newline that DEFAULT appends. Below API 23, the output is
     * Base64 of the ECB ciphertext alone, padded to a multiple of 16 bytes.
     */
    String encrypt(String input) {
        try {
            byte[] inputBytes = input.getBytes("UTF8");
            ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                byte[] iv = new byte[GCM_IV.length];
                // A new IV is drawn for every value, so no two encryptions under this key share
                // one.
                new SecureRandom().nextBytes(iv);
                encryptCipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                // The IV goes first so that decrypt can read it back from the same buffer.
                encryptedBytes.write(iv);
            }
            encryptedBytes.write(encryptCipher.doFinal(inputBytes));

            return Base64.encodeToString(encryptedBytes.toByteArray(),Base64.DEFAULT);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Rebuilds both ciphers so the next call does not inherit a broken cipher state.
            initCiphers();
            return null;
        }
    }

    /**
     * Returns null for an empty string or for any failure. On API 23 and up, it first treats the
     * leading 12 bytes as the IV and the rest as ciphertext plus tag. If that throws, it retries
     * the whole buffer with the fixed IV, which is how older stored values are read.
     */
    String decrypt(String encryptedInput) {
        if(encryptedInput.isEmpty()) {
            return null;
        }

        try {
            byte[] decryptBytes = Base64.decode(encryptedInput,Base64.DEFAULT);
            byte[] decryptedBytes;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // This constructor reads the IV directly from bytes 0 to 11 of the decoded
                    // buffer.
                    decryptCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, decryptBytes, 0, GCM_IV.length));
                    // For example, a 33-byte buffer is decrypted from offset 12 for 21 bytes: 5
                    // bytes of plaintext followed by the 16-byte tag.
                    decryptedBytes = decryptCipher.doFinal(decryptBytes, GCM_IV.length, decryptBytes.length - GCM_IV.length);
                } catch (Exception ex) {
                    // Stored with the fixed IV, without one of its own
                    decryptCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, GCM_IV));
                    decryptedBytes = decryptCipher.doFinal(decryptBytes);
                }
            } else {
                // Below API 23 the whole buffer is ECB ciphertext with no prefix.
                decryptedBytes = decryptCipher.doFinal(decryptBytes);
            }

            return new String(decryptedBytes,"UTF8");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            initCiphers();
            return null;
        }
    }
}
