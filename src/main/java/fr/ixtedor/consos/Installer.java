/*
 * Installs a published update from the update banner. start opens a dialog and downloads the file
 * from the official URL on a background thread into the app's cache, then checks that it is a
 * package (ZIP header, and the SHA-256 when one is given). Without the unknown-sources permission
 * it opens the system setting and keeps the file, so that onResume goes on once the user is back.
 * The file is written into a PackageInstaller session; the system answers the commit through this
 * receiver, whose "user action" status carries the system installer's confirmation screen.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * Téléchargement et installation d'une mise à jour ; reçoit aussi la réponse du système à
 * l'installation.
 */
public final class Installer extends BroadcastReceiver {

    /** Fenêtre en cours (une seule à la fois). */
    private static AlertDialog dialog;
    private static String version;
    /** Fichier téléchargé en attente de l'autorisation d'installer. */
    private static File pending;

    /** Ouvre la fenêtre de mise à jour et télécharge le fichier (sha256 vérifié s'il est donné). */
    static void start(Activity a, String v, String url, String sha256) {
        version = v;
        open(a);
        if (!Updates.safeUrl(url)) { say(R.string.upd_failed, 0, null); return; }
        say(R.string.upd_downloading, 0, null);
        File f = new File(a.getCacheDir(), "consos-update.apk");
        new Thread(() -> {
            int msg = 0;
            try {
                HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15_000);
                c.setReadTimeout(60_000);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new DigestInputStream(c.getInputStream(), md)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally { c.disconnect(); }
                // Un paquet Android est une archive ZIP : il commence par « PK\3\4 ».
                byte[] head = new byte[4];
                try (InputStream in = new FileInputStream(f)) { in.read(head); }
                if (!Arrays.equals(head, new byte[]{'P', 'K', 3, 4}) || sha256 != null
                        && !sha256.equalsIgnoreCase(String.format("%064x", new BigInteger(1, md.digest()))))
                    msg = R.string.upd_invalid;
            } catch (Exception e) {
                msg = R.string.upd_failed;
            }
            int m = msg;
            a.runOnUiThread(() -> { if (m != 0) say(m, 0, null); else ready(a, f); });
        }, "pb-update-download").start();
    }

    /** Au retour des réglages système : installe si l'autorisation a été donnée. */
    static void onResume(Activity a) {
        if (pending == null) return;
        File f = pending;
        pending = null;
        open(a);
        if (a.getPackageManager().canRequestPackageInstalls())
            say(R.string.upd_ready, R.string.upd_btn_downloaded, v -> install(a, f));
        else say(R.string.upd_perm_refused, 0, null);
    }

    private static void ready(Activity a, File f) {
        if (a.getPackageManager().canRequestPackageInstalls()) {
            say(R.string.upd_ready, R.string.upd_btn_install, v -> install(a, f));
            return;
        }
        // Autorisation « sources inconnues » à demander : onResume reprendra au retour.
        pending = f;
        say(R.string.upd_perm_needed, 0, null);
        a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.getPackageName())));
    }

    /** Copie le fichier dans une session d'installation et la valide ; la réponse arrive à onReceive. */
    private static void install(Activity a, File f) {
        try {
            PackageInstaller pi = a.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (OutputStream o = s.openWrite("consos.apk", 0, f.length())) { Files.copy(f.toPath(), o); }
                s.commit(PendingIntent.getBroadcast(a, 0, new Intent(a, Installer.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            say(R.string.upd_failed, 0, null);
        }
    }

    /** Réponse du système : il demande la confirmation de l'utilisateur par son propre écran. */
    @Override
    public void onReceive(Context ctx, Intent i) {
        if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
        try {
            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            say(R.string.upd_no_installer, 0, null);
        }
    }

    private static void open(Activity a) {
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(a).setTitle(S.t(R.string.upd_title)).setMessage("")
                .setNegativeButton(S.t(R.string.upd_btn_close), null)
                .setPositiveButton(" ", null).show();
    }

    /** Message de la fenêtre, avec un bouton d'action (label 0 : aucun). */
    private static void say(int msg, int label, View.OnClickListener action) {
        dialog.setMessage(S.t(R.string.upd_version) + version + "\n\n" + S.t(msg));
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setVisibility(label == 0 ? View.GONE : View.VISIBLE);
        if (label != 0) b.setText(S.t(label));
        b.setOnClickListener(action);
    }
}
