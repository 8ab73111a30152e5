/*
 * Shows a web page given by the "url" extra inside an in-app WebView with zoom, JavaScript and DOM
 * storage enabled. The title key comes from the "titulo" extra. Links stay inside the WebView,
 * downloads are handed to an external viewer, and a forward button is enabled only when forward
 * history exists. When "confirmar_salir" is set, both the title back button and the system back
 * key go through a confirmation dialog. Its title and text are looked up from the keys given in
 * the intent.
 */
package info.parsec.mutuamontanesa;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import info.parsec.rutinas.Util;

public class PaginaWebActivity extends ActivityMutua {
    /**
     * The initial URL from the intent. botonNavegador reopens this URL in an external app, not the
     * page currently shown.
     */
    String url;
    String urlActual = null;
    WebView web;
    /**
     * Read once in onCreate. When true, tituloConfirmar and textoConfirmar hold the text keys for
     * the exit dialog.
     */
    boolean hayQueConfirmarSalir = false;
    String tituloConfirmar = null, textoConfirmar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagina_web);

        Intent datos = getIntent();

        String titulo = datos.getStringExtra("titulo");
        url = datos.getStringExtra("url");

        hayQueConfirmarSalir = datos.getBooleanExtra("confirmar_salir", false);

        if (hayQueConfirmarSalir) {
            tituloConfirmar = datos.getStringExtra("titulo_confirmar");
            textoConfirmar= datos.getStringExtra("texto_confirmar");
        }

        // The right button starts disabled. actualizaInterface enables it after each page
        // finishes, and only if forward history exists.
        setTitulo(titulo, "salir");

        ((Button) findViewById(R.id.botonDerecho)).setEnabled(false);

        // find the webView by its id
        web = (WebView) findViewById(R.id.webview);
        web.getSettings().setBuiltInZoomControls(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // Every link is loaded into this same WebView, and returning true stops the system
                // from handing it to another app.
                view.loadUrl(newUrl);
                Util.depurar("INTENTO LEER " + newUrl);
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                actualizaInterface();
            }
           public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                urlActual = url;
                Util.depurar("urlActual=" + urlActual);

            }

        });

        // A download is passed to any app that can view that URL and MIME type. If none exists, a
        // toast is shown and nothing else happens.
        web.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimeType);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Util.depurar("Excepción " + e);
                    Toast.makeText(PaginaWebActivity.this, "No puedo abrir el archivo", Toast.LENGTH_LONG).show();
                }

            }


        });

         WebSettings webSettings = web.getSettings();
        // Wide viewport together with overview mode starts pages zoomed out to fit the screen
        // width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

         web.loadUrl(url);

    }

    public void botonNavegador(View v) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Runs from onPageFinished, so the forward button reflects the history after each completed
     * load.
     */
    void actualizaInterface() {
        ((Button) findViewById(R.id.botonDerecho)).setEnabled(web.canGoForward());
    }


    @Override
    public void botonDerecho(View v) {
        if (web.canGoForward()) web.goForward();
    }

    @Override
    public void botonVolver(View v) {
        // The back button leaves the screen without stepping back through WebView history. When
        // confirmation is required, it only opens the dialog.
        if (hayQueConfirmarSalir)
            dialogoConfirmar();
        else
            finish();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons. "Si" finishes the
     * activity, and "No" just dismisses it.
     */
    private void dialogoConfirmar() {
        Util.depurar("DIALOGO CONFIRMAR");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(Globales.datos.getTextoDesdeClave(tituloConfirmar));
        alertDialog.setMessage(Globales.datos.getTextoDesdeClave(textoConfirmar));
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as botonVolver, so both exits ask for
        // confirmation when the flag is set.
        if (hayQueConfirmarSalir)
            dialogoConfirmar();
        else
            super.onBackPressed();
    }
}
