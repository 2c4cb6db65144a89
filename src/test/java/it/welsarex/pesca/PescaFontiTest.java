/*
 * Tests PescaFonti, whose update job 72 collects pages from remote sources into the cache file
 * controllo-pagine.json, and the site race check of PescaAvviso. The helpers write that cache
 * directly and pick out the scripts that deliver it to the page through window.fondiTrovati. The
 * page gets the cache at startup and again when ULTIMA_RIUSCITA changes. The job test depends on
 * the answers of the test site, so its titles and URLs are fixed data.
 */
package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PescaFontiTest {
    /**
     * The ARCI search URL the job reads; a cached page with exactly this fonte is replaced by the
     * new result.
     */
    private static final String ARCI = "https://www.arcipesca.it/wp-json/wp/v2/posts?search=trota&per_page=20&_fields=title,link,date,content";
    private final Context app = RuntimeEnvironment.getApplication();

    private void cache(JSONObject... pagine) throws Exception {
        // The cache is an object whose pagine array holds one object per source, keyed by fonte.
        Files.writeString(new File(app.getFilesDir(), "controllo-pagine.json").toPath(),
            new JSONObject().put("pagine", new JSONArray(pagine)).toString());
    }

    private List<String> consegne() {
        List<String> consegne = new ArrayList<>();
        for (String script : Ospite.SCRIPT) if (script.contains("window.fondiTrovati(")) consegne.add(script);
        return consegne;
    }

    @Test
    public void laCacheVaAllaPaginaAlResumeEAdOgniAggiornamento() throws Exception {
        cache(new JSONObject().put("fonte", "https://vecchia.example/").put("href", new JSONArray().put("gara.pdf")));
        // 1234 is a marker to find in the delivered JSON as ultimaVerifica.
        PescaFonti.preferenze(app).edit().putLong(PescaFonti.ULTIMA_RIUSCITA, 1234L).apply();
        Ospite.avvia();
        assertTrue(Ospite.attendi(() -> consegne().size() == 1));
        assertTrue(consegne().get(0).contains("\"ultimaVerifica\":1234") && consegne().get(0).contains("gara.pdf"));
        // There is no new launch here: only the preference changes, and a second delivery with
        // 5678 must follow.
        PescaFonti.preferenze(app).edit().putLong(PescaFonti.ULTIMA_RIUSCITA, 5678L).apply();
        assertTrue(Ospite.attendi(() -> consegne().size() == 2));
        assertTrue(consegne().get(1).contains("\"ultimaVerifica\":5678"));
    }

    @Test
    public void pianificaIlJobSoloSeNonGiaAggiornato() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no successful update on record the job is scheduled, but with one from just now it
        // is not.
        PescaFonti.pianificaSeDovuto(app);
        assertNotNull(scheduler.getPendingJob(72));
        scheduler.cancelAll();
        PescaFonti.preferenze(app).edit().putLong(PescaFonti.ULTIMA_RIUSCITA, System.currentTimeMillis()).apply();
        PescaFonti.pianificaSeDovuto(app);
        assertNull(scheduler.getPendingJob(72));
    }

    @Test
    public void ilJobRaccoglieLeFontiEUnisceLaCache() throws Exception {
        // Una pagina che il job non rilegge resta; la ricerca ARCI riletta prende il posto della vecchia.
        cache(new JSONObject().put("fonte", "https://vecchia.example/"), new JSONObject().put("fonte", ARCI));
        assertTrue(Ospite.eseguiJob());
        JSONArray pagine = PescaFonti.carica(app);
        // The page the job did not reread keeps first place, and the refreshed ARCI page takes the
        // second place of the old one.
        assertEquals("https://vecchia.example/", pagine.getJSONObject(0).getString("fonte"));
        JSONArray articoli = pagine.getJSONObject(1).getJSONArray("articoliArci");
        assertEquals(2, articoli.length());
        assertEquals("Trota lago: il calendario provinciale", articoli.getJSONObject(0).getString("titolo"));
        assertEquals("Trote in laghetto, la finale", articoli.getJSONObject(1).getString("titolo"));
        Set<String> fonti = new HashSet<>(), titoli = new HashSet<>(), pdf = new HashSet<>();
        JSONArray cremona = null;
        for (int i = 0; i < pagine.length(); i++) {
            JSONObject pagina = pagine.getJSONObject(i);
            fonti.add(pagina.getString("fonte"));
            if (pagina.getString("fonte").startsWith("https://www.fipsascremona.it/")) cremona = pagina.getJSONArray("href");
            JSONArray classifiche = pagina.optJSONArray("classifiche");
            for (int j = 0; classifiche != null && j < classifiche.length(); j++) {
                titoli.add(classifiche.getJSONObject(j).getString("titolo"));
                pdf.add(classifiche.getJSONObject(j).getString("url"));
            }
        }
        // The hrefs stay relative and in page order; org.json escapes each slash as a backslash
        // and slash when printing.
        assertEquals("[\"\\/images\\/locandina-1-prova-trota-lago.jpg\",\"\\/images\\/calendario-trota-lago.pdf\"]", cremona.toString());
        // The year index depends on the current year, so the expected URL is built at run time.
        int anno = Calendar.getInstance().get(Calendar.YEAR);
        // Una sezione trovata solo sull'indice dell'anno.
        assertTrue(pdf.contains("https://www.fipsas.re.it/classifiche/settore-trota/anno-" + anno
            + "/trofeo-invernale-trota-lago-" + anno + "/progressiva.pdf"));
        assertTrue(pdf.contains("https://www.fipsas.pr.it/classifiche/settore-trota/classifiche-2026/campionato-coppie/risultati-2026.pdf"));
        // The set merges repeated titles. For example, when run in 2026 the title built from the
        // year equals Risultati 2026 and only three titles remain.
        assertEquals(new HashSet<>(List.of("Classifica 1a prova", "Classifica progressiva", "Risultati 2026", "Risultati " + anno)), titoli);
        // Sources whose URL holds torrente or prima-prova must have been left out.
        for (String fonte : fonti) assertFalse(fonte, fonte.contains("torrente") || fonte.contains("prima-prova"));
        assertTrue(PescaFonti.preferenze(app).getLong(PescaFonti.ULTIMA_RIUSCITA, 0) > 0);
    }

    @Test
    public void ilSitoFissaLaBaseEPoiAvvisaDelleGareNuove() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first check returns true but only stores a baseline of keys, so notification 72
        // stays absent.
        assertTrue(PescaAvviso.controllaSito(app));
        assertNull(Shadows.shadowOf(manager).getNotification(72));
        Set<String> chiavi = app.getSharedPreferences("pesca_avviso", Context.MODE_PRIVATE).getStringSet("gare_sito", null);
        // A race's key is its id when it has one, otherwise date, venue and category joined by
        // bars.
        assertEquals(Set.of("azzurro-2035", "2035-06-09|Laghetto del Sole|Terne", "verde-2035"), chiavi);
        // Keeping only verde-2035 makes the other two keys new at the next check, which gives the
        // 2 in the text.
        app.getSharedPreferences("pesca_avviso", Context.MODE_PRIVATE).edit().putStringSet("gare_sito", Set.of("verde-2035")).apply();
        assertTrue(PescaAvviso.controllaSito(app));
        assertEquals("2 nuove gare di trota lago sono in calendario.", Shadows.shadowOf(manager).getNotification(72)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void leChiaviDelleProssimeGareDelSito() {
        // Empty text or a novita field that is not an array gives null rather than an empty set.
        assertNull(PescaAvviso.chiaviProssimeGare("", "2026-01-01"));
        assertNull(PescaAvviso.chiaviProssimeGare("{\"novita\":{}}", "2026-01-01"));
        String novita = "{\"novita\":[{\"id\":\"passata\",\"data\":\"2025-12-31\",\"sede\":\"A\"},"
            + "{\"id\":\"in-corso\",\"data\":\"2025-12-30\",\"dataFine\":\"2026-01-02\",\"sede\":\"A\"},"
            + "{\"id\":\"senza-data\",\"sede\":\"A\"},{\"id\":\"senza-sede\",\"data\":\"2026-02-01\",\"sede\":\" \"},"
            + "{\"data\":\"2026-03-01\",\"sede\":\"Lago\",\"categoria\":\"Coppie\"}]}";
        // With today as 2026-01-01, the race of 2025-12-31 is past, while the one ending
        // 2026-01-02 is still on. A missing date or a blank venue drops the entry, and the last
        // entry has no id, so its key is built from data, sede and categoria.
        assertEquals(Set.of("in-corso", "2026-03-01|Lago|Coppie"), PescaAvviso.chiaviProssimeGare(novita, "2026-01-01"));
    }
}
