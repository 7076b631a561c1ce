package com.belrito.android.xsilibrary.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.utils.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Utility class for encrypting/decrypting data using a per user key. Short
 * texts are encrypted with an RSA key pair kept in the Android key store,
 * long texts and streams with an AES key derived per user.
 */
public class CryptoUtils {

    /**
     * Used for every text/byte conversion, so encrypt and decrypt agree on the bytes no matter the
     * platform default charset.
     */
    private static final String UTF8 = "utf-8";

    private static final String USE_ME = "PLACEHOLDER_SECRET";

    private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final String RSA_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final String ALIAS = "rsa_key_";

    private static final String FILE_NAME = "secure_random_key";

    private static final String FILE_NAME_AES_IV = "secure_aes_iv";

    private static final int RSA_KEY_LENGTH = 2048;

    private static final int AES_KEY_LENGTH = 256;

    /**
     * Sits between the Base64 IV and ciphertext in encryptLong output. It is not in the URL-safe
     * Base64 alphabet, so it cannot occur inside either part; String.split reads it as a regex,
     * where a lone "]" matches itself.
     */
    private static String DELIMITER = "]";

    /**
     * Encrypts the given plainText with an asymmetric key encryption algorithm
     * The user is used for generating the RSA key pair.
     *
     * @param ctx A valid context.
     * @param user The user for whome the per user key will be generated.
     * @param plainText plain text constant.
     * @return encrypted text.
     */
    public static String encrypt(Context ctx, String user, String plainText) {
        try {
            return encryptWithRSA(ctx, user, plainText);
        } catch (Exception e) {
            // Any failure is logged and turned into an empty string, so callers cannot tell an
            // error from encrypting empty text.
            Log.e("CryptoError", "", e);
        }
        return "";
    }

    /**
     * Decrypts the given encrypted text using the per user key.
     *
     * @param user user whose key will be used to decrypt. The key will be
     *             regenerated from the user.
     * @param encryptedText encrypted text from {@link CryptoUtils#encrypt(Context, String, String)}.
     * @return original plainText used in {@link CryptoUtils#encrypt(Context, String, String)}.
     */
    public static String decrypt(String user, String encryptedText) {
        try {
            return decryptWithRSA(user, encryptedText);
        } catch (Exception e) {
            Log.e("CryptoError", "", e);
        }
        return "";
    }

    /**
     * Encrypts the given plainText with an symmetric key encryption algorithm
     * since supported long text to encrypt. The user is used for generating
     * the key.
     *
     * @param ctx A valid context.
     * @param user The user for whome the per user key will be generated.
     * @param plainText plain text constant.
     * @return encrypted text.
     */
    public static String encryptLong(Context ctx, String user, String plainText) {
        try {
            return encryptWithAES(ctx, user, plainText);
        } catch (Exception e) {
            Log.e("CryptoError", "", e);
        }
        return "";
    }

    /**
     * Decrypts the given encrypted text using the per user key.
     *
     * @param ctx A valid context.
     * @param user user whose key will be used to decrypt. The key will be
     *             regenerated from the user.
     * @param encryptedText encrypted text from {@link CryptoUtils#encryptLong(Context, String, String)}.
     * @return original plainText used in {@link CryptoUtils#encryptLong(Context, String, String)}.
     */
    public static String decryptLong(Context ctx, String user, String encryptedText)
            throws Exception {
        try {
            return decryptWithAES(ctx, user, encryptedText);
        } catch (Exception e) {
            Log.e("CryptoError", "", e);
            // Unlike the other wrappers, failures are rethrown so callers can tell a failed
            // decryption from an empty plain text.
            throw new Exception(e);
        }
    }

    /**
     * Encrypts the given serialized object into the output aes stream.
     *
     * @param ctx A valid context.
     * @param user The user for whome the per user key will be generated.
     * @param object serialized object to encrypt.
     * @param ostream encrypted bytes are written into this stream.
     */
    public static void encryptStream(Context ctx, String user,
                                     Serializable object, OutputStream ostream) {
        // The cleaned user name picks the key and IV files, so it must match the name used by
        // decryptStream.
        String s = decodeUser(user);

        try {
            // This device- and user-derived string is the PBKDF2 salt and part of the fallback
            // password; it must be built the same way in every encrypt and decrypt path or a
            // different key comes out.
            String tmpIv = android.os.Build.SERIAL +
                    android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID) + s + Build.USER;

            SecretKey key = generateKey(ctx, s, tmpIv);
            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

            IvParameterSpec ivParams = generateIv(ctx, s, cipher);
            // No stored IV available: use a random one and write it ahead of the encrypted data.
            if (ivParams == null) {
                byte[] ivData = new byte[cipher.getBlockSize()];
                new SecureRandom().nextBytes(ivData);
                ivParams = new IvParameterSpec(ivData);
                ostream.write(ivData);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            // The object is sealed with the cipher and the sealed form is then written through a
            // CipherOutputStream using the same cipher; decryptStream undoes these two layers in
            // reverse order.
            SealedObject sealedObject = new SealedObject((Serializable) object, cipher);
            CipherOutputStream sealedOutputStream = new CipherOutputStream(ostream,cipher);
            ObjectOutputStream objectOut = new ObjectOutputStream(sealedOutputStream);

            objectOut.writeObject(sealedObject);
            // Closing flushes the CipherOutputStream, which writes the final padded block; without
            // it the stream cannot be read back.
            objectOut.close();
        } catch (Exception e) {
            Log.e("CryptoError", "", e);
        }
    }

