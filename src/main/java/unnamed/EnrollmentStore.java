/*
 * Keeps the enrollment record (device uid and key, endpoint, device id, office, profile,
 * operations) encrypted in the app's preferences with an AES-GCM key from the Android Keystore.
 * The stored text is the IV and the ciphertext, each Base64, joined by a colon.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnrollmentStore {
    public static final String KEY_ALIAS = "resq_enrollment";
    public final SharedPreferences prefs;

    public EnrollmentStore(Context context) {
        prefs = context.getSharedPreferences("resq_enrollment", Context.MODE_PRIVATE);
    }

    public JSONObject load()
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Returns null when nothing has been saved, before key() runs, so a fresh install neither
        // creates a keystore key nor throws here.
        String stored = prefs.getString("record", null);
        if (stored == null) return null;
        // The limit of 2 splits at the first colon only; parts[0] is the IV and parts[1] the
        // ciphertext with its GCM tag, since NO_WRAP Base64 text contains no colon.
        String[] parts = stored.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when sealing; doFinal checks the tag and
        // throws an AEADBadTagException, which is a BadPaddingException, if the text or the key
        // differs.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    public void save(JSONObject record)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Init without parameters lets the provider choose a fresh random IV, which getIV reads
        // after doFinal; it has to be stored because decryption cannot work without it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(record.toString().getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the new record is on disk when save returns and replaces
        // any earlier one under the same preference name.
        prefs.edit().putString("record", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
    }

    // True only for a readable record with a positive device_id.
    public boolean isEnrolled() {
        try {
            JSONObject record = load();
            // optLong gives 0 for a missing or non-numeric device_id, so such a record counts as
            // not enrolled; any exception from load, such as a bad tag or bad JSON, also yields
            // false.
            return record != null && record.optLong("device_id") > 0L;
        } catch (Exception e) {
            return false;
        }
    }

    // The keystore's AES key, made on first use.
    private static SecretKey key()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has no file or password, so it is loaded with null.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        // Reusing the stored key keeps earlier records readable; a newly generated key could not
        // decrypt them.
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation that load and save request.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
