package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PescaNovitaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences archivio = app.getSharedPreferences("pesca_archivio", Context.MODE_PRIVATE);
    private final ProxySelector prima = ProxySelector.getDefault();
    /**
     * A one-element array so the anonymous selector can set it. It becomes true when any
     * connection through the proxy fails.
     */
    private final boolean[] fallita = {false};

    /** Le richieste il cui percorso soddisfa la condizione passano da un proxy spento, quindi falliscono. */
    private void falliscono(Predicate<String> percorso) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI indirizzo) {
                // Paths that do not match go direct, so the rest of the traffic still works.
                if (!percorso.test(indirizzo.getPath())) return List.of(Proxy.NO_PROXY);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI indirizzo, SocketAddress proxy, IOException errore) { fallita[0] = true; }
        });
    }

    @After
    public void ripristina() {
        ProxySelector.setDefault(prima);
    }

    @Test
    public void alPrimoAvvioSalvaLArchivioESoloLUltimaVisita() throws Exception {
        Ospite.avvia();
        // ultima_visita is in seconds, as the comparison with currentTimeMillis divided by 1000
        // shows.
        assertTrue(Ospite.attendi(() -> archivio.getLong("ultima_visita", 0) > 0 && Ospite.script("archivioDalSito(") != null));
        assertTrue(Ospite.script("archivioDalSito(").contains("azzurro-2035"));
        String salvato = Files.readString(new File(app.getFilesDir(), "archivio-gare.json").toPath(), StandardCharsets.UTF_8);
        assertTrue(salvato.contains("Lago Azzurro"));
        // L'ora e' quella del server, non quella inclusa nell'app.
        assertTrue(Math.abs(archivio.getLong("ultima_visita", 0) - System.currentTimeMillis() / 1000) < 600);
        // With no earlier visit there is nothing to compare, so no news script is sent.
        assertNull(Ospite.script("novitaDalSito"));
    }

    @Test
    public void consegnaLeNovitaDallUltimaVisita() {
        // 1779999999 seconds is a fixed earlier visit. The news after it must include Laghetto del
        // Sole and verde-2035 but not azzurro-2035.
        archivio.edit().putLong("ultima_visita", 1779999999L).apply();
        Ospite.avvia();
        assertTrue(Ospite.attendi(() -> Ospite.script("novitaDalSito(") != null));
        String novita = Ospite.script("novitaDalSito(");
        assertTrue(novita.contains("Laghetto del Sole") && novita.contains("verde-2035"));
        assertFalse(novita.contains("azzurro-2035"));
    }

    @Test
    public void seLeNovitaNonArrivanoLUltimaVisitaResta() throws Exception {
        archivio.edit().putLong("ultima_visita", 1779999999L).apply();
        falliscono(percorso -> percorso.endsWith("/novita"));
        Ospite.avvia();
        assertTrue(Ospite.attendi(() -> fallita[0]));
        // Extra real time so that a late write of ultima_visita would be seen before the check.
        Thread.sleep(500);
        assertEquals(1779999999L, archivio.getLong("ultima_visita", 0));
    }

    @Test
    public void colSitoGiuNonSalvaLOraDelloStatoIncluso() throws Exception {
        // Ogni richiesta fallisce, come a sito spento.
        falliscono(percorso -> true);
        Ospite.avvia();
        // Even with every request failing the device time is stored, while neither the archive
        // script nor the archive file appears.
        assertTrue(Ospite.attendi(() -> archivio.getLong("ultima_visita", 0) > 0));
        // L'ora fissa del file incluso non vale: resta quella del dispositivo.
        assertTrue(Math.abs(archivio.getLong("ultima_visita", 0) - System.currentTimeMillis() / 1000) < 600);
        assertNull(Ospite.script("archivioDalSito("));
        assertFalse(new File(app.getFilesDir(), "archivio-gare.json").exists());
    }
}