    /**
     * Decrypts the given aes encrypted input stream and returns the
     * deserialized back object.
     *
     * @param ctx A valid context.
     * @param user The user for whome the per user key will be generated.
     * @param istream aes endcrypted stream.
     * @return deserialized object from the stream.
     */
    public static Object decryptStream(Context ctx, String user, InputStream istream) {
        String s = decodeUser(user);
        // Stays null when anything fails, so a null return means the stream could not be
        // decrypted.
        Object object = null;
        try {
            String tmpIv = android.os.Build.SERIAL +
                    android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID) + s + Build.USER;

            SecretKey key = generateKey(ctx, s, tmpIv);
            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

            IvParameterSpec ivParams = generateIv(ctx, s, cipher);
            // No stored IV available: the IV was written ahead of the encrypted data.
            if (ivParams == null) {
                byte[] ivData = new byte[cipher.getBlockSize()];
                new DataInputStream(istream).readFully(ivData);
                ivParams = new IvParameterSpec(ivData);
            }
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            CipherInputStream sealedInputStream = new CipherInputStream(istream, cipher);
            ObjectInputStream objectIn = new ObjectInputStream(sealedInputStream);

            // Reverses the outer CipherOutputStream layer first; the inner SealedObject layer is
            // opened below with the same cipher.
            SealedObject sealedObject = (SealedObject) objectIn.readObject();
            objectIn.close();
            sealedInputStream.close();

            object = sealedObject.getObject(cipher);
        } catch (Exception e) {
            Log.e("CryptoError", "", e);
        }
        return object;
    }

    /**
     * Returns the generated {@link PublicKey} for the given user. If one
     * is not already in the {@link KeyStore} then a new key is generated
     * and stored in the {@link KeyStore}.
     *
     * @param ctx A valid context.
     * @param user The user for whom the key will be generated
     * @return a {@link PublicKey}
     */
    public static PublicKey getRsaPublicKey(Context ctx, String user) throws Exception {
        // Aliases are "rsa_key_" plus the cleaned user, so user names that clean to the same
        // string share one key pair.
        String tmpAlias = ALIAS + decodeUser(user);

        PublicKey publicKey = null;
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android key store must be loaded, with null parameters, before entries can be read.
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(tmpAlias, null);
        if (keyEntry != null) {
            // Assumes any entry under this alias is a private key entry; another entry type makes
            // this cast throw.
            publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            KeyPair kp = generateRsaPairWithGenerator(ctx, tmpAlias);
            publicKey = kp.getPublic();
        }
        return publicKey;
    }

    /**
     * Returns decrypted SSO token. The 'aesEncryptedKey' is an AES key
     * encrypted with the RSA public key of the "initial" user; it is
     * decrypted with the matching private key and then used to decrypt
     * the token.
     *
     * @param aesEncryptedKey RSA encrypted, Base64 encoded AES key.
     * @param iv Base64 encoded IV for the AES decryption.
     * @param encryptedText AES encrypted, Base64 encoded SSO token.
     * @return decrypted token text.
     */
    public static String decryptSSOToken(String aesEncryptedKey, String iv,
                                         String encryptedText) throws Exception {
        // Needs a key pair already stored under the alias for user "initial"; if none exists the
        // key store entry is null and decryption throws.
        byte[] aesDecryptedKey = decryptWithRSAToByteArray("initial", aesEncryptedKey);
        SecretKey secretKey = new SecretKeySpec(aesDecryptedKey, "AES");
        Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
        IvParameterSpec ivParams = new IvParameterSpec(fromBase64(iv));
        // A null token decrypts as zero bytes, which fails padding checks in doFinal and throws.
        byte[] cipherText = (encryptedText != null ? fromBase64(encryptedText) : new byte[0]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
        byte[] plaintext = cipher.doFinal(cipherText);
        return new String(plaintext, "UTF-8");
    }

    /**
     * Base64 encode (URL safe, no line wrapping).
     */
    public static String toBase64(byte[] input) throws UnsupportedEncodingException {
        // Must stay paired with the URL_SAFE flag in fromBase64; NO_WRAP keeps the output on one
        // line so it can be stored and split.
        byte[] encodedBytes = Base64.encode(input, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(encodedBytes, UTF8);
    }

    /**
     * Base64 decode (URL safe).
     */
    public static byte[] fromBase64(String input) {
        return Base64.decode(input, Base64.URL_SAFE);
    }

    private static String encryptWithRSA(Context ctx, String user, String plainText) throws Exception {
        String tmpAlias = ALIAS + decodeUser(user);

        PublicKey publicKey = null;
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(tmpAlias, null);
        if (keyEntry != null) {
            publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            KeyPair kp = generateRsaPairWithGenerator(ctx, tmpAlias);
            publicKey = kp.getPublic();
        }

        // Null becomes empty input. With a 2048-bit key and PKCS#1 padding, at most 256 - 11 = 245
        // bytes fit in one block; longer text makes doFinal throw, which is why encryptLong
        // exists.
        byte[] input = (plainText != null ? plainText.getBytes(UTF8) : new byte[0]);
        Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] cipherText = cipher.doFinal(input);

        String ctext = toBase64(cipherText);
        return ctext;
    }

    private static String decryptWithRSA(String user, String encryptedText) throws Exception {
        byte[] output = decryptWithRSAToByteArray(user, encryptedText);
        return new String(output, UTF8);
    }

    private static byte[] decryptWithRSAToByteArray(String user, String encryptedText) throws Exception {
        String tmpAlias = ALIAS + decodeUser(user);

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(tmpAlias, null);
        // If no entry exists for the alias, keyEntry is null and this throws; the public wrapper
        // then returns an empty string.
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();

        byte[] input = (encryptedText != null ? fromBase64(encryptedText) : new byte[0]);
        Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] output = cipher.doFinal(input);

        return output;
    }

    private static KeyPair generateRsaPairWithGenerator(Context ctx, String tmpAlias) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid for 100 years from creation.
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(tmpAlias)
                .setKeySize(RSA_KEY_LENGTH)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", tmpAlias,ctx.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        // The pair is created inside the Android key store under the alias, so later getEntry
        // calls for the same alias find it.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        kpGenerator.initialize(spec);
        KeyPair kp = kpGenerator.generateKeyPair();
        return kp;
    }

    private static String encryptWithAES(Context ctx, String user, String plainText)
                                    throws Exception {
        String s = decodeUser(user);

        String tmpIv = android.os.Build.SERIAL +
                android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID) + s + Build.USER;

        SecretKey key = generateKey(ctx, s, tmpIv);

        Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

        byte[] ivData = null;
        boolean writeIvToFile = false;

        // Every text gets its own random IV, prepended to the result; the stored IV is only read
        // back by decryptWithAES for text made with it.
        IvParameterSpec ivParams = null;

        if (ivParams == null) {
            // Block size is 16 bytes for AES, so the IV is 16 random bytes.
            ivData = new byte[cipher.getBlockSize()];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(ivData);

            ivParams = new IvParameterSpec(ivData);
            writeIvToFile = true;
        }

        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

        byte[] input = (plainText != null ? plainText.getBytes(UTF8) : new byte[0]);
        byte[] cipherText = cipher.doFinal(input);

        String ctext = null;
        if (writeIvToFile) {
            // Result has the form "<Base64 IV>]<Base64 ciphertext>", which decryptWithAES splits.
            ctext = String.format("%s%s%s", toBase64(ivData), DELIMITER, toBase64(cipherText));
        } else {
            ctext = toBase64(cipherText);
        }
        return ctext;
    }

    private static String decryptWithAES(Context ctx, String user, String encryptedText)
                throws Exception {
        String s = decodeUser(user);

        String tmpIv = android.os.Build.SERIAL +
                android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID) + s + Build.USER;

        SecretKey key = generateKey(ctx, s, tmpIv);
        String text = encryptedText;
        Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);

        IvParameterSpec ivParams = generateIv(ctx, s, cipher);

        // Text with the delimiter carries its own IV; text without it was made with the stored IV.
        if (ivParams == null || (encryptedText != null && encryptedText.contains(DELIMITER))) {
            // A null encryptedText throws here when there is no stored IV; the null check below
            // only covers the stored-IV path.
            String[] parts = encryptedText.split(DELIMITER);

            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid encypted text format");
            }

            byte[] iv = fromBase64(parts[0]);
            text = parts[1];
            ivParams = new IvParameterSpec(iv);
        }

        byte[] cipherText = (encryptedText != null ? fromBase64(text) : new byte[0]);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        byte[] plaintext = cipher.doFinal(cipherText);
        return new String(plaintext, UTF8);
    }

    private static SecretKeySpec generateKey(Context ctx, String user, String tempIv)
                                        throws Exception {
        String s = decodeUser(user);

        // Fallback password used below API 19 and whenever reading or creating the random key file
        // fails.
        String key = USE_ME + tempIv;

        // Only API 19 and above use the random key stored in a per-user file encrypted with RSA.
        if (Build.VERSION.SDK_INT > 18) {
            try {
                StringBuffer fileContent = new StringBuffer();
                try {
                    FileInputStream inputStream = ctx.openFileInput(s + FILE_NAME);
                    byte[] input = new byte[1024];

                    int size = 0;
                    while ((size = inputStream.read(input)) != -1) {
                        fileContent.append(new String(input, 0, size));
                        input = new byte[1024];
                    }
                    inputStream.close();
                } catch (FileNotFoundException e) { }

                String encryptedText = fileContent.toString();
                if (TextUtils.isEmpty(encryptedText)) {
                    SecureRandom rnd = new SecureRandom();
                    // 256 / 8 = 32 random bytes.
                    byte[] random = new byte[AES_KEY_LENGTH/8];
                    rnd.nextBytes(random);

                    // The random bytes become a String, and that String, RSA-encrypted, is what
                    // gets saved, so later runs recover exactly the same password String.
                    key = new String(random);
                    String cryptedKey = encryptWithRSA(ctx, s, key);

                    FileOutputStream outputStream = ctx.openFileOutput(s + FILE_NAME,
                            Context.MODE_PRIVATE);
                    outputStream.write(cryptedKey.getBytes());
                    outputStream.close();
                } else {
                    key = decryptWithRSA(s, encryptedText);
                }
            } catch (Exception e) {
                // Any failure falls back to the derived password, which gives a different key than
                // the file-based one, so data encrypted with the other key will not decrypt.
                key = USE_ME + tempIv;
            }
        }

        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with 1000 iterations and the device string as salt yields a 256-bit AES key;
        // iterations, salt and length must never change or stored data cannot be read.
        KeySpec keySpec = new PBEKeySpec(key.toCharArray(), tempIv.getBytes(UTF8), 1000,
                        AES_KEY_LENGTH);

        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    private static IvParameterSpec generateIv(Context ctx, String user, Cipher cipher)
                                                throws Exception {
        String s = decodeUser(user);

        // This random IV is returned only if the file step succeeds; otherwise null tells callers
        // to use a per-message IV.
        byte[] iv = new byte[cipher.getBlockSize()];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        boolean isGenerated = false;

        if (Build.VERSION.SDK_INT > 18) {
            try {
                StringBuffer fileContent = new StringBuffer();
                try {
                    FileInputStream inputStream = ctx.openFileInput(s + FILE_NAME_AES_IV);
                    byte[] input = new byte[1024];

                    int size = 0;
                    while ((size = inputStream.read(input)) != -1) {
                        fileContent.append(new String(input, 0, size));
                        input = new byte[1024];
                    }
                    inputStream.close();
                } catch (FileNotFoundException e) { }

                String encryptedText = fileContent.toString();
                if (TextUtils.isEmpty(encryptedText)) {
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(iv);

                    // 16 IV bytes become 24 Base64 characters, well within one RSA block.
                    String ivKey = toBase64(iv);
                    String cryptedKey = encryptWithRSA(ctx, s, ivKey);

                    FileOutputStream outputStream = ctx.openFileOutput(s + FILE_NAME_AES_IV,
                            Context.MODE_PRIVATE);
                    outputStream.write(cryptedKey.getBytes());
                    outputStream.close();
                    isGenerated = true;
                } else {
                    String ivKey = decryptWithRSA(s, encryptedText);
                    iv = fromBase64(ivKey);
                    isGenerated = true;
                }
            } catch (Exception e) {}
        }
        return (isGenerated ? new IvParameterSpec(iv) : null);
    }

    /**
     * Removes + # , " \ > < ; so the name fits in key store aliases, X.500 subjects and file
     * names; names differing only in these characters share keys and files.
     */
    private static String decodeUser(String user) {
        String s = user;
        s = s.replace("+","");
        s = s.replace("#","");
        s = s.replace(",","");
        s = s.replace("\"","");
        s = s.replace("\\","");
        s = s.replace(">","");
        s = s.replace("<","");
        s = s.replace(";","");
        return s;
    }

}
