/*
 * Checks an update endpoint for a newer app version and, if one is offered, asks the user,
 * downloads the APK into the cache directory, verifies it and opens the system package installer.
 * check fetches the JSON on a background thread and hands off to the main thread, where prompt
 * shows a dialog. download then fetches the file on another thread and calls install only after
 * sameSigner accepts it. The static checking flag is shared by every step: it is set when a check
 * starts and cleared when the flow ends without an update, is declined, fails or reaches the
 * installer. mostraVersione is separate and only writes the installed version name into the web
 * page.
 */
package it.welsarex.pesca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Aggiornamento dentro l'app, senza il Play Store.
 * Controlla il sito, scarica l'APK, apre l'installatore del sistema.
 */
public final class PescaUpdate {

    /**
     * check appends the URL-encoded installed version name after current=.
     */
    private static final String CHECK =
        "https://updates.example/wp-json/boilies/v1/update/android?product=welsarex&current=";

    /**
     * Read and cleared from both the main thread and worker threads; while true, check returns at
     * once, so only one check, dialog or download runs at a time.
     */
    private static boolean checking = false;

    private PescaUpdate() {}

    /** Riempie l'elemento "versione" della pagina. */
    public static void mostraVersione(final BridgeActivity activity) {
        // An empty name means the lookup failed or there is no version name, so nothing is
        // written.
        final String versione = installedName(activity);
        if (versione.isEmpty()) return;
        final String js = "var e=document.getElementById('versione');"
            + "if(e)e.textContent='Versione " + versione + "';";
        // The same script is posted four times, at 400, 1100, 1800 and 2500 ms, so the text still
        // gets set if the element appears after the first attempts; the guard if(e) makes runs
        // without the element do nothing.
        for (int i = 0; i < 4; i++) {
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                public void run() {
                    try {
                        // A failed attempt is ignored; the remaining posted attempts still run.
                        activity.getBridge().getWebView().evaluateJavascript(js, null);
                    } catch (Exception ignored) { }
                }
            }, 400 + i * 700);
        }
    }

    public static void check(final BridgeActivity activity) {
        if (checking) return;
        checking = true;
        final String current = installedName(activity);

        // Network I/O runs on a new thread because Android does not allow it on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                        CHECK + Uri.encode(current)).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "PescaWelsarex/" + current);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // A read returning 0 or -1 ends the loop, and disconnect runs even if reading
                    // throws.
                    try (InputStream in = conn.getInputStream()) {
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = in.read(chunk)) > 0) bytes.write(chunk, 0, n);
                    } finally {
                        conn.disconnect();
                    }

                    // A body that is not a JSON object throws into the catch, which clears the
                    // flag.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    String version = json.optString("version", "");
                    // A missing available field counts as false. Otherwise the published version
                    // must compare higher, so 1.2.0 against installed 1.2 is equal and ends the
                    // check.
                    if (!json.optBoolean("available") || !isNewer(version, current)) {
                        checking = false;
                        return;
                    }
                    final String url = json.optString("url", "");
                    final String changelog = json.optString("changelog", "");

                    // The dialog is built on the main thread, queued on the decor view; checking
                    // stays set while it is open.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.getWindow().getDecorView().post(new Runnable() {
                                public void run() { prompt(activity, version, url, changelog); }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Nessuna rete o risposta non valida: nessun aggiornamento proposto.
                    checking = false;
                }
            }
        }).start();
    }

    private static void prompt(final BridgeActivity activity,
                               final String version,
                               final String url,
                               String changelog) {
        String messaggio = "Sul sito c'e' Pesca Welsarex " + version
            + ". Questa e' " + installedName(activity) + ".";
        if (!changelog.isEmpty()) messaggio += "\n\n" + changelog;

        new AlertDialog.Builder(activity)
            .setTitle("Aggiornamento disponibile")
            .setMessage(messaggio)
            .setPositiveButton("Aggiorna", new DialogInterface.OnClickListener() {
                // Aggiorna leaves checking set; download clears it when it stops or hands off.
                public void onClick(DialogInterface d, int w) { download(activity, version, url); }
            })
            .setNegativeButton("Dopo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { checking = false; }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) { checking = false; }
            })
            .show();
    }

    private static void download(final BridgeActivity activity,
                                 final String version,
                                 final String url) {
        // Installare fuori dal Play Store richiede il permesso nel telefono.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            // The user is sent to this app's unknown-sources setting, and the flag is cleared so a
            // later check can offer the update again.
            Toast.makeText(activity,
                "Consenti l'installazione da Pesca Welsarex, poi riapri l'app.",
                Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            checking = false;
            return;
        }

        // Not cancelable, so it stays up until the worker thread dismisses it.
        final AlertDialog wait = new AlertDialog.Builder(activity)
            .setTitle("Download")
            .setMessage("Scarico Pesca Welsarex " + version + "…")
            .setCancelable(false)
            .show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // FileOutputStream truncates any earlier file with the same version name.
                    File dest = new File(activity.getCacheDir(), "PescaWelsarex-" + version + ".apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    // The read timeout limits each wait for data, not the whole download.
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(true);
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(dest)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    } finally {
                        conn.disconnect();
                    }

                    // Only a file with this app's package name and signing certificates is
                    // installed; otherwise it is deleted and the IOException takes the same
                    // failure path as a network error.
                    if (!sameSigner(activity, dest)) {
                        dest.delete();
                        throw new IOException("APK non valido");
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            wait.dismiss();
                            install(activity, dest);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            wait.dismiss();
                            checking = false;
                            Toast.makeText(activity, "Download non riuscito",
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static void install(BridgeActivity activity, File apk) {
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // What the user then does in the installer is not tracked.
        checking = false;
    }

    // True se l'APK e' questa app, firmata con gli stessi certificati.
    @SuppressWarnings("deprecation")
    private static boolean sameSigner(BridgeActivity activity, File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            String pkg = activity.getPackageName();
            // API 28 and later request signing-certificate info, older versions the signatures
            // field; signers reads the matching one.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
            // An unparsable archive yields null and is rejected, as is an APK for another package.
            if (archive == null || !pkg.equals(archive.packageName)) return false;
            Signature[] a = signers(archive);
            Signature[] b = signers(pm.getPackageInfo(pkg, flags));
            if (a == null || b == null || a.length == 0) return false;
            // Set comparison ignores order and duplicates: signers {X, Y} match {Y, X}, but {X}
            // does not match {X, Y}.
            return new HashSet<Signature>(Arrays.asList(a))
                .equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    // True se "published" e' piu' nuova di "installed" (1.0.10 dopo 1.0.9).
    private static boolean isNewer(String published, String installed) {
        if (published == null || published.isEmpty()) return false;
        String[] p = published.split("\\.");
        String[] i = (installed == null) ? new String[0] : installed.split("\\.");
        // Missing parts count as 0. The first differing part decides, so 1.3 against 1.2.9 stops
        // at the second part with 3 > 2.
        int len = Math.max(p.length, i.length);
        for (int k = 0; k < len; k++) {
            int a = (k < p.length) ? number(p[k]) : 0;
            int b = (k < i.length) ? number(i[k]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    /**
     * Parses only leading digits: 10 gives 10, 3-beta gives 3, and a part starting with a letter
     * gives 0.
     */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') break;
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /**
     * Returns an empty string when the package lookup fails or versionName is null.
     */
    private static String installedName(BridgeActivity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
