/*
 * Tests the in-app update. When the site offers a newer version the app shows a dialog. Pressing
 * Aggiorna either opens the unknown-sources settings, when installs are not allowed, or downloads
 * the APK, compares its signers with the installed app's and passes it to the installer through a
 * FileProvider URI. Also calls the private isNewer through reflection to check the version rules.
 */
package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PescaUpdateTest {
    private MainActivity activity;

    /** Apre l'app e preme "Aggiorna" nella finestra che offre la versione del sito. */
    private void aggiorna() {
        // Granted first so that launch requests no permission, as MainActivityTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Ospite.avvia();
        assertTrue(Ospite.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aggiornamento disponibile", shadowOf(offerta).getTitle().toString());
        offerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void senzaPermessoApreLeImpostazioni() {
        aggiorna();
        // Without installaFirmata installs are not allowed, so the unknown-sources settings for
        // this package open instead.
        Intent impostazioni = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, impostazioni.getAction());
        assertEquals("package:it.welsarex.pesca", impostazioni.getDataString());
    }

    @Test
    public void unApkDelloStessoFirmatarioApreLInstallatore() throws Exception {
        // The installed signer is the firma.p12 certificate, which the downloaded APK must carry
        // too.
        Ospite.installaFirmata(Ospite.chiaveSostitutiva());
        aggiorna();
        // Waits for either outcome, so a failed download ends the wait early and the assertions
        // below report it.
        assertTrue(Ospite.attendi(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null));
        Intent installa = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installa.getAction());
        // The file is named after the offered version 1.90 and exposed under the aggiornamenti
        // path of the app's FileProvider.
        assertEquals("content://it.welsarex.pesca.fileprovider/aggiornamenti/PescaWelsarex-1.90.apk", installa.getDataString());
        assertEquals("application/vnd.android.package-archive", installa.getType());
        assertTrue((installa.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void unApkDiUnAltroFirmatarioVieneCancellato() {
        // A signer built from hex text matches no certificate of the download, so the APK is
        // deleted and a failure toast is shown.
        Ospite.installaFirmata(new Signature("0123456789abcdef"));
        aggiorna();
        assertTrue(Ospite.attendi(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Download non riuscito", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "PescaWelsarex-1.90.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unaVersioneNonPiuNuovaNonApreNulla() {
        // An installed 2.0 is not older than the offered 1.90, so once the static checking flag
        // turns false no dialog may exist.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("it.welsarex.pesca").versionName = "2.0";
        Ospite.avvia();
        assertTrue(Ospite.attendi(() -> !(Boolean) ReflectionHelpers.getStaticField(PescaUpdate.class, "checking")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leRegoleDelleVersioni() {
        // 1.0.10 beats 1.0.9 because 10 and 9 compare as numbers. 1.0 equals 1.0.0, so a missing
        // part counts as zero. 3-beta beats 2.9 but not 3, so here the suffix does not count. An
        // empty published version is never newer.
        assertTrue(nuova("1.0.10", "1.0.9"));
        assertFalse(nuova("1.0", "1.0.0"));
        assertTrue(nuova("3-beta", "2.9"));
        assertFalse(nuova("3-beta", "3"));
        assertFalse(nuova("", "1.0"));
    }

    private static boolean nuova(String pubblicata, String installata) {
        return ReflectionHelpers.callStaticMethod(PescaUpdate.class, "isNewer",
            ClassParameter.from(String.class, pubblicata), ClassParameter.from(String.class, installata));
    }
}
