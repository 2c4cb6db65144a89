/*
 * Exposes one method to page JavaScript that passes the JSON string it receives, with the context
 * held since construction, to PescaAvviso.mostraEventoGestore.
 */
package it.welsarex.pesca;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Ponte JavaScript della pagina: consegna gli eventi del gestore del lago a PescaAvviso.
 */
public final class PescaPonte {
    private final Context context;

    public PescaPonte(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void mostraEventoGestore(String json) {
        PescaAvviso.mostraEventoGestore(context, json);
    }
}
