/*
 * Hosts the web page in a Capacitor bridge activity. At launch it asks for notification
 * permission, arms the alarm and exposes PescaPonte to the page. While visible it shows cached
 * sources, reshowing them whenever the ultima_riuscita preference changes.
 */
package it.welsarex.pesca;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private boolean aggiornamentoChiesto;

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly, so an inline lambda
     * could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener fontiAggiornate =
            (preferenze, chiave) -> {
                if ("ultima_riuscita".equals(chiave)) {
                    PescaFonti.mostraCache(this);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PescaNovita.allApertura(this);
        PescaAvviso.chiediPermesso(this);
        PescaAvviso.arma(this);
        getBridge().getWebView().post(() -> {
            getBridge().getWebView().setBackgroundColor(0xFFF3EEE4);
            // Espone il ponte nativo alla pagina web.
            getBridge().getWebView().addJavascriptInterface(new PescaPonte(this), "PescaPonte");
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PescaFonti.preferenze(this).registerOnSharedPreferenceChangeListener(fontiAggiornate);
        PescaFonti.mostraCache(this);
        PescaFonti.pianificaSeDovuto(this);
        // Version display and update check run once per activity instance, not on every return to
        // the foreground.
        if (aggiornamentoChiesto) return;
        aggiornamentoChiesto = true;
        PescaUpdate.mostraVersione(this);
        PescaUpdate.check(this);
    }

    @Override
    public void onPause() {
        PescaFonti.preferenze(this).unregisterOnSharedPreferenceChangeListener(fontiAggiornate);
        super.onPause();
    }
}
