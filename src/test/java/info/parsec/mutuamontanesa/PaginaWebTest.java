/*
 * Walks the in-app browser opened by Mi Mutua through one run: it loads the private portal with
 * JavaScript on and keeps followed links inside the WebView. The forward button is enabled from
 * the history once a page finishes. Downloads go to other apps, or a toast shows when none can
 * take them. Leaving asks for confirmation only when the intent requests it. Each step relies on
 * the page state the previous step left.
 */
package info.parsec.mutuamontanesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The in-app web page. */
public class PaginaWebTest extends PruebaMutua {

    @Test
    public void laPaginaNavegaDentroDescargaYPideConfirmarAlSalir() throws Exception {
        MainActivity main = arranca("es");
        toca(main, "Mi Mutua");
        PaginaWebActivity pagina = abre(main);
        WebView web = pagina.findViewById(R.id.webview);
        assertEquals("https://portal.insurer.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // Returning true means the client handled the link itself; the shadow then records it as
        // the last loaded URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.insurer.example/b"));
        assertEquals("https://portal.insurer.example/b", shadowOf(web).getLastLoadedUrl());
        Button adelante = pagina.findViewById(R.id.botonDerecho);
        assertFalse(adelante.isEnabled());
        // The shadow's history stays empty until entries are pushed. Two entries and one goBack
        // leave a forward entry, which onPageFinished must notice to enable the forward button.
        shadowOf(web).pushEntryToHistory("https://portal.insurer.example");
        shadowOf(web).pushEntryToHistory("https://portal.insurer.example/b");
        web.goBack();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://portal.insurer.example");
        assertTrue(adelante.isEnabled());
        adelante.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        toca(pagina, "Navegador");
        Intent navegador = shadowOf(pagina).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://portal.insurer.example", navegador.getDataString());
        // Robolectric does not check whether any activity resolves by default, so the PDF view
        // intent is simply recorded and its MIME type can be read.
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.insurer.example/f.pdf", "", "", "application/pdf", 9);
        assertEquals("application/pdf", shadowOf(pagina).getNextStartedActivity().getType());
        // With checkActivities on, starting an activity that nothing resolves throws. The page
        // must handle that and show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.insurer.example/f.xyz", "", "", "application/xyz", 9);
        assertEquals("No puedo abrir el archivo", ShadowToast.getTextOfLatestToast());

        pagina.onBackPressed();
        assertEquals("titulo_confirmar_salir_mimutua", shadowOf(alerta()).getTitle().toString());
        // Declining keeps the page open. The left button raises the same dialog, and accepting it
        // finishes the activity.
        responde(false);
        assertFalse(pagina.isFinishing());
        pagina.findViewById(R.id.botonIzquierdo).performClick();
        responde(true);
        assertTrue(pagina.isFinishing());

        // Without the confirmar_salir extra, the left button must finish the page at once with no
        // dialog.
        PaginaWebActivity sinConfirmar = Robolectric.buildActivity(PaginaWebActivity.class,
                new Intent().putExtra("url", "https://web.test/b").putExtra("titulo", "Botiquines")).setup().get();
        sinConfirmar.findViewById(R.id.botonIzquierdo).performClick();
        assertTrue(sinConfirmar.isFinishing());
    }
}
