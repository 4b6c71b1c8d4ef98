/*
 * Keeps the app's local settings in one private SharedPreferences file and stores the access token
 * encrypted. Getters read with a fallback default, setters write asynchronously with apply(), and
 * set-valued getters return copies the caller may change. The token goes through encrypt before
 * storing and decrypt after reading, both using an AES-GCM key that key() fetches from
 * AndroidKeyStore or creates on first use. A missing key, a corrupt value or a failed decryption
 * therefore all surface as a null token.
 */
package fr.ixtedor.consos;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Préférences locales. Le token est chiffré via une clé AES-GCM stockée
 * dans AndroidKeyStore.
 */
public final class Prefs {

    public static final String HOST_PROD = "meter-sync.example";
    public static final String SERVER_URL = "https://" + HOST_PROD;
    public static final String SHARE_PRIVATE = "private";
    public static final String SHARE_COUPLE = "couple";
    public static final String SHARE_FOYER = "foyer";

    private static final String KEY_ALIAS = "ixtedor_consos_secret";

    private final SharedPreferences sp;

    public Prefs(Context c) {
        // Uses the application context so that a long-held Prefs instance does not keep the
        // calling activity alive.
        sp = c.getApplicationContext()
                .getSharedPreferences("ixtedor_consos", Context.MODE_PRIVATE);
    }

    // --- Token ---

    public String token() {
        // Returns null both when nothing is stored and when the stored value cannot be decrypted,
        // since decrypt maps both cases to null.
        return decrypt(sp.getString("token_enc", null));
    }

    public void setToken(String token) {
        // An empty or null token makes encrypt return null, and putting null removes the entry, so
        // this call also clears the token.
        sp.edit().putString("token_enc", encrypt(token)).apply();
    }

    public boolean hasToken() {
        String t = token();
        // Only a decryptable token with the pbo_ prefix counts; a token saved as "abc" is stored
        // but hasToken stays false.
        return t != null && t.startsWith("pbo_");
    }

    public void forgetToken() {
        // The account name is cleared together with the token.
        sp.edit().remove("token_enc").remove("account").apply();
    }

    // --- Préférences ---

    /** Portée de partage par défaut ; toute valeur inconnue vaut privé. */
    public String share() {
        String s = sp.getString("share", SHARE_PRIVATE);
        // setShare stores whatever it is given, so filtering happens here: any value other than
        // the two shared scopes, such as an unknown string, reads as private.
        return SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s) ? s : SHARE_PRIVATE;
    }

    public void setShare(String scope) { sp.edit().putString("share", scope).apply(); }

    /** Options de partage proposées ; privé y figure toujours. */
    public Set<String> shareOptions() {
        Set<String> def = new HashSet<>();
        def.add(SHARE_PRIVATE); // toujours présent par défaut
        // Private is only guaranteed when nothing is stored yet; a stored set is returned as is,
        // copied so the caller can change it.
        Set<String> s = new HashSet<>(
                sp.getStringSet("share_options", def));
        return s;
    }

    /** Mémorise les options proposées (privé est toujours ajouté). */
    public void setShareOptions(Set<String> opts) {
        // Adds private to the caller's own set, so opts must be mutable; what gets stored is a
        // copy.
        opts.add(SHARE_PRIVATE);
        sp.edit().putStringSet("share_options", new HashSet<>(opts)).apply();
    }

    /** Nom du compte. */
    public String accountName() { return sp.getString("account", ""); }

    public void setAccountName(String s) {
        sp.edit().putString("account", s).apply();
    }

    /** Compteurs masqués par l'utilisateur (ids). */
    public Set<String> hiddenMeters() {
        // Copied because the set SharedPreferences returns must not be modified; setMeterShown
        // edits this copy and writes it back.
        return new HashSet<>(sp.getStringSet("hidden_meters", new HashSet<>()));
    }

    public boolean meterShown(long meterId) {
        // Ids are kept as decimal strings, so meter 42 is looked up as "42".
        return !hiddenMeters().contains(String.valueOf(meterId));
    }

    public void setMeterShown(long meterId, boolean shown) {
        Set<String> s = hiddenMeters();
        if (shown) s.remove(String.valueOf(meterId));
        else s.add(String.valueOf(meterId));
        sp.edit().putStringSet("hidden_meters", s).apply();
    }

    /** Dernier compteur utilisé. */
    public long lastMeter() { return sp.getLong("last_meter", 0); }

    public void setLastMeter(long id) { sp.edit().putLong("last_meter", id).apply(); }

    /** Affiche aussi les compteurs partagés (défaut : oui). */
    public boolean showShared() { return sp.getBoolean("show_shared", true); }

    public void setShowShared(boolean v) { sp.edit().putBoolean("show_shared", v).apply(); }

    /** Horodatage de la dernière synchronisation (ms). */
    public long lastSync() { return sp.getLong("last_sync", 0); }

    public void setLastSync(long ms) { sp.edit().putLong("last_sync", ms).apply(); }

    /** Dernière erreur de synchronisation (vide par défaut). */
    public String lastSyncError() { return sp.getString("last_sync_error", ""); }

    public void setLastSyncError(String msg) {
        // Null is stored as an empty string, matching the getter's default.
        sp.edit().putString("last_sync_error", msg == null ? "" : msg).apply();
    }

    /** Rafraîchissement en arrière-plan (défaut : oui). */
    public boolean backgroundSync() { return sp.getBoolean("bg_sync", true); }

    public void setBackgroundSync(boolean on) {
        sp.edit().putBoolean("bg_sync", on).apply();
    }

    // --- Widgets : chaque instance affiche son compteur ---

    public long widgetMeter(int widgetId) {
        // Each widget has its own key, so widget 7 reads w7_meter; 0 means no meter has been
        // chosen.
        return sp.getLong("w" + widgetId + "_meter", 0);
    }

    public void setWidgetMeter(int widgetId, long meterId) {
        sp.edit().putLong("w" + widgetId + "_meter", meterId).apply();
    }

    public void forgetWidget(int widgetId) {
        // Removes only this widget's key, so the other widgets keep their meters.
        sp.edit().remove("w" + widgetId + "_meter").apply();
    }

    public String apiUrl() {
        return SERVER_URL + "/consos/api_mobile_consos.php";
    }

    // --- Chiffrement : clé AES-GCM dans AndroidKeyStore ---

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before it can be queried; reusing an existing key
        // keeps earlier ciphertexts decryptable.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // First use creates a 256-bit AES key limited to GCM without padding, matching the
        // AES/GCM/NoPadding transformation used below.
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /** Renvoie "iv:chiffré" en Base64, ou null si vide ou en cas d'erreur. */
    private static String encrypt(String plain) {
        // Empty input yields null rather than a ciphertext.
        if (plain == null || plain.isEmpty()) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The cipher picks the IV during init, so it must be read back here and saved next to
            // the ciphertext.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part on one line, and Base64 output contains no colon, so decrypt
            // can split on the first one.
            return Base64.encodeToString(iv, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a keystore error, gives null, which setToken turns into a
            // removed token.
            return null;
        }
    }

    private static String decrypt(String enc) {
        // A value without a colon cannot be iv:ciphertext and is treated as absent.
        if (enc == null || !enc.contains(":")) {
            return null;
        }
        try {
            String[] parts = enc.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag length; GCM checks the tag in doFinal, so altered data throws
            // instead of decrypting.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A lost key or an altered value becomes null, which callers read as no token.
            return null;
        }
    }
}
