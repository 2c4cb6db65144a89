package it.welsarex.pesca;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the race archive, and the news since the last visit, from the site and hands them to the
 * WebView. Failures are silent.
 */
public final class PescaNovita {
    static final String HOST = "https://sito-gare.example";
    private static final String ARCHIVIO = HOST + "/wp-json/boilies/v1/welsarex/archivio";
    private static final String NOVITA = HOST + "/wp-json/boilies/v1/welsarex/novita?dal=";
    // Stato del sito: fornisce l'ora corrente del server ("adesso").
    private static final String STATO = HOST + "/wp-json/boilies/v1/welsarex/stato";

    private PescaNovita() {}

    // All'apertura dell'app scarica l'archivio gare, lo salva in un file interno
    // e lo consegna alla pagina; poi cerca le novità dall'ultima visita.
    public static void allApertura(final Context context) {
        new Thread(() -> {
            try {
                SharedPreferences prefs =
                    context.getSharedPreferences("pesca_archivio", Context.MODE_PRIVATE);
                // Times here are Unix seconds, matching the "dal" parameter and the server's
                // "adesso".
                final long ultima = prefs.getLong("ultima_visita", 0);
                JSONObject stato = leggi(STATO);
                final long adesso = System.currentTimeMillis() / 1000;
                // The server's "adesso" is preferred over the device clock, so the next "dal"
                // follows server time. The local time is used when "adesso" is absent or the site
                // did not answer: the bundled copy's fixed time would move the last visit back.
                final long oraVisita = stato == null ? adesso : stato.optLong("adesso", adesso);
                // Se il sito non risponde, usa la copia locale inclusa nell'app.
                if (stato == null) stato = leggiAsset(context, "public/stato.json");
                String corpoArchivio = scaricaArchivio(context);
                // The archive is delivered before the news check, and even when no state could be
                // read.
                if (corpoArchivio != null && context instanceof BridgeActivity)
                    consegna((BridgeActivity) context, corpoArchivio, 0);
                if (stato == null) return;
                // Al primo avvio non c'è un «da quando»: si salva solo il punto di partenza.
                if (ultima <= 0) {
                    // A non-positive server time is never stored, so the next start is again
                    // treated as the first.
                    if (oraVisita > 0) prefs.edit().putLong("ultima_visita", oraVisita).apply();
                    return;
                }
                JSONObject novita = leggi(NOVITA + ultima);
                if (novita == null) return;
                if (oraVisita > 0) prefs.edit().putLong("ultima_visita", oraVisita).apply();
                if (context instanceof BridgeActivity)
                    consegnaNovita((BridgeActivity) context, novita.toString(), 0);
            } catch (Exception fallita) {
                // All'avvio non si disturba l'utente.
            }
        }).start();
    }


    private static String scaricaArchivio(Context context) {
        try {
            String corpo = corpo(ARCHIVIO);
            if (corpo == null) return null;
            JSONObject archivio = new JSONObject(corpo);
            // Only a JSON object with a "gare" array is saved; anything else leaves the previous
            // file untouched.
            if (archivio.optJSONArray("gare") == null) return null;
            FileOutputStream out = context.openFileOutput("archivio-gare.json", Context.MODE_PRIVATE);
            out.write(corpo.getBytes("UTF-8"));
            out.close();
            // Alla pagina va solo il JSON riserializzato, mai il testo grezzo.
            return archivio.toString();
        } catch (Exception ignorato) { return null; }
    }

    /**
     * Called from a background thread, so the work is posted to the main looper. The JavaScript
     * guard makes the call a no-op if archivioDalSito is not defined yet, and that case is not
     * retried.
     */
    private static void consegna(final BridgeActivity activity, final String archivio, final int tentativo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebView vista = activity.getBridge() == null ? null : activity.getBridge().getWebView();
            if (vista == null) {
                if (tentativo < 6) new Handler(Looper.getMainLooper())
                    .postDelayed(() -> consegna(activity, archivio, tentativo + 1), 700);
                return;
            }
            vista.evaluateJavascript("window.archivioDalSito && window.archivioDalSito(" + archivio + ")", null);
        });
    }

    // Se la WebView non è ancora pronta, riprova dopo 700 ms, fino a 6 volte.
    private static void consegnaNovita(final BridgeActivity activity, final String novita, final int tentativo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebView vista = activity.getBridge() == null ? null : activity.getBridge().getWebView();
            if (vista == null) {
                if (tentativo < 6) new Handler(Looper.getMainLooper())
                    .postDelayed(() -> consegnaNovita(activity, novita, tentativo + 1), 700);
                return;
            }
            vista.evaluateJavascript("window.novitaDalSito && window.novitaDalSito(" + novita + ")", null);
        });
    }

    private static JSONObject leggi(String indirizzo) {
        String corpo = corpo(indirizzo);
        if (corpo == null) return null;
        try { return new JSONObject(corpo); } catch (Exception e) { return null; }
    }

    private static JSONObject leggiAsset(Context context, String percorso) {
        String corpo = asset(context, percorso);
        // Assets shorter than 8 characters are treated as missing.
        if (corpo == null || corpo.length() < 8) return null;
        try {
            String testo = corpo.trim();
            // Un file che contiene solo una lista viene avvolto in un oggetto:
            // {novita:[...]} per i file di novità, altrimenti {gare:[...]}.
            if (testo.startsWith("[")) {
                JSONObject vecchio = new JSONObject();
                if (percorso.contains("novita")) {
                    vecchio.put("novita", new JSONArray(testo));
                } else {
                    vecchio.put("gare", new JSONArray(testo));
                }
                return vecchio;
            }
            return new JSONObject(testo);
        } catch (Exception ignorato) {
            return null;
        }
    }

    private static String asset(Context context, String percorso) {
        try {
            InputStream in = context.getAssets().open(percorso);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti;
            while ((letti = in.read(buffer)) > 0) body.write(buffer, 0, letti);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception fallita) { return null; }
    }

    /**
     * Any failure returns null, including an HTTP error status that makes getInputStream throw.
     */
    private static String corpo(String indirizzo) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(indirizzo).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", "PescaWelsarex/0.1");
            conn.setRequestProperty("Accept", "application/json");
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int letti, totale = 0;
            // Legge al massimo circa 500 kB.
            while (totale < 500000 && (letti = in.read(buffer)) > 0) { body.write(buffer, 0, letti); totale += letti; }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception fallita) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
