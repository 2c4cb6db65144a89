/*
 * Checks MainActivity as launched by Ospite.avvia: the WebView's URL and background colour, the
 * PescaPonte bridge, the notification permission request, the version text sent to the page, and
 * that a manager event posts a notification only once per key.
 */
package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void avvioApreLaPaginaERegistraIlPonte() {
        MainActivity activity = Ospite.avvia();
        WebView vista = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(vista).getLastLoadedUrl());
        assertTrue(shadowOf(vista).getJavascriptInterface("PescaPonte") instanceof PescaPonte);
        assertEquals(0xFFF3EEE4, shadowOf(vista).getBackgroundColor());
    }

    @Test
    public void chiedeIlPermessoDelleNotificheSoloSeManca() {
        // The first launch runs without POST_NOTIFICATIONS, so a request with code 41 is expected.
        // After granting it, a second launch must request nothing.
        ShadowActivity.PermissionsRequest richiesta = shadowOf(Ospite.avvia()).getLastRequestedPermission();
        assertEquals(41, richiesta.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, richiesta.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(Ospite.avvia()).getLastRequestedPermission());
    }

    @Test
    public void laPaginaRiceveLaVersione() {
        Ospite.avvia();
        assertTrue(Ospite.attendi(() -> Ospite.script("'Versione 1.82'") != null));
    }

    @Test
    public void unEventoDelGestoreAvvisaUnaVoltaPerChiave() {
        MainActivity activity = Ospite.avvia();
        PescaPonte ponte = (PescaPonte) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("PescaPonte");
        String evento = "{\"chiave\":\"verde-semina\",\"titolo\":\"Lago Verde\",\"testo\":\"Semina straordinaria sabato.\"}";
        // The bridge method is called straight from Java, as page JavaScript would call it, and
        // the notification is then looked up by id 73.
        ponte.mostraEventoGestore(evento);
        NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifiche = shadowOf(manager);
        Notification avviso = notifiche.getNotification(73);
        assertNotNull(avviso);
        assertEquals("Lago Verde", avviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Semina straordinaria sabato.", avviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Clearing the shown notifications isolates the second call. Because it has the same
        // chiave, it must post nothing, so the app keeps its own record of keys already shown.
        manager.cancelAll();
        ponte.mostraEventoGestore(evento);
        assertEquals(0, notifiche.getAllNotifications().size());
    }
}
