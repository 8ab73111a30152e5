/*
 * Adds a search box to a screen: preparaBuscar must be called after setContentView, since it looks
 * up the search field, cancel button and label by id and wires the listeners. Text edits, focus
 * loss, the keyboard Done action and the cancel button all lead to llamaBuscarModificado. It
 * passes the text to the overridable buscarModificado only when the trimmed text differs from the
 * last one passed. actualizaInterface keeps the cancel button's label and visibility in step with
 * focus and content.
 */
package info.parsec.mutuamontanesa;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityBuscar extends ActivityMutua implements View.OnFocusChangeListener, TextWatcher
{
  private EditText editBuscar= null;
  private Button botonCancelar= null;

  public void preparaBuscar()
  {
    editBuscar= (EditText)findViewById(R.id.buscar);
    botonCancelar= (Button)findViewById(R.id.botonCancelar);
    setTextoIdiomaBoton(R.id.botonCancelar,"cancelar");
    TextView t=(TextView)findViewById(R.id.labelBuscar);
    t.setText(datos().getTextoDesdeClave("buscar"));

    editBuscar.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editBuscar.setOnFocusChangeListener(this);
    editBuscar.addTextChangedListener(this);
    editBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          quitaFocoBuscar();
          actualizaInterface();
        }

        // Returning false lets the default Done handling still run after the keyboard is hidden
        // and the button updated.
        return false;
      }
    });
    actualizaInterface();
  }

  public String getTextoBuscar()
  {
    // Returns "" before preparaBuscar runs, so subclasses can call it from onCreate before the
    // field is looked up.
    if( editBuscar==null ) return "";
    return editBuscar.getText().toString().trim();
  }

  private String _buscarUltimo= null;
  private void llamaBuscarModificado()
  {
    String x= getTextoBuscar();
    // The first call always passes because _buscarUltimo starts null; after that, typing "ab "
    // after "ab" is skipped since both trim to "ab". The untrimmed text is what gets passed on.
    if( _buscarUltimo!=null && x.equals(_buscarUltimo) ) return;
    _buscarUltimo= x;
    buscarModificado(editBuscar.getText().toString());
  }
  private void actualizaInterface()
  {
    // With focus the button is always shown, reading "cancelar" when the box is empty and "buscar"
    // when it has text; without focus it reads "cancelar" and is hidden if the box holds only
    // whitespace.
    if( editBuscar.hasFocus() ){
      botonCancelar.setVisibility(View.VISIBLE);
      if( getTextoBuscar().equals("") )
        botonCancelar.setText(Globales.datos.getTextoDesdeClave("cancelar"));
      else
        botonCancelar.setText(Globales.datos.getTextoDesdeClave("buscar"));

    }else{
      botonCancelar.setText(Globales.datos.getTextoDesdeClave("cancelar"));
      boolean hayAlgo= editBuscar.getText().toString().trim().length() > 0;
      if( hayAlgo ){
        botonCancelar.setVisibility(View.VISIBLE);

      } else{
        botonCancelar.setVisibility(View.GONE);
      }
    }
  }
  private void quitaFocoBuscar()
  {
    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editBuscar.getWindowToken(), 0);
    editBuscar.clearFocus();
  }

  public void botonCancelar(View v)
  {
    // While editing, the button commits the search and closes the keyboard. Otherwise it clears
    // the text, which already notifies through afterTextChanged, so the later
    // llamaBuscarModificado call returns early as a duplicate.
    if( editBuscar.hasFocus() ) {
      llamaBuscarModificado();
      quitaFocoBuscar();
    }else{
      quitaFocoBuscar();
      editBuscar.setText("");
      actualizaInterface();
      llamaBuscarModificado();
    }
  }
  @Override
  public void onFocusChange(View view,boolean hasFocus)
  {
    if( view != editBuscar ) return;
    actualizaInterface();
    // Losing focus commits the current text and hides the keyboard.
    if( !hasFocus ) {
      llamaBuscarModificado();
      quitaFocoBuscar();
    }
  }
  @Override
  public void onTextChanged(CharSequence s,int start, int before, int count){}

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after){}

  @Override
  public void afterTextChanged(Editable s)
  {
    // Every edit refreshes the button and may trigger a new search.
    actualizaInterface();
    llamaBuscarModificado();
  }


  // Debes ajustar esta función en tu actividad para saber cuándo hay que cambiar el filtro de búsqueda
  public void buscarModificado(String textoBuscar){}
}
