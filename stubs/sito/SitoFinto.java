// Sostituto (stand-in) dei siti che l'app chiama, che da qui non si raggiungono: un solo server
// HTTPS su 127.0.0.1:443 che sceglie il sito dall'header Host e calcola le risposte dai file di
// stubs/dati. Un file hosts e un trust store, passati alla JVM, puntano quei nomi qui.
package sito;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Year;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SitoFinto {
    private final Path dati;
    private final Path apk;

    private SitoFinto(Path dati, Path apk) {
        this.dati = dati;
        this.apk = apk;
    }

    /** Argomenti: keystore PKCS12, sua password, cartella dei dati, APK da servire. */
    public static void main(String[] argomenti) throws Exception {
        char[] password = argomenti[1].toCharArray();
        KeyStore chiavi = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(argomenti[0])) { chiavi.load(in, password); }
        KeyManagerFactory gestori = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestori.init(chiavi, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestori.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        SitoFinto sito = new SitoFinto(Path.of(argomenti[2]), Path.of(argomenti[3]));
        server.createContext("/", sito::rispondi);
        server.start();
    }

    private void rispondi(HttpExchange scambio) {
        try (scambio) {
            String host = scambio.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String percorso = scambio.getRequestURI().getPath();
            Map<String, String> parametri = parametri(scambio.getRequestURI().getRawQuery());
            Object risposta = risposta(host, percorso, parametri);
            byte[] corpo;
            String tipo;
            if (risposta == null) {
                scambio.sendResponseHeaders(404, -1);
                return;
            } else if (risposta instanceof byte[]) {
                corpo = (byte[]) risposta;
                tipo = "application/vnd.android.package-archive";
            } else if (risposta instanceof String) {
                corpo = ((String) risposta).getBytes(StandardCharsets.UTF_8);
                tipo = "text/html; charset=utf-8";
            } else {
                corpo = risposta.toString().getBytes(StandardCharsets.UTF_8);
                tipo = "application/json";
            }
            scambio.getResponseHeaders().set("Content-Type", tipo);
            scambio.sendResponseHeaders(200, corpo.length);
            try (OutputStream out = scambio.getResponseBody()) { out.write(corpo); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Object risposta(String host, String percorso, Map<String, String> parametri) throws Exception {
        String welsarex = "/wp-json/boilies/v1/welsarex/";
        if (host.equals("sito-gare.example") && percorso.equals(welsarex + "stato")) {
            return new JSONObject().put("adesso", System.currentTimeMillis() / 1000);
        }
        if (host.equals("sito-gare.example") && percorso.equals(welsarex + "archivio")) {
            return new JSONObject().put("gare", gare());
        }
        if (host.equals("sito-gare.example") && percorso.equals(welsarex + "novita")) {
            long dal = Long.parseLong(parametri.getOrDefault("dal", "0"));
            JSONArray novita = new JSONArray();
            JSONArray gare = gare();
            for (int i = 0; i < gare.length(); i++) {
                if (gare.getJSONObject(i).getLong("pubblicato") > dal) novita.put(gare.get(i));
            }
            return new JSONObject().put("novita", novita);
        }
        if (host.equals("gare-pesca.example") && percorso.equals("/wp-json/pesca/v1/welsarex/novita")) {
            return new JSONObject().put("novita", gare());
        }
        if (host.equals("updates.example") && percorso.equals("/wp-json/boilies/v1/update/android")) {
            JSONObject aggiornamento = leggi("aggiornamento.json");
            String versione = aggiornamento.getString("versione");
            return new JSONObject()
                .put("available", piuNuova(versione, parametri.getOrDefault("current", "")))
                .put("version", versione)
                .put("url", "https://updates.example/apk/PescaWelsarex-" + versione + ".apk")
                .put("changelog", aggiornamento.getString("changelog"));
        }
        if (host.equals("updates.example") && percorso.startsWith("/apk/")) {
            return Files.readAllBytes(apk);
        }
        if (host.equals("www.arcipesca.it") && percorso.equals("/wp-json/wp/v2/posts")) {
            // Only search and per_page are read here. WordPress also honours page, orderby and
            // other query parameters, and answers a per_page outside 1 to 100 with a 400 error.
            // This stub ignores the other parameters and accepts any count. A per_page that is not
            // a number makes parseInt throw, so rispondi closes the exchange with no response at
            // all.
            return articoli(parametri.getOrDefault("search", ""), Integer.parseInt(parametri.getOrDefault("per_page", "10")));
        }
        return pagina(host, percorso);
    }

    private JSONArray gare() throws Exception {
        return leggi("sito-gare.json").getJSONArray("gare");
    }

    /** I post il cui titolo o testo contiene ogni parola cercata, nella forma dell'API di WordPress. */
    private JSONArray articoli(String cerca, int quanti) throws Exception {
        JSONArray post = new JSONArray(Files.readString(dati.resolve("arci.json")));
        JSONArray trovati = new JSONArray();
        for (int i = 0; i < post.length() && trovati.length() < quanti; i++) {
            JSONObject articolo = post.getJSONObject(i);
            String dove = (articolo.getString("titolo") + " " + articolo.getString("testo")).toLowerCase(Locale.ROOT);
            boolean tutte = true;
            for (String parola : cerca.toLowerCase(Locale.ROOT).split("\\s+")) tutte &= dove.contains(parola);
            if (!tutte) continue;
            // WordPress sends title.rendered and content.rendered after running them through its
            // filters, which for example wrap paragraphs in p tags. Here both carry the file's
            // text unchanged.
            trovati.put(new JSONObject()
                .put("title", new JSONObject().put("rendered", articolo.getString("titolo")))
                .put("link", articolo.getString("link"))
                .put("date", articolo.getString("data"))
                .put("content", new JSONObject().put("rendered", articolo.getString("testo"))));
        }
        // WordPress also returns X-WP-Total and X-WP-TotalPages headers with the list, but
        // rispondi sets only Content-Type, so a client that pages by those headers finds none.
        return trovati;
    }

    /**
     * La pagina HTML del primo modello di pagine.json per quell'host il cui percorso combacia. Nel
     * titolo e nei link, {N} diventa il gruppo N del percorso e {anno} l'anno corrente.
     */
    private String pagina(String host, String percorso) throws Exception {
        JSONArray modelli = new JSONArray(Files.readString(dati.resolve("pagine.json")));
        for (int i = 0; i < modelli.length(); i++) {
            JSONObject modello = modelli.getJSONObject(i);
            Matcher combacia = Pattern.compile(modello.getString("percorso")).matcher(percorso);
            if (!modello.getString("host").equals(host) || !combacia.matches()) continue;
            String titolo = riempi(modello.getString("titolo"), combacia);
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(titolo)
                .append("</title><script>var visite = 0;</script></head><body><h1>").append(titolo).append("</h1><ul>\n");
            JSONArray link = modello.getJSONArray("link");
            for (int j = 0; j < link.length(); j++) {
                html.append("<li><a href=\"").append(riempi(link.getJSONArray(j).getString(0), combacia)).append("\">")
                    .append(riempi(link.getJSONArray(j).getString(1), combacia)).append("</a></li>\n");
            }
            return html.append("</ul></body></html>").toString();
        }
        return null;
    }

    private static String riempi(String testo, Matcher combacia) {
        testo = testo.replace("{anno}", String.valueOf(Year.now().getValue()));
        for (int g = 1; g <= combacia.groupCount(); g++) testo = testo.replace("{" + g + "}", combacia.group(g));
        return testo;
    }

    private JSONObject leggi(String nome) throws Exception {
        return new JSONObject(Files.readString(dati.resolve(nome)));
    }

    /** Confronta le versioni parte per parte come numeri; le parti mancanti valgono 0. */
    private static boolean piuNuova(String pubblicata, String installata) {
        String[] p = pubblicata.split("\\."), i = installata.split("\\.");
        for (int k = 0; k < Math.max(p.length, i.length); k++) {
            int a = k < p.length ? numero(p[k]) : 0, b = k < i.length ? numero(i[k]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int numero(String parte) {
        Matcher cifre = Pattern.compile("^\\d+").matcher(parte);
        return cifre.find() ? Integer.parseInt(cifre.group()) : 0;
    }

    private static Map<String, String> parametri(String query) {
        Map<String, String> parametri = new HashMap<>();
        if (query == null) return parametri;
        for (String coppia : query.split("&")) {
            String[] parti = coppia.split("=", 2);
            parametri.put(URLDecoder.decode(parti[0], StandardCharsets.UTF_8),
                parti.length > 1 ? URLDecoder.decode(parti[1], StandardCharsets.UTF_8) : "");
        }
        return parametri;
    }
}
