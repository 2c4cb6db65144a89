/*
 * Collects trout-fishing competition pages and results PDFs from fixed web sources in a background
 * job, merges them into a JSON cache file, and passes that cache to the app's WebView.
 * pianificaSeDovuto schedules the one-off job only when the last successful save is older than the
 * latest time slot from PescaOrari. The job calls raccogli, then salva merges the new pages into
 * the cache by their "fonte" and stores the success time that pianificaSeDovuto reads. mostraCache
 * reads the cache off the main thread and retries delivery until the page callback accepts it.
 * Interruption of the job thread ends collection early and suppresses the result.
 */
package it.welsarex.pesca;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AtomicFile;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PescaFonti {
    /**
     * Preference key for the wall-clock millis of the last successful cache write; 0 when no save
     * has succeeded yet.
     */
    static final String ULTIMA_RIUSCITA = "ultima_riuscita";
    /**
     * Fixed job id, so the getPendingJob check in pianificaSeDovuto can keep at most one pending
     * update.
     */
    private static final int AGGIORNAMENTO = 72;
    /**
     * Initial backoff of 15 minutes; with the exponential policy, each retry requested through
     * jobFinished(…, true) doubles the wait.
     */
    private static final long RINVIO_INIZIALE_MS = 15L * 60L * 1000L;
    private static final String FILE = "controllo-pagine.json";
    /**
     * leggi compares addresses to this one by exact equality to choose JSON parsing and the larger
     * read limit.
     */
    private static final String ARCI = "https://www.arcipesca.it/wp-json/wp/v2/posts?search=trota&per_page=20&_fields=title,link,date,content";
    /**
     * Plain pages: leggi keeps their stripped text and any brochure or PDF links.
     */
    private static final String[] PAGINE = {
        "https://www.fipsascremona.it/index.php?Itemid=101&catid=2&id=67%3Acalendario-gare-trota-lago-2026&option=com_content&view=article",
        "https://www.fipsas.re.it/eventi/categoria/settore-trota/",
        "https://fipsasva.it/trota/lago/tlprovinciale-fipsas",
        "https://fipsas.it/pesca-sportiva/pesca-alla-trota-con-esche-naturali-in-lago/",
        "https://www.aics.it/?s=trota+lago",
        "https://www.aicsvicenza.it/settore/pesca/",
        "https://www.aicsvicenza.it/pesca/campionato-provinciale-aics-trota-lago-classifiche-specialita-individuale/",
        "https://www.aicsvicenza.it/pesca/campionato-provinciale-aics-trota-lago-classifiche-specialita-terne/",
        "https://www.aicsvicenza.it/pesca/campionato-provinciale-aics-trota-lago-classifiche-della-specialita-a-coppie/"
    };
    /**
     * Results pages read in classification mode; they seed the section set in raccogli, where
     * discovered duplicates are dropped.
     */
    private static final String[] CLASSIFICHE = {
        "https://www.fipsas.re.it/classifiche/settore-trota/anno-2026/trofeo-emilia-romagna-trota-lago-2026/",
        "https://www.fipsas.re.it/classifiche/settore-trota/anno-2026/campionato-promozionale-2026/",
        "https://www.fipsas.re.it/classifiche/settore-trota/anno-2026/campionato-provinciale-individuale-trota-lago-2026/",
        "https://www.fipsas.re.it/classifiche/settore-trota/anno-2026/campionato-provinciale-trota-lago-box-206/",
        "https://www.fipsas.pr.it/classifiche/settore-trota/classifiche-2026/campionato-coppie/",
        "https://www.fipsas.pr.it/classifiche/settore-trota/classifiche-2026/campionato-individuale/",
        "https://www.fipsas.pr.it/classifiche/settore-trota/classifiche-2026/trofeo-serie-b-e-r/"
    };
    /**
     * Captures any quoted href value anywhere in the markup, not only inside anchor tags.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the href value, with its closing quote matched through the back-reference \1;
     * group 3 is the anchor's inner HTML, which may span lines, and ends at the first </a>.
     */
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*\\bhref\\s*=\\s*(['\"])(.*?)\\1[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TITOLO = Pattern.compile("<h1\\b[^>]*>(.*?)</h1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private PescaFonti() {}

    static SharedPreferences preferenze(Context context) {
        return context.getSharedPreferences("pesca_fonti", Context.MODE_PRIVATE);
    }

    static void pianificaSeDovuto(Context context) {
        Calendar adesso = Calendar.getInstance();
        long riuscita = preferenze(context).getLong(ULTIMA_RIUSCITA, 0);
        // Già aggiornato dopo l'ultima fascia oraria: nessun job da pianificare.
        if (riuscita >= PescaOrari.ultimaFascia(adesso) && riuscita <= adesso.getTimeInMillis()) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null || scheduler.getPendingJob(AGGIORNAMENTO) != null) return;
        scheduler.schedule(new JobInfo.Builder(AGGIORNAMENTO, new ComponentName(context, Aggiornamento.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(RINVIO_INIZIALE_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build());
    }

    /**
     * Reads the JSON endpoint first, then the plain pages, then results sections; on interruption
     * the pages gathered so far are returned. The current-year index pages are parsed only for
     * their section links and are not added to the result.
     */
    public static JSONArray raccogli() {
        JSONArray raccolta = new JSONArray();
        JSONObject arci = leggi(ARCI, false);
        if (arci != null) raccolta.put(arci);
        for (String link : PAGINE) {
            if (Thread.currentThread().isInterrupted()) return raccolta;
            JSONObject pagina = leggi(link, false);
            if (pagina != null) raccolta.put(pagina);
        }
        Set<String> sezioni = new LinkedHashSet<>();
        for (String link : CLASSIFICHE) sezioni.add(link);
        // Uses the device year, so the index addresses move to the new year on 1 January while
        // CLASSIFICHE stays fixed.
        int anno = Calendar.getInstance().get(Calendar.YEAR);
        String[] indici = {
            "https://www.fipsas.re.it/classifiche/settore-trota/anno-" + anno + "/",
            "https://www.fipsas.pr.it/classifiche/settore-trota/classifiche-" + anno + "/"
        };
        for (String indice : indici) {
            if (Thread.currentThread().isInterrupted()) return raccolta;
            JSONObject pagina = leggi(indice, true);
            JSONArray trovate = pagina == null ? null : pagina.optJSONArray("sezioni");
            if (trovate != null) for (int i = 0; i < trovate.length(); i++) sezioni.add(trovate.optString(i));
        }
        for (String link : sezioni) {
            if (Thread.currentThread().isInterrupted()) return raccolta;
            JSONObject pagina = leggi(link, true);
            if (pagina != null) raccolta.put(pagina);
        }
        return raccolta;
    }

    /**
     * An empty collection returns false without touching the file or the timestamp, so the job
     * asks for a retry. Cached pages go in first and new ones second, so a page with the same
     * "fonte" replaces the old one but keeps its position. Sources that fail in this run keep
     * their previous entry. A page without "fonte" makes getString throw, and the whole save
     * fails.
     */
    private static synchronized boolean salva(Context context, JSONArray pagine) {
        if (pagine.length() == 0) return false;
        AtomicFile contenitore = fileCache(context);
        FileOutputStream flusso = null;
        try {
            Map<String, JSONObject> conservate = new LinkedHashMap<>();
            for (JSONArray gruppo : new JSONArray[] {carica(context), pagine}) {
                for (int i = 0; i < gruppo.length(); i++) {
                    JSONObject pagina = gruppo.optJSONObject(i);
                    if (pagina != null) conservate.put(pagina.getString("fonte"), pagina);
                }
            }
            JSONObject documento = new JSONObject().put("pagine", new JSONArray(conservate.values()));
            // AtomicFile commits on finishWrite and discards on failWrite, so readers see either
            // the previous file or the new one.
            flusso = contenitore.startWrite();
            flusso.write(documento.toString().getBytes("UTF-8"));
            contenitore.finishWrite(flusso);
            // The timestamp is stored only after a committed write; apply persists it
            // asynchronously.
            preferenze(context).edit().putLong(ULTIMA_RIUSCITA, System.currentTimeMillis()).apply();
            return true;
        } catch (Exception e) {
            if (flusso != null) contenitore.failWrite(flusso);
            return false;
        }
    }

    private static AtomicFile fileCache(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), FILE));
    }

    /**
     * A null context, a missing file or malformed JSON all return an empty array, so the first
     * salva merges against nothing.
     */
    public static JSONArray carica(Context context) {
        if (context == null) return new JSONArray();
        try {
            JSONObject documento = new JSONObject(new String(fileCache(context).readFully(), "UTF-8"));
            JSONArray pagine = documento.optJSONArray("pagine");
            return pagine == null ? new JSONArray() : pagine;
        } catch (Exception e) { return new JSONArray(); }
    }

    static void mostraCache(final BridgeActivity activity) {
        // The file is read on a worker thread, then delivery is posted to the main looper because
        // WebView calls must run there; ultimaVerifica is 0 when no save has succeeded.
        new Thread(() -> {
            JSONObject cache;
            try {
                cache = new JSONObject()
                    .put("ultimaVerifica", preferenze(activity).getLong(ULTIMA_RIUSCITA, 0))
                    .put("pagine", carica(activity));
            } catch (Exception e) { return; }
            final String dati = cache.toString();
            new Handler(Looper.getMainLooper()).post(() -> consegna(activity, dati, 0));
        }).start();
    }

    /**
     * Retries every 700 ms while the WebView is absent or the script result is not "true", meaning
     * the page callback is not defined yet. That gives at most 7 attempts, about 4.2 s. dati is
     * inserted as a JSON literal from JSONObject.toString.
     */
    private static void consegna(BridgeActivity activity, String dati, int tentativi) {
        WebView vista = activity.getBridge() == null ? null : activity.getBridge().getWebView();
        if (vista == null) {
            if (tentativi < 6) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> consegna(activity, dati, tentativi + 1), 700);
            }
            return;
        }
        vista.evaluateJavascript("typeof window.fondiTrovati === 'function' ? (window.fondiTrovati(" + dati + "), true) : false", letto -> {
            if (!"true".equals(letto) && tentativi < 6) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> consegna(activity, dati, tentativi + 1), 700);
            }
        });
    }

    /**
     * Any failure, including an HTTP error status that makes getInputStream throw, returns null,
     * so the caller skips the source. The body is always decoded as UTF-8.
     */
    private static JSONObject leggi(String indirizzo, boolean classifiche) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(indirizzo).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "PescaWelsarex/0.1");
            boolean arci = ARCI.equals(indirizzo);
            conn.setRequestProperty("Accept", arci ? "application/json" : "text/html");
            InputStream flusso = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti;
            // The loop stops once the limit is reached, so it can overshoot by up to one 4096-byte
            // buffer; a truncated JSON body fails to parse and yields null.
            int limite = arci ? 524288 : 180000;
            int totale = 0;
            while (totale < limite && (letti = flusso.read(buffer)) > 0) { body.write(buffer, 0, letti); totale += letti; }
            flusso.close();
            String html = body.toString("UTF-8");
            if (arci) return leggiArticoliArci(html);
            // conn.getURL() is the address after redirects, so relative links resolve against the
            // page actually served, while "fonte" keeps the requested address as a stable cache
            // key.
            if (classifiche) return new JSONObject().put("fonte", indirizzo)
                .put("classifiche", leggiClassifiche(conn.getURL(), html))
                .put("sezioni", sezioniTrota(conn.getURL(), html));
            JSONArray link = new JSONArray();
            Matcher trova = HREF.matcher(html);
            ArrayList<String> visti = new ArrayList<>();
            // Keeps up to 40 distinct links that mention a brochure word or end in .pdf; only
            // accepted links go into visti.
            while (trova.find() && link.length() < 40) {
                String url = trova.group(1);
                if (url == null || visti.contains(url)) continue;
                String minuscolo = url.toLowerCase();
                if (minuscolo.contains("locandina") || minuscolo.contains("volantino") || minuscolo.endsWith(".pdf")) {
                    visti.add(url);
                    link.put(url);
                }
            }
            // Removes scripts, styles and tags and collapses whitespace, but leaves HTML entities
            // undecoded; the text is capped at 14000 characters.
            String testo = html.replaceAll("(?s)<script.*?</script>", " ")
                .replaceAll("(?s)<style.*?</style>", " ").replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ");
            if (testo.length() > 14000) testo = testo.substring(0, 14000);
            return new JSONObject().put("fonte", indirizzo).put("testo", testo).put("href", link);
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Expects a top-level array; a missing field in any post throws, and leggi then drops the
     * whole source.
     */
    private static JSONObject leggiArticoliArci(String corpo) throws Exception {
        JSONArray articoli = new JSONArray(corpo);
        JSONArray risultato = new JSONArray();
        for (int i = 0; i < articoli.length(); i++) {
            JSONObject articolo = articoli.getJSONObject(i);
            String titolo = testoHtml(articolo.getJSONObject("title").getString("rendered"));
            // Keeps titles with "trota" or "trote", an optional "in", then "lago" or "laghetto":
            // "gara trote in laghetto" passes, "trota torrente" does not.
            if (!titolo.toLowerCase(Locale.ROOT).matches(".*\\btrot[ae] (?:in )?lag(?:o|hetto)\\b.*")) continue;
            JSONObject trovato = new JSONObject()
                .put("titolo", titolo)
                .put("fonte", articolo.getString("link"))
                .put("pubblicato", articolo.getString("date"));
            String testo = testoHtml(articolo.getJSONObject("content").getString("rendered"));
            trovato.put("testo", testo.substring(0, Math.min(1400, testo.length())));
            risultato.put(trovato);
        }
        return new JSONObject().put("fonte", ARCI).put("articoliArci", risultato);
    }

    /**
     * Keeps https PDFs on the page's own host that have non-empty anchor text; each one carries
     * the first h1 as its championship, or "" if the page has none. A malformed link is skipped by
     * the catch.
     */
    private static JSONArray leggiClassifiche(URL base, String html) {
        Matcher titolo = TITOLO.matcher(html);
        String campionato = titolo.find() ? testoHtml(titolo.group(1)) : "";
        JSONArray risultato = new JSONArray();
        Matcher trova = LINK.matcher(html);
        while (trova.find()) {
            try {
                // Raw HTML keeps "&amp;" inside href, so it is undone before resolving against the
                // page URL.
                URL link = new URL(base, trova.group(2).replace("&amp;", "&"));
                String percorso = link.getPath().toLowerCase(Locale.ROOT);
                String nome = testoHtml(trova.group(3));
                if (!link.getProtocol().equals("https") || !link.getHost().equals(base.getHost()) ||
                    !percorso.endsWith(".pdf") || nome.isEmpty()) continue;
                String complesso = (nome + " " + percorso).toLowerCase(Locale.ROOT);
                // Exclusions are checked first: a link named "Classifica prova" whose path ends
                // "regolamento.pdf" is dropped despite matching the second list.
                if (complesso.matches(".*(?:regolament|iscrizion|locandin|programm|calendari).*")) continue;
                if (!complesso.matches(".*(?:classific|risultat|prova|progressiv).*")) continue;
                risultato.put(new JSONObject()
                    .put("titolo", nome).put("campionato", campionato)
                    .put("fonte", base.toString()).put("url", link.toString()));
            } catch (Exception ignorato) {
            }
        }
        return risultato;
    }

    /**
     * Keeps links exactly one lowercase segment below the index path. With index path "/a/", the
     * link "/a/campionato-coppie/" gives slug "campionato-coppie/" and is kept, while
     * "/a/campionato-coppie/x/" and any "torrente" slug are rejected. The path is not lowercased
     * first, so uppercase slugs fail.
     */
    private static JSONArray sezioniTrota(URL indice, String html) {
        Set<String> sezioni = new LinkedHashSet<>();
        Matcher trova = LINK.matcher(html);
        while (trova.find()) {
            try {
                URL link = new URL(indice, trova.group(2).replace("&amp;", "&"));
                String percorso = link.getPath();
                if (!link.getProtocol().equals("https") || !link.getHost().equals(indice.getHost()) ||
                    !percorso.startsWith(indice.getPath()) || percorso.equals(indice.getPath())) continue;
                String slug = percorso.substring(indice.getPath().length());
                if (!slug.matches("[a-z0-9-]+/") || slug.contains("torrente")) continue;
                if (!slug.matches(".*(?:trota-lago|promozionale|campionato-coppie|campionato-individuale|trofeo-serie).*")) continue;
                sezioni.add(link.toString());
            } catch (Exception ignorato) {
            }
        }
        return new JSONArray(sezioni);
    }

    private static String testoHtml(String html) {
        // Html.fromHtml drops tags and decodes entities; whitespace runs become single spaces.
        return Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
    }

    public static final class Aggiornamento extends JobService {
        private Thread lavoro;

        /**
         * Returns true because the work continues on its own thread, and jobFinished must end the
         * job.
         */
        @Override public boolean onStartJob(final JobParameters parametri) {
            lavoro = new Thread(() -> {
                boolean riprova = true;
                try {
                    JSONArray controllati = PescaFonti.raccogli();
                    if (!Thread.currentThread().isInterrupted()) {
                        riprova = !PescaFonti.salva(Aggiornamento.this, controllati);
                        // controllaSito runs even when the save failed; a retry is requested if
                        // either step reports failure. If raccogli throws, riprova stays true.
                        riprova = !PescaAvviso.controllaSito(Aggiornamento.this) || riprova;
                    }
                } finally {
                    // After onStopJob interrupts the thread, jobFinished is skipped because
                    // returning true from onStopJob already asks the system to reschedule.
                    if (!Thread.currentThread().isInterrupted()) jobFinished(parametri, riprova);
                }
            });
            lavoro.start();
            return true;
        }

        @Override public boolean onStopJob(JobParameters parametri) {
            if (lavoro != null) lavoro.interrupt();
            return true;
        }
    }
}
