/*
 * Finds new content and raises notifications, driven by an alarm that this receiver re-arms on
 * each run and after boot. On each alarm it rebuilds a catalogue of entries from the bundled web
 * assets. It compares their keys with the set saved in the pesca_avviso preferences, then counts
 * new races, posters, other items and entries that have just expired. It notifies only after a
 * baseline exists. Separate static entry points check a remote JSON list of upcoming races and
 * show manager events, each keeping its seen keys in the same preferences file.
 */
package it.welsarex.pesca;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PescaAvviso extends BroadcastReceiver {
    /**
     * One preferences file holds every saved value: viste, attive, pronto, catalogo, gare_sito and
     * gestore.
     */
    private static final String PREFS = "pesca_avviso";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the boot path only reschedules and re-arms without
        // comparing content; any other intent, null included, counts as the alarm firing.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PescaFonti.pianificaSeDovuto(context);
            arma(context);
            return;
        }
        // The check runs before re-arming. arma reuses request code ALLARME with an equal intent,
        // so calling it from onCreate, boot and here replaces the pending alarm instead of adding
        // another.
        controlla(context);
        PescaFonti.pianificaSeDovuto(context);
        arma(context);
    }

    public static void arma(Context context) {
        AlarmManager sveglia = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (sveglia == null) return;
        // The value from PescaOrari.prossimo is used as an RTC_WAKEUP wall-clock trigger in
        // milliseconds, so the alarm wakes the device.
        long quando = PescaOrari.prossimo(Calendar.getInstance());
        Intent intento = new Intent(context, PescaAvviso.class);
        int bandiere = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, and recent Android versions reject
        // PendingIntents that lack a mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) bandiere |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent atteso = PendingIntent.getBroadcast(context, ALLARME, intento, bandiere);
        // setAndAllowWhileIdle lets the alarm fire during Doze; before API 23 plain set is the
        // only option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) sveglia.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, atteso);
        else sveglia.set(AlarmManager.RTC_WAKEUP, quando, atteso);
    }

    public static void chiediPermesso(Activity activity) {
        // The runtime notification permission exists only from API 33; on earlier versions nothing
        // needs asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
    }

    private static void controlla(Context context) {
        List<Voce> elenco = leggi(context);
        // An empty catalogue, as when every asset read fails, returns before any preference is
        // written, so the saved baseline is kept.
        if (elenco.isEmpty()) return;
        String oggi = oggi();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies are made because the sets returned by getStringSet must not be modified.
        Set<String> viste = new HashSet<>(prefs.getStringSet("viste", new HashSet<>()));
        Set<String> attive = new HashSet<>(prefs.getStringSet("attive", new HashSet<>()));
        boolean pronto = prefs.getBoolean("pronto", false);
        int catalogoPrecedente = prefs.getInt("catalogo", 0);
        // Notifying needs a baseline saved with the current catalogue version. On the first run,
        // or when the stored catalogo is below CATALOGO, keys are only recorded. Example: stored 1
        // with CATALOGO 2 gives avvisa false, then 2 is saved, so the next check can notify.
        boolean avvisa = pronto && catalogoPrecedente >= CATALOGO;
        int gare = 0, locandine = 0, altro = 0, scadute = 0;
        Set<String> visteOra = new HashSet<>();
        Set<String> attiveTotali = new HashSet<>();
        for (Voce voce : elenco) {
            // A key found in several files is counted once, at its first entry.
            boolean prima = visteOra.add(voce.chiave);
            // fine is a yyyy-MM-dd string or empty. Zero padding makes string comparison with oggi
            // chronological, so an entry ending today is still active. Undated entries are never
            // active or expired.
            boolean datata = voce.fine.length() > 0;
            boolean scaduta = datata && voce.fine.compareTo(oggi) < 0;
            if (datata && !scaduta) attiveTotali.add(voce.chiave);
            // Active keys are gathered before this skip, so the saved attive set covers every
            // dated unexpired entry even on silent runs.
            if (!avvisa || !prima) continue;
            // Only keys absent from the previous viste set count as new; tipo picks the counter,
            // with any unknown type falling into altro.
            if (!viste.contains(voce.chiave)) {
                if ("gara".equals(voce.tipo)) gare++;
                else if ("locandina".equals(voce.tipo)) locandine++;
                else altro++;
            }
            // Conta le voci attive al controllo precedente che ora risultano scadute.
            if (scaduta && attive.contains(voce.chiave)) scadute++;
        }
        // Saved sets are replaced, not merged, so a key that leaves the assets is dropped and
        // counts as new if it returns. State is saved before notifying, so the same news is not
        // counted twice.
        prefs.edit().putStringSet("viste", visteOra).putStringSet("attive", attiveTotali)
                .putBoolean("pronto", true).putInt("catalogo", CATALOGO).apply();
        // Nothing is shown while avvisa is false or all four counters are zero.
        if (!avvisa || (gare == 0 && locandine == 0 && altro == 0 && scadute == 0)) return;
        mostra(context, gare, locandine, altro, scadute);
    }

    /**
     * Returns false when the download or parse fails: scarica yields an empty string, which makes
     * parsing throw, so chiaviProssimeGare returns null. True means the check completed, even with
     * nothing new.
     */
    static boolean controllaSito(Context context) {
        String corpoNovita = scarica("https://gare-pesca.example/wp-json/pesca/v1/welsarex/novita");
        Set<String> ora = chiaviProssimeGare(corpoNovita, oggi());
        if (ora == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null set means no baseline, so the first successful check stores keys silently.
        // Example: saved {a, b} and now {b, c, d} gives 2 new; a is dropped when the set is
        // replaced.
        Set<String> viste = prefs.getStringSet("gare_sito", null);
        int nuove = 0;
        if (viste != null) for (String chiave : ora) if (!viste.contains(chiave)) nuove++;
        prefs.edit().putStringSet("gare_sito", ora).apply();
        if (nuove > 0) mostraSito(context, nuove);
        return true;
    }

    /**
     * Collects keys of races not yet over. A race without dataFine lasts one day. Entries without
     * a valid yyyy-MM-dd start and end, with a blank sede, or ending before oggi are skipped.
     * Malformed JSON or a missing novita array returns null instead of a partial set.
     */
    static Set<String> chiaviProssimeGare(String json, String oggi) {
        try {
            JSONArray gare = new JSONObject(json).getJSONArray("novita");
            Set<String> chiavi = new HashSet<>();
            for (int i = 0; i < gare.length(); i++) {
                JSONObject gara = gare.optJSONObject(i);
                // Array items that are not objects are skipped without failing the whole list.
                if (gara == null) continue;
                String data = gara.optString("data");
                String fine = gara.optString("dataFine");
                String sede = gara.optString("sede").trim();
                if (fine.isEmpty()) fine = data;
                if (!data.matches("\\d{4}-\\d{2}-\\d{2}") || !fine.matches("\\d{4}-\\d{2}-\\d{2}")
                        || fine.compareTo(oggi) < 0 || sede.isEmpty()) continue;
                String id = gara.optString("id").trim();
                // Without an id, the key falls back to data|sede|categoria, so two races with
                // equal fields collapse into one key.
                if (id.isEmpty()) id = data + "|" + sede + "|" + gara.optString("categoria");
                chiavi.add(id);
            }
            return chiavi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the body decoded as UTF-8, or an empty string on any failure. This includes HTTP
     * error statuses, where getInputStream throws, and the 8 s connect or 12 s read timeouts.
     */
    private static String scarica(String indirizzo) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(indirizzo).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", "PescaWelsarex/1.82");
            conn.setRequestProperty("Accept", "application/json");
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n, totale = 0;
            // Each read happens before the size test, and the last chunk is written only while the
            // total is under 500000. The body can therefore pass that limit by less than one
            // 4096-byte buffer.
            while ((n = in.read(buf)) > 0 && totale < 500000) { body.write(buf, 0, n); totale += n; }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Shows one notification per distinct event key. Null input becomes an empty object. Without a
     * chiave field the whole JSON text is the key, so identical payloads show once. Any exception,
     * malformed JSON included, is swallowed and nothing is shown.
     */
    public static void mostraEventoGestore(Context context, String json) {
        try {
            JSONObject voce = new JSONObject(json == null ? "{}" : json);
            String chiave = voce.optString("chiave", json);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> viste = new HashSet<>(prefs.getStringSet("gestore", new HashSet<>()));
            // The key is stored before the notification is built, so a later failure still marks
            // the event as seen.
            if (viste.contains(chiave)) return;
            viste.add(chiave);
            prefs.edit().putStringSet("gestore", viste).apply();
            String titolo = voce.optString("titolo", "Pesca Welsarex");
            String testo = voce.optString("testo", "Nuovo evento del gestore del lago.");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Notification channels exist only from API 26; recreating an existing channel keeps
            // its user settings and only refreshes the name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CANALE, "Novità", NotificationManager.IMPORTANCE_DEFAULT));
            Intent apri = new Intent(context, MainActivity.class);
            apri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int bandiere = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) bandiere |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contenuto = PendingIntent.getActivity(context, 73, apri, bandiere);
            NotificationCompat.Builder avviso = new NotificationCompat.Builder(context, CANALE)
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(titolo)
                    .setContentText(testo).setStyle(new NotificationCompat.BigTextStyle().bigText(testo))
                    .setAutoCancel(true).setContentIntent(contenuto);
            // The fixed id 73 makes a newer manager event replace an older one still on screen.
            manager.notify(73, avviso.build());
        } catch (Exception ignorato) {}
    }

    private static void mostraSito(Context context, int nuove) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CANALE, "Novità", NotificationManager.IMPORTANCE_DEFAULT));
        // Only the count varies; one race gets a singular sentence.
        String testo = nuove == 1 ? "Una nuova gara di trota lago è in calendario." : nuove + " nuove gare di trota lago sono in calendario.";
        Intent apri = new Intent(context, MainActivity.class);
        apri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int bandiere = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) bandiere |= PendingIntent.FLAG_IMMUTABLE;
        // This kind uses 72 as both request code and notification id, so a new count replaces the
        // earlier site notice.
        PendingIntent contenuto = PendingIntent.getActivity(context, 72, apri, bandiere);
        NotificationCompat.Builder avviso = new NotificationCompat.Builder(context, CANALE)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Pesca Welsarex")
                .setContentText(testo).setAutoCancel(true).setContentIntent(contenuto);
        manager.notify(72, avviso.build());
    }

    /**
     * Builds one Italian sentence from the nonzero counts. Example: gare 1, locandine 2, altro 0,
     * scadute 1 gives "Una gara nuova, 2 locandine nuove e una voce scaduta."
     */
    private static void mostra(Context context, int gare, int locandine, int altro, int scadute) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canale = new NotificationChannel(CANALE, "Novità", NotificationManager.IMPORTANCE_DEFAULT);
            canale.setDescription("Avviso quando i controlli trovano nuove gare, locandine o altri contenuti.");
            manager.createNotificationChannel(canale);
        }
        List<String> pezzi = new ArrayList<>();
        if (gare > 0) pezzi.add(gare == 1 ? "una gara nuova" : gare + " gare nuove");
        if (locandine > 0) pezzi.add(locandine == 1 ? "una locandina nuova" : locandine + " locandine nuove");
        if (altro > 0) pezzi.add(altro == 1 ? "un altro contenuto nuovo" : altro + " altri contenuti nuovi");
        if (scadute > 0) pezzi.add(scadute == 1 ? "una voce scaduta" : scadute + " voci scadute");
        String testo = unisci(pezzi);
        // Only the first letter is capitalised, using Italian rules, and a full stop is added; an
        // empty text stays empty.
        if (testo.length() > 0) testo = testo.substring(0, 1).toUpperCase(Locale.ITALIAN) + testo.substring(1) + ".";
        Intent apri = new Intent(context, MainActivity.class);
        apri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int bandiere = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) bandiere |= PendingIntent.FLAG_IMMUTABLE;
        // NOTIFICA serves as both request code and id, so each summary replaces the previous one
        // instead of stacking.
        PendingIntent contenuto = PendingIntent.getActivity(context, NOTIFICA, apri, bandiere);
        NotificationCompat.Builder avviso = new NotificationCompat.Builder(context, CANALE)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Pesca Welsarex")
                .setContentText(testo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(testo))
                .setAutoCancel(true)
                .setContentIntent(contenuto);
        manager.notify(NOTIFICA, avviso.build());
    }

    /**
     * Puts commas between pieces and " e " before the last. A single piece returns unchanged and
     * an empty list returns empty. Example: [a, b, c] becomes "a, b e c".
     */
    private static String unisci(List<String> pezzi) {
        if (pezzi.isEmpty()) return "";
        if (pezzi.size() == 1) return pezzi.get(0);
        StringBuilder testo = new StringBuilder();
        for (int i = 0; i < pezzi.size(); i++) {
            if (i > 0) testo.append(i == pezzi.size() - 1 ? " e " : ", ");
            testo.append(pezzi.get(i));
        }
        return testo.toString();
    }

    /**
     * Scrapes entries line by line with regexes, so each asset must keep one record per line in
     * key: "value" form. Prefixes G, P and A keep sources apart. Races from mappa.js, app.js and
     * the archive share the G|date|place|category shape, and controlla counts a shared key only at
     * its first entry.
     */
    private static List<Voce> leggi(Context context) {
        List<Voce> elenco = new ArrayList<>();
        for (String riga : asset(context, "public/mappa.js").split("\n")) {
            Matcher data = DATA.matcher(riga);
            if (!data.find()) continue;
            Matcher fine = FINE.matcher(riga);
            // A line with data but no dataFine ends on its start date. A missing sede or categoria
            // becomes an empty key part, and a poster inherits its race's expiry.
            String scadenza = fine.find() ? fine.group(1) : data.group(1);
            Matcher sede = SEDE.matcher(riga), categoria = CATEGORIA.matcher(riga);
            String nomeSede = sede.find() ? sede.group(1) : "";
            String nomeCategoria = categoria.find() ? categoria.group(1) : "";
            elenco.add(new Voce("G|" + data.group(1) + "|" + nomeSede + "|" + nomeCategoria, scadenza, "gara"));
            Matcher foto = FOTO.matcher(riga);
            if (foto.find()) elenco.add(new Voce("P|" + foto.group(1), scadenza, "locandina"));
        }
        String app = asset(context, "public/app.js");
        boolean consigli = false, canne = false;
        String lago = "";
        // consigli and canne mark line ranges: from const CONSIGLI to const VIDEO_LAGHI, and from
        // const BATTERIE_CANNE to function idAttrezzo. Only inside them do nome fields become
        // entries.
        for (String riga : app.split("\n")) {
            if (riga.contains("const CONSIGLI")) consigli = true;
            if (riga.contains("const VIDEO_LAGHI")) consigli = false;
            if (riga.contains("const BATTERIE_CANNE")) canne = true;
            if (canne && riga.contains("function idAttrezzo")) canne = false;
            Matcher id = ID.matcher(riga);
            if (id.find()) {
                // lago persists across lines, so each later [date, category] pair is keyed with
                // the latest id, or an empty place before any id.
                lago = id.group(1);
                elenco.add(new Voce("A|lago|" + lago, "", "altro"));
            }
            Matcher gare = GARA_LAGO.matcher(riga);
            while (gare.find()) elenco.add(new Voce("G|" + gare.group(1) + "|" + lago + "|" + gare.group(2), gare.group(1), "gara"));
            if (consigli || canne) {
                Matcher nome = NOME.matcher(riga);
                if (nome.find()) elenco.add(new Voce("A|voce|" + nome.group(1), "", "altro"));
            }
        }
        for (String riga : asset(context, "public/laghi.js").split("\n")) {
            // Matches only lines with exactly two leading spaces, then a lowercase key and an
            // opening brace.
            Matcher scheda = SCHEDA.matcher(riga);
            if (scheda.find()) elenco.add(new Voce("A|scheda|" + scheda.group(1), "", "altro"));
        }
        for (String riga : asset(context, "public/storico.js").split("\n")) {
            Matcher id = ID.matcher(riga);
            if (id.find()) elenco.add(new Voce("A|risultato|" + id.group(1), "", "altro"));
        }
        // The archive is matched as one whole string, not per line; the lazy .*? takes the first
        // categoria after each sede.
        Matcher archivio = ARCHIVIO.matcher(asset(context, "public/archivio-gare.json"));
        while (archivio.find()) elenco.add(new Voce("G|" + archivio.group(1) + "|" + archivio.group(2) + "|" + archivio.group(3), archivio.group(1), "gara"));
        return elenco;
    }

    /**
     * Returns the whole asset decoded as UTF-8, or an empty string if it is missing or unreadable,
     * so that source adds no entries.
     */
    private static String asset(Context context, String nome) {
        try {
            InputStream in = context.getAssets().open(nome);
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) corpo.write(buf, 0, n);
            in.close();
            return corpo.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Local date as zero-padded yyyy-MM-dd. Calendar months start at 0, hence the +1, and
     * Locale.US keeps ASCII digits so string comparison with asset dates works.
     */
    private static String oggi() {
        Calendar calendario = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d", calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH) + 1, calendario.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A catalogue entry holds a source-prefixed key, an expiry date (empty when undated) and the
     * type used for counting.
     */
    private static final class Voce {
        final String chiave;
        final String fine;
        final String tipo;
        Voce(String chiave, String fine, String tipo) { this.chiave = chiave; this.fine = fine; this.tipo = tipo; }
    }

    private static final String CANALE = "novita";
    /**
     * Alarm request code, kept apart from the notification ids 71, 72 and 73.
     */
    private static final int ALLARME = 70;
    private static final int NOTIFICA = 71;
    // Versione del catalogo salvata nelle preferenze.
    private static final int CATALOGO = 2;
    /**
     * Patterns expect double-quoted values with the spacing shown. ARCHIVIO needs compact JSON
     * with no spaces, with data directly followed by sede.
     */
    private static final Pattern DATA = Pattern.compile("data:\\s*\"(\\d{4}-\\d{2}-\\d{2})\""),
            FINE = Pattern.compile("dataFine:\\s*\"(\\d{4}-\\d{2}-\\d{2})\""),
            FOTO = Pattern.compile("locandina:\\s*\"(locandine/[^\"]+)\""),
            SEDE = Pattern.compile("sede:\\s*\"([^\"]*)\""),
            CATEGORIA = Pattern.compile("categoria:\\s*\"([^\"]*)\""),
            GARA_LAGO = Pattern.compile("\\[\"(\\d{4}-\\d{2}-\\d{2})\",\\s*\"([^\"]+)\"\\]"),
            ID = Pattern.compile("id:\\s*\"([^\"]+)\""),
            NOME = Pattern.compile("nome:\\s*\"([^\"]+)\""),
            SCHEDA = Pattern.compile("^  ([a-z0-9-]+):\\s*\\{"),
            ARCHIVIO = Pattern.compile("\\{\"data\":\"(\\d{4}-\\d{2}-\\d{2})\",\"sede\":\"([^\"]*)\".*?\"categoria\":\"([^\"]*)\"");
}
