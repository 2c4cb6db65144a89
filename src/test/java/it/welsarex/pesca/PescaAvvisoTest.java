/*
 * Tests the alarm side of PescaAvviso and the time slots of PescaOrari. The alarm is armed for the
 * next slot. Firing it compares the included catalogue with the sets viste and attive in the
 * pesca_avviso preferences and sums up the differences in notification 71. A boot broadcast
 * re-arms the alarm and schedules job 72 without comparing.
 */
package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PescaAvvisoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager sveglie = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifiche = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("pesca_avviso", Context.MODE_PRIVATE);

    @Test
    public void armaLaSvegliaAllaProssimaFascia() {
        PescaAvviso.arma(app);
        assertEquals(PescaOrari.prossimo(Calendar.getInstance()), shadowOf(sveglie).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void leFasceOrarie() {
        // Month 5 is June because Calendar months start at 0. At 13:05 on the 10th the next slot
        // is 16:20 and the last passed is 12:20. At 20:20 the next is 08:20 on the 11th, so 20:20
        // itself counts as passed. At 07:00 the last is 20:20 of the day before.
        assertEquals(ora(10, 16, 20), PescaOrari.prossimo(new GregorianCalendar(2026, 5, 10, 13, 5)));
        assertEquals(ora(11, 8, 20), PescaOrari.prossimo(new GregorianCalendar(2026, 5, 10, 20, 20)));
        assertEquals(ora(10, 12, 20), PescaOrari.ultimaFascia(new GregorianCalendar(2026, 5, 10, 13, 5)));
        assertEquals(ora(9, 20, 20), PescaOrari.ultimaFascia(new GregorianCalendar(2026, 5, 10, 7, 0)));
    }

    private static long ora(int giorno, int ore, int minuti) {
        return new GregorianCalendar(2026, 5, giorno, ore, minuti).getTimeInMillis();
    }

    @Test
    public void laSvegliaConfrontaIlCatalogoIncluso() {
        PescaAvviso.arma(app);
        Ospite.suona();
        // The first firing only records the baseline and posts nothing.
        assertNull(shadowOf(notifiche).getNotification(71));
        Set<String> viste = new HashSet<>(prefs.getStringSet("viste", Set.of()));
        Set<String> attive = new HashSet<>(prefs.getStringSet("attive", Set.of()));
        // The baseline holds the 2035 Terne race key but not the lago-verde key.
        assertTrue(!attive.contains("A|lago|lago-verde") && attive.contains("G|2035-10-07|lago-azzurro|Terne"));
        // Una gara, una locandina e un consiglio dimenticati; due voci che erano attive ora scadute.
        // La gara e una delle scadute stanno anche nell'archivio: ognuna conta una volta.
        assertTrue(viste.remove("G|2035-06-09|Lago Verde|Individuale"));
        assertTrue(viste.remove("P|locandine/azzurro-2035.jpg"));
        assertTrue(viste.remove("A|voce|Bombarda 4 metri"));
        // Keys of 2020 races stand for entries that were active at the last firing and are past
        // now, so they count as expired.
        attive.add("G|2020-03-08|Lago Verde|Individuale");
        attive.add("G|2020-10-04|Lago Verde|Individuale");
        prefs.edit().putStringSet("viste", viste).putStringSet("attive", attive).apply();
        Ospite.suona();
        Notification avviso = shadowOf(notifiche).getNotification(71);
        // Counts of one are written in words, while the two expired entries are written as the
        // number 2.
        assertEquals("Una gara nuova, una locandina nuova, un altro contenuto nuovo e 2 voci scadute.",
            avviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(sveglie).peekNextScheduledAlarm());
    }

    @Test
    public void lAccensioneRiarmaSenzaConfrontare() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(sveglie).peekNextScheduledAlarm());
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(72));
        // No viste set shows that the boot path did not compare.
        assertFalse(prefs.contains("viste"));
    }
}
