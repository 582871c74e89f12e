/*
 * Stands in for the device's Android key store, which Robolectric doesn't have: the providers
 * "AndroidKeyStore" (KeyStore type AndroidKeyStore, KeyPairGenerator RSA made from a
 * KeyPairGeneratorSpec) and "AndroidOpenSSL" (Cipher RSA/ECB/PKCS1Padding), which SeedManager asks
 * for, backed by the JDK's own RSA. Key pairs are kept in memory as long as the JVM runs, and each
 * gets a plain stand-in certificate that carries its public key. The start launcher and the tests
 * call install() before the app runs.
 */
package hosts;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DeviceKeyStore {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
    }

    /**
     * Registers both providers, replacing any registered before (e.g. by another class loader).
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");

        Provider keyStore = new Provider("AndroidKeyStore", "1.0", "Stand-in for the device's Android key store") {
        };
        keyStore.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keyStore.put("KeyPairGenerator.RSA", Generator.class.getName());
        Security.addProvider(keyStore);

        Provider openSsl = new Provider("AndroidOpenSSL", "1.0", "Stand-in for the device's OpenSSL provider") {
        };
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
        Security.addProvider(openSsl);
    }

    /** The key store: the entries that Generator made, by alias. Nothing is written into it otherwise. */
    public static final class Store extends KeyStoreSpi {

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : ((StandInCertificate) entry.getCertificate()).created;
        }

        /**
         * This refuses to import a key, unlike Android's key store, which since API 23 stores a
         * private key given here together with its certificate chain.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key store's KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key store's KeyPairGenerator");
        }

        /**
         * This refuses a trusted certificate, which Android's key store would keep as a
         * certificate-only entry.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the key store's KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store is not written out");
        }

        /**
         * The stream and password are ignored, so loading always succeeds. Android's key store
         * accepts only a null stream here and throws IllegalArgumentException for any other.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes an RSA key pair with the JDK and keeps it in the key store under the spec's alias. */
    public static final class Generator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is required");
            }
            this.spec = (KeyPairGeneratorSpec) params;
            this.random = random;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyPairGeneratorSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048,
                        random != null ? random : new SecureRandom());
                KeyPair pair = generator.generateKeyPair();
                // The spec's serial number and its start and end dates are ignored, and the
                // creation date is the moment of generation. Android instead builds a real
                // self-signed X509Certificate from those spec values. Here the certificate is not
                // an X509Certificate, so a cast to that type fails.
                Certificate certificate = new StandInCertificate(pair.getPublic(),
                        spec.getSubjectDN().getName(), new Date());
                ENTRIES.put(spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The key store's self-signed certificate, reduced to its public key and subject. */
    private static final class StandInCertificate extends Certificate {

        private final PublicKey publicKey;
        private final String subject;
        private final Date created;

        StandInCertificate(PublicKey publicKey, String subject, Date created) {
            super("X.509");
            this.publicKey = publicKey;
            this.subject = subject;
            this.created = created;
        }

        /** Stands in for the DER encoding: the public key's, which tells certificates apart. */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /** Self-signed: only its own public key verifies it. */
        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("not signed by this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "Stand-in certificate for " + subject;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /** RSA/ECB/PKCS1Padding handed on to the JDK's own cipher. The JCA passes no input as null. */
    public static final class RsaCipher extends CipherSpi {

        private final Cipher cipher;

        public RsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, java.security.NoSuchProviderException {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher.update(input, offset, length);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal() : cipher.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal(output, outputOffset)
                    : cipher.doFinal(input, offset, length, output, outputOffset);
        }
    }
}
