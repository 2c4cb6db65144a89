/*
 * Supplies device behaviour for Robolectric and helpers shared by all tests. avvia resets the
 * recorded and static state and launches MainActivity. attendi and script let tests wait for, and
 * search, the scripts that the WebViewRegistrata shadow appends to SCRIPT. suona and eseguiJob
 * fire the alarm and run the update job. installaFirmata and chiaveSostitutiva set the installed
 * app's signers, which are compared with those that PacchettiFirmati reads from an APK archive.
 */
package it.welsarex.pesca;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * La parte del dispositivo che Robolectric non ha o non fa da se': un pacchetto WebView, un
 * ServiceWorkerController che non fa nulla, la lettura dei firmatari di un APK, la sveglia che
 * scatta e il job che parte.
 */
public final class Ospite {
    /** Gli script consegnati alla WebView, in ordine. */
    public static final List<String> SCRIPT = new CopyOnWriteArrayList<>();

    private Ospite() {}

    public static MainActivity avvia() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Clearing here means a second avvia in the same test drops the scripts of the first
        // launch.
        SCRIPT.clear();
        // Lo stato statico sopravvive tra i test nella stessa sandbox.
        ReflectionHelpers.setStaticField(PescaUpdate.class, "checking", false);
        // setup drives the activity through create, start and resume. Idling the main looper then
        // runs the tasks posted during startup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Lascia girare i thread dell'app e il looper principale, con l'orologio che avanza, finche'
     * la condizione vale; al piu' 15 secondi.
     */
    public static boolean attendi(BooleanSupplier fatto) {
        // 300 rounds of 100 ms of looper time give the 15 simulated seconds. Each round also
        // sleeps 50 ms of real time so the app's own threads, which the looper does not run, can
        // progress. The condition is checked only after idling, so even a condition that is
        // already true costs one round.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (fatto.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Il primo script consegnato che contiene il testo, o null. */
    public static String script(String testo) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so scripts added by other threads
        // during the search are missed but cause no exception.
        for (String script : SCRIPT) if (script.contains(testo)) return script;
        return null;
    }

    /** Fa scattare la prossima sveglia, come il dispositivo all'ora fissata. */
    public static void suona() {
        ShadowAlarmManager sveglie = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE));
        // Callers must have armed an alarm first. Idling afterwards runs the work posted to the
        // main looper when it fires.
        sveglie.fireAlarm(sveglie.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Esegue il job di aggiornamento come lo scheduler; true se e' finito senza chiedere di riprovare. */
    public static boolean eseguiJob() {
        PescaFonti.Aggiornamento job = Robolectric.setupService(PescaFonti.Aggiornamento.class);
        // The job receives null parameters, so its code must work without them. Completion is read
        // from the shadow, which records the call to jobFinished.
        job.onStartJob(null);
        attendi(() -> shadowOf(job).getIsJobFinished());
        // Also false when the wait timed out, because the finished flag is read again here.
        return shadowOf(job).getIsJobFinished() && !shadowOf(job).getIsRescheduleNeeded();
    }

    /** I firmatari dell'app installata, e il permesso di installare concesso come da impostazioni. */
    public static void installaFirmata(Signature... firme) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Overwrites the signing info of the installed package record in place; the update tests
        // treat it as the installed app's signer.
        shadowOf(pm).getInternalMutablePackageInfo("it.welsarex.pesca").signingInfo = firmatari(firme);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    public static Signature chiaveSostitutiva() throws Exception {
        KeyStore chiavi = KeyStore.getInstance("PKCS12");
        // The keystore file must already exist under target/sito, otherwise opening it throws and
        // so does this method.
        try (InputStream in = new FileInputStream("target/sito/firma.p12")) { chiavi.load(in, "pesca-finto".toCharArray()); }
        return new Signature(chiavi.getCertificate("firma").getEncoded());
    }

    private static SigningInfo firmatari(Signature... firme) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(firme);
        return info;
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkerFinto {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller on each call: it ignores the client and returns no settings object.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class WebViewRegistrata extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> risultato) {
            // Delegates first so the shadow's own handling is kept, then appends the script in
            // call order.
            super.evaluateJavascript(script, risultato);
            SCRIPT.add(script);
        }
    }

    /** Robolectric non verifica le firme degli APK: qui si leggono quelle v1 con JarFile. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PacchettiFirmati extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String percorso, int flags) {
            // The base info is fetched without flags; signers are added only when
            // GET_SIGNING_CERTIFICATES was asked for.
            PackageInfo info = super.getPackageArchiveInfo(percorso, 0);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            Set<Signature> firme = new LinkedHashSet<>();
            // Opening with verify set to true makes JarFile check each entry against the v1
            // signature files.
            try (JarFile apk = new JarFile(percorso, true)) {
                byte[] buffer = new byte[8192];
                for (JarEntry voce : Collections.list(apk.entries())) {
                    // META-INF entries carry the signature itself and are skipped along with
                    // directories.
                    if (voce.isDirectory() || voce.getName().startsWith("META-INF/")) continue;
                    // An entry's certificates are available only after its stream has been read to
                    // the end, hence the empty drain loop.
                    try (InputStream in = apk.getInputStream(voce)) { while (in.read(buffer) != -1) {} }
                    Certificate[] certificati = voce.getCertificates();
                    // Every signed entry repeats the same certificates. The LinkedHashSet keeps
                    // one copy of each in first-seen order, and entries returning null add
                    // nothing.
                    if (certificati != null) for (Certificate c : certificati) firme.add(new Signature(c.getEncoded()));
                }
            } catch (Exception e) {
                // Any read or verification failure yields null, as for an archive that cannot be
                // parsed.
                return null;
            }
            info.signingInfo = firmatari(firme.toArray(new Signature[0]));
            return info;
        }
    }
}
