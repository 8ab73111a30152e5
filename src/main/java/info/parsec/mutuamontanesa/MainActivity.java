/*
 * Home screen of the app. It picks a language-specific layout and asks for a language the first
 * time none is set. Each button handler opens a web page, a menu or a list, calls the emergency
 * number, or refreshes the data. Web buttons use Custom Tabs when a provider exists, and otherwise
 * open PaginaWebActivity with a URL, title key and exit-confirmation keys. Content views are set
 * only in actualizaLayout, after continueOnCreateBundle runs.
 */
package info.parsec.mutuamontanesa;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import info.parsec.rutinas.Util;

public class MainActivity extends ActivityMutua {

    /**
     * Stops the language dialog from stacking if continueOnCreateBundle runs again while the
     * language is still empty.
     */
    boolean mostradoDialogIdioma = false ;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }


    @Override
    protected void continueOnCreateBundle() {
        Util.depurar("en continueOnCreateBundle()") ;
        datos().actualizaDatos(false);

        if (idioma().equals("")  && !mostradoDialogIdioma) {
            mostradoDialogIdioma = true ;
            dialogIdioma() ;
        }

        // Runs even while the dialog is open, so a default layout shows behind it; the dialog's
        // buttons swap the layout once a language is chosen.
        actualizaLayout() ;

    }


    /**
     * Passed to Util.DialogoConfirmar as the dialog id; the callback does not check it.
     */
    final int kIdEmergencia = 1 ;

    private void actualizaLayout() {
        // Only "cat" gets the alternate layout; "es", an empty value or any other value uses
        // activity_main.
        if (idioma().equals("cat")) {
            setContentView(R.layout.activity_main_cat);
        } else {
            setContentView(R.layout.activity_main);
        }

    }

    public void dialogIdioma() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.main_seleccionar_idioma);
        // Not cancelable, so the user must press one of the two language buttons to close it.
        dialog.setCancelable(false);

        Button botonCat = (Button) dialog.findViewById(R.id.botonCat);

        Button btnEs = (Button) dialog.findViewById(R.id.botonEs);
        btnEs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                datos().setIdioma("es");
                actualizaLayout();
            }
        });

        botonCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                datos().setIdioma("cat");
                actualizaLayout();
            }
        });

        dialog.show();

    }

    /**
     * Overridden without calling super, so nothing is written into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void doBotonMimutua(View v) {
        Intent i ;
        if (Globales.isChromeCustomTabsSupported(this)) {
            Globales.openURLConCustomTabs(this,"https://portal.insurer.example");
        } else {
            i = new Intent(this,PaginaWebActivity.class) ;
            i.putExtra("url","https://portal.insurer.example") ;
            i.putExtra("titulo","mimutua") ;
            i.putExtra("confirmar_salir",true);
            i.putExtra("titulo_confirmar","titulo_confirmar_salir_mimutua");
            i.putExtra("texto_confirmar","texto_confirmar_salir_mimutua");
            startActivity(i);
        }
    }

    public void doBotonWebprivada(View v) {
        String url ;

        url = datos().getValorCampoPrefsIdioma("urlWebPrivada") ;

        // An empty preference means no URL is configured, and the button does nothing.
        if (url.equals("")) {
            return ;
        }

        Intent i ;
        if (Globales.isChromeCustomTabsSupported(this)) {
            Globales.openURLConCustomTabs(this,url);
        } else {
            i = new Intent(this,PaginaWebActivity.class) ;
            i.putExtra("url",url) ;
            i.putExtra("titulo","webprivada") ;
            i.putExtra("confirmar_salir",true);
            i.putExtra("titulo_confirmar","titulo_confirmar_salir_webprivada");
            i.putExtra("texto_confirmar","texto_confirmar_salir_webprivada");
            startActivity(i);
        }
    }

    public void doBotonMmuyDigital(View v) {
        Intent i ;
        if (Globales.isChromeCustomTabsSupported(this)) {
            Globales.openURLConCustomTabs(this,"https://digital.insurer.example/access");
        } else {
            i = new Intent(this,PaginaWebActivity.class) ;
            i.putExtra("url","https://digital.insurer.example/access") ;
            i.putExtra("titulo","mmuy_digital_empresas") ;
            i.putExtra("confirmar_salir",true);
            i.putExtra("titulo_confirmar","titulo_confirmar_salir_mmy_digital");
            i.putExtra("texto_confirmar","texto_confirmar_salir_mmy_digital");
            startActivity(i);
        }
    }

    public void doBotonActualizar(View v) {

        BotonCoordenadas b = (BotonCoordenadas) v ;

        // getHeight() and getWidth() return int, so dividing by 4 truncates before the multiply.
        // For a 102 px height, 102/4 = 25 and 25*3 = 75, not 76.5.
        float altura = b.getHeight()/4*3 ;
        float anchura = b.getWidth()/4*3 ;

        // The top three-quarters are split by x. With width 200 and height 120 the limits are 150
        // and 90, so a tap at (170, 40) opens the language dialog.
        if (b.lastX>anchura &&  b.lastY<altura) {
            dialogIdioma();
        } else {
            // Same example: the limit drops to 200/4 = 50, so (30, 40) forces a data update, while
            // (100, 40) or any y of 90 or more does nothing.
            anchura = b.getWidth()/4 ;
            if (b.lastX<anchura && b.lastY<altura) {
                datos().actualizaDatos(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every ACTION_DOWN that reaches the activity shows a toast with its coordinates; the
        // event still goes to super, so its handling is unchanged.
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            Toast.makeText(this, "You click at x = " + event.getX() + " and y = " + event.getY(), Toast.LENGTH_LONG).show();

        }

        return super.onTouchEvent(event);
    }


    public void doBotonInformacion(View v) {
        Intent i = new Intent(this,MenuIconosActivity.class);
        i.putExtra("tipo","informacion");
        startActivity(i);

    }

    public void doBotonAtencion(View v) {
        Intent i = new Intent(this,MenuIconosActivity.class);
        i.putExtra("tipo","atencion");
        startActivity(i);

    }


    public void doBotonCentros(View v) {
        Intent i = new Intent(this,CentrosActivity.class);
        startActivity(i);

    }

    public void doBotonBotiquin(View v) {
        String url = datos().getValorCampoPrefsIdioma("urlFormularioBotiquin");
        if (url.equals("")) {
            return;
        }

        Intent i;

        if (Globales. isChromeCustomTabsSupported(this)) {
            Globales.openURLConCustomTabs(this,url);
        } else {
            i = new Intent(this, PaginaWebActivity.class);
            i.putExtra("url", url);
            i.putExtra("titulo", "Botiquines");
            startActivity(i);
        }
    }


    public void doBotonEmergencia(View v) {

        final String stTelefono = datos().getValorCampoPrefs("telefonoEmergencia") ;

        // With no configured number the confirmation dialog is not shown at all.
        if ("".equals(stTelefono)) {
            return ;
        }

        Util.DialogoConfirmar(this,
                new Util.DialogoConfirmarInterface() {
                    @Override
                    public void onDialogoConfirmarResultado(int id, boolean confirmado) {

                        if (confirmado == false)
                            return;

                        // The number is read again from the preferences at confirm time rather
                        // than reused from stTelefono.
                        String telefono = datos().getValorCampoPrefs("telefonoEmergencia") ;

                        Globales.llamarPorTelefono(yo,telefono);

                    }
                }, kIdEmergencia, getTextoDesdeClave("telefonoemergencia"), getTextoDesdeClave("desea_telefono")+stTelefono+"?");


    }

}
