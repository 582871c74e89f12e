/*
 * Keeps a random 16-byte seed and a different 16-byte validator in private shared preferences.
 * Each value is encrypted with an RSA key pair from the Android keystore, and the alias of that
 * pair is the value's own preference key. getSeed creates both values on first use, and every read
 * decrypts with the alias's private key. The same key pairs also encrypt and decrypt UTF-8
 * strings, stored as Base64 text. Failures are printed and come back as null instead of being
 * thrown.
 */
package com.ralrolor.mobileprint.utils.emailHandling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.ralrolor.mobileprint.RalrolorApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SeedManager {

    // Cipher
    private static final String CIPHER_PROVIDER = "AndroidOpenSSL";
    /**
     * PKCS#1 v1.5 RSA encrypts one block per call, so each plaintext must be shorter than the
     * key's modulus by at least 11 bytes, or the final step throws.
     */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final String KEY_STORE_TYPE = "AndroidKeyStore";
    /**
     * Holds only Base64 ciphertexts, never plain seed or validator bytes.
     */
    private final SharedPreferences preferences;

    private static final String STORAGE_NAME = "com.ralrolor.Seed_Manager_STORAGE";
    /**
     * Each of these two names is both a preference key and a keystore alias, so the seed and the
     * validator each have their own key pair.
     */
    private static final String EPE_VALIDATOR_KEY = "EPE_VALIDATOR_KEY";
    private static final String EPE_SEED_KEY = "EPE_SEED_KEY";

    /**
     * Validity span, in years, of the self-signed certificate made with each new key pair.
     */
    private static final int CERTIFICATE_LIFE_TIME_YEARS = 1;

    /**
     * Null when loading failed; encrypt and decrypt calls then hit a NullPointerException inside
     * their try blocks and return null.
     */
    private KeyStore keyStore;
    private Context context;

    private SeedManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        keyStore = createKeyStore();
    }

    /**
     * Opens the keystore with a null load parameter; on any failure it prints the error and
     * returns null rather than throwing.
     */
    private KeyStore createKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(null);

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    /**
     * Builds a new instance, and reloads the keystore, on every call; instances share state only
     * through preferences and the keystore.
     */
    public static SeedManager getInstance() {
        return new SeedManager(RalrolorApplication.getInstance());
    }

    public static SeedManager getInstance(Context context) {
        return new SeedManager(context);
    }

    /**
     * Reports only that loading succeeded, not that any key or seed exists.
     */
    public boolean isKeyStoreReady() {
        return keyStore != null;
    }

    /**
     * Deletes only the stored ciphertexts; the key pairs stay, so the next getSeed encrypts a
     * fresh seed with the old keys.
     */
    public void removeSeed() {
        preferences.edit().remove(EPE_VALIDATOR_KEY).apply();
        preferences.edit().remove(EPE_SEED_KEY).apply();
    }

    /**
     * A seed that is stored but fails to decrypt counts as missing, so it is replaced with a new
     * seed and validator; null comes back only if decrypting the new seed fails too.
     */
    public byte[] getSeed() {
        if (!isSeedAlreadyStored()) {
            if (! generateAndStoreSeed())
                return null;
        }
        return decryptData(EPE_SEED_KEY, preferences.getString(EPE_SEED_KEY, null));
    }

    /**
     * Never creates a validator; a missing preference makes the Base64 decode throw inside
     * decryptData, which returns null.
     */
    public byte[] getValidator() {
        return decryptData(EPE_VALIDATOR_KEY, preferences.getString(EPE_VALIDATOR_KEY, null));
    }

    /**
     * True only if the seed decrypts, the validator decrypts, and its bytes match; a null argument
     * therefore gives false.
     */
    public boolean testValidator(byte[] testValidator) {
        return (isSeedAlreadyStored() && decryptData(EPE_VALIDATOR_KEY, preferences.getString(EPE_VALIDATOR_KEY, null)) != null) && Arrays.equals(decryptData(EPE_VALIDATOR_KEY, preferences.getString(EPE_VALIDATOR_KEY, null)), testValidator);
    }

    /**
     * Returns an intent carrying only this action; starting it is left to the caller.
     */
    public static Intent getKeyStoreEnableIntent() {
        return new Intent("com.android.credentials.UNLOCK");
    }

    /**
     * Checks that the seed decrypts, not merely that a preference exists.
     */
    private boolean isSeedAlreadyStored() {
        return isKeyStoreReady() &&
                    decryptData(EPE_SEED_KEY, preferences.getString(EPE_SEED_KEY, null)) != null;
    }

    private byte[] byteFromString(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    private String stringFromBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * New values replace both stored ciphertexts; apply() updates the in-memory preferences at
     * once, so getSeed's read right after sees them. The result is true even if encryptData
     * returned null.
     */
    private boolean generateAndStoreSeed() {
        byte[] seed = createSeed();
        byte[] validator = createSeed();
        while (Arrays.equals(validator, seed))
            validator = createSeed();

        preferences.edit().putString(EPE_VALIDATOR_KEY, encryptData(EPE_VALIDATOR_KEY, validator)).apply();
        preferences.edit().putString(EPE_SEED_KEY, encryptData(EPE_SEED_KEY, seed)).apply();
        return true;
    }

    /**
     * Uses a new SecureRandom on each call and returns 16 random bytes.
     */
    private byte[] createSeed() {
        final SecureRandom random = new SecureRandom();
        byte[] seedBytes = new byte[16]; //128-bit
        random.nextBytes(seedBytes);
        return seedBytes;
    }

    //***********************ENCRYPTION***************************

    private String encryptData(String alias, byte[] data){

        // Stays null unless every step succeeds; any exception, including a missing key, is only
        // printed.
        String encryptedInfo = null;
        try {

            // Keys are created lazily here; decryption never creates them, so decrypting under an
            // alias with no key pair yields null.
            createNewKeys(alias);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            Cipher input = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(data);
            // close() runs the cipher's final step, which writes the RSA block; the buffer is
            // empty before that.
            cipherOutputStream.close();

            byte [] vals = outputStream.toByteArray();
            encryptedInfo = stringFromBytes(vals);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedInfo;
    }

    /**
     * Reverses encryptData: it decodes the Base64, decrypts with the alias's private key, and
     * returns null on any failure.
     */
    private byte[] decryptData (String alias, String encryptedData) {

        byte[] decryptedData = null;

        try {
            // getEntry returns null for an unknown alias, so the next line throws and the catch
            // returns null.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // Unlike encryption, no provider is named, so the platform picks one for the keystore
            // private key.
            Cipher output = Cipher.getInstance(CIPHER_TRANSFORMATION);
            output.init(Cipher.DECRYPT_MODE, privateKey);

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(byteFromString(encryptedData)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // CipherInputStream runs the final decrypt step when its input ends, so the plaintext
            // appears only as the stream drains.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }


            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            decryptedData = bytes;

        }  catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Generates a pair only when the alias is absent, so keys persist and are reused across
     * instances; a null generator throws out of here into the caller's catch.
     */
    private void createNewKeys(String alias){
        try {
            if(!keyStore.containsAlias(alias)) {
                KeyPairGenerator generator = createKeyPairGenerator(context, alias);
                generator.generateKeyPair();
            }
        } catch (KeyStoreException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a spec for the alias: a self-signed certificate with serial 1, valid from now until
     * CERTIFICATE_LIFE_TIME_YEARS later; returns null if the keystore provider refuses it.
     */
    private KeyPairGenerator createKeyPairGenerator(final Context context, final String alias) {
        // The date range when the generated certificate will be valid.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // For a key made at time T, validity ends exactly one calendar year after T.
        end.add(Calendar.YEAR, CERTIFICATE_LIFE_TIME_YEARS);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator keyPairGenerator = null;
        try {
            // Asking the keystore provider makes generateKeyPair store the pair inside the
            // keystore under the alias.
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(spec);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchProviderException e) {
            e.printStackTrace();
        }
        return keyPairGenerator;
    }

    /**
     * Encrypts the given text with the seed key.
     *
     * @param initialText
     *            the plain text
     * @return the Base64 encoded cipher text, the input itself if it is empty, or null on failure
     */
    public String encryptStringUsingSeedKey(String initialText){
        return encryptString(EPE_SEED_KEY, initialText);
    }
    /**
     * An empty string comes back unchanged, so "" round-trips as ""; a null argument throws from
     * isEmpty, outside the try block.
     */
    public String encryptString(String alias, String initialText){
        String encryptedText = "";
        if(!initialText.isEmpty()){
            try {
                createNewKeys(alias);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

                Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(
                        outputStream, cipher);
                // Measured in UTF-8 bytes, so a character such as "é" uses two of the single
                // block's bytes.
                cipherOutputStream.write(initialText.getBytes("UTF-8"));
                cipherOutputStream.close();

                byte [] vals = outputStream.toByteArray();
                encryptedText = Base64.encodeToString(vals, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                encryptedText = null;
            }
            return encryptedText;
        }
        return initialText;
    }
    /**
     * Decrypts the given text with the seed key.
     *
     * @param cipherText
     *            the Base64 encoded cipher text
     * @return the plain text, the input itself if it is empty, or null on failure
     */
    public String decryptStringUsingSeedKey(String cipherText){
        return decryptString(EPE_SEED_KEY, cipherText);
    }
    /**
     * Mirrors encryptString: it never creates keys, returns an empty string unchanged, throws on
     * null input, and returns null on any decrypt failure.
     */
    public String decryptString(String alias, String cipherText){
        String decryptedText = "";
        if(!cipherText.isEmpty()){
            try {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                PrivateKey privateKey = privateKeyEntry.getPrivateKey();

                Cipher output = Cipher.getInstance(CIPHER_TRANSFORMATION);
                output.init(Cipher.DECRYPT_MODE, privateKey);

                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte)nextByte);
                }

                byte[] bytes;
                bytes = new byte[values.size()];
                for(int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }
                // UTF-8 matches the encoding in encryptString; a different charset would garble
                // non-ASCII text.
                decryptedText = new String(bytes, 0, values.size(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                decryptedText = null;
            }
            return decryptedText;
        }
        return cipherText;
    }

}
