package it.welsarex.pesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void avvioApreLaPaginaERegistraIlPonte() {
        MainActivity activity = Ospite.avvia();
        WebView vista = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(vista).getLastLoadedUrl());
        assertTrue(shadowOf(vista).getJavascriptInterface("PescaPonte") instanceof PescaPonte);
        assertEquals(0xFFF3EEE4, shadowOf(vista).getBackgroundColor());
    }
}
