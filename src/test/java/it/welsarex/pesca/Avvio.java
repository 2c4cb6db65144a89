/*
 * Runs the whole app once in Robolectric and prints what it did instead of asserting anything. It
 * launches through Ospite, fires the next alarm and runs the update job. After each phase it lets
 * the background work settle and prints the scripts that reached the WebView since the previous
 * phase. At the end it lists the alert dialogs shown, the notifications posted and the time of the
 * next scheduled alarm.
 */
package it.welsarex.pesca;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Il comando di avvio, non un test: apre l'app in Robolectric, che fa il dispositivo, davanti al
 * sito sostitutivo di stubs/; poi fa scattare la sveglia e parte il job, e stampa cio' che l'app fa.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
    /**
     * Index of the next entry in Ospite.SCRIPT to print. It only grows, so each phase prints just
     * what arrived after the previous one.
     */
    private int stampati;

    @Test
    public void avvia() {
        MainActivity activity = Ospite.avvia();
        assesta();
        System.out.println("Pagina: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        stampa("Avvio");
        Ospite.suona();
        assesta();
        stampa("Sveglia");
        Ospite.eseguiJob();
        assesta();
        stampa("Job di aggiornamento");
        for (Dialog finestra : ShadowDialog.getShownDialogs()) {
            if (finestra instanceof AlertDialog) System.out.println("Finestra: " + shadowOf((AlertDialog) finestra).getTitle()
                + " | " + shadowOf((AlertDialog) finestra).getMessage());
        }
        Context app = RuntimeEnvironment.getApplication();
        for (Notification avviso : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notifica: " + avviso.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + avviso.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        AlarmManager sveglie = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("Prossima sveglia: " + new Date(shadowOf(sveglie).peekNextScheduledAlarm().triggerAtTime));
    }

    /** Lascia girare thread e looper finche' per due secondi non arriva nessuno script nuovo. */
    private void assesta() {
        // The counter goes back to zero whenever the script count changed. The loop therefore ends
        // only after 40 rounds in a row with no new script, each with 50 ms of real sleep, which
        // is about two seconds of quiet.
        for (int fermi = 0; fermi < 40; fermi++) {
            int prima = Ospite.SCRIPT.size();
            Ospite.attendi(() -> true);
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            if (Ospite.SCRIPT.size() != prima) fermi = 0;
        }
    }

    private void stampa(String fase) {
        System.out.println("== " + fase);
        while (stampati < Ospite.SCRIPT.size()) System.out.println("Script: " + Ospite.SCRIPT.get(stampati++));
    }
}
