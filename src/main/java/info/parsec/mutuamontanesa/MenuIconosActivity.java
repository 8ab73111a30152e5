/*
 * Builds a two-mode icon menu whose mode is chosen by the "tipo" extra, "informacion" or
 * "atencion", from the launching intent. onCreate reads that extra and sets the header, then
 * buildOpciones fills the shared opciones list before the adapter is bound to it. OpcionesAdapter
 * draws each Opcion as an icon row. onItemClick maps the tapped position back to the same list and
 * dispatches on the Opcion id. Depending on the id, it opens another screen, opens a web page in
 * the app or in a custom tab, or asks for confirmation before placing a phone call.
 */
package info.parsec.mutuamontanesa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.parsec.rutinas.Util;

import java.util.ArrayList;

public class MenuIconosActivity extends ActivityMutua implements AdapterView.OnItemClickListener{

	/**
	 * Menú con iconos de las opciones de información o de atención al usuario.
	 */

	Activity yo;
	/**
	 * Each flag is true only when the extra equals its exact text. Any other value leaves both
	 * false, so the header shows the attention title and buildOpciones adds no rows.
	 */
	boolean esInformacion, esAtencion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		yo = this;

		setContentView(R.layout.activity_menu_iconos);

		Intent recibido = getIntent();
		String tipo = recibido.getStringExtra("tipo");
		esInformacion = tipo.equals("informacion");
		esAtencion = tipo.equals("atencion");

		ImageView imagen_sup = (ImageView) findViewById(R.id.imagen_sup);

		if (esInformacion) {
			setTitulo("informacion");
			imagen_sup.setImageResource(R.drawable.menu_info);
		}
		else {
			setTitulo("atencion_usuario");
			imagen_sup.setImageResource(R.drawable.menu_atencioncliente);
		}

		// Must run before the adapter is created, because OpcionesAdapter passes opciones to its
		// superclass and reads it in getView.
		buildOpciones();


		ListView lista = (ListView) findViewById(R.id.lista);
		lista.setAdapter(new OpcionesAdapter(this));
		lista.setOnItemClickListener(this);
	}

	// ----------------------------------------------------------------------------------------

	final int kAcercaDeMutua = 1,
			  kFAQ = 2,
			  kWebPublica = 3,
			  kWebPrivada = 4,
			  kNuestrosTelefonos = 5,
			  kTelefonoAsistencia = 6,
			  kTelefonoAsistenciaExtranjero = 7,
			  kFormularioContacto = 8;

	/**
	 * One menu row. id is one of the k constants and is what onItemClick dispatches on. icono is a
	 * drawable resource id, and opcion and explicacion are the already translated title and
	 * subtitle.
	 */
	class Opcion {
		int id, icono;
		String opcion, explicacion;

		public Opcion(int id, int icono, String opcion, String explicacion) {
			this.id = id;
			this.opcion = opcion;
			this.explicacion = explicacion;
			this.icono = icono;
		}
	}

	/**
	 * Shared by the adapter and onItemClick. A list position is an index into this list, so the
	 * order in which buildOpciones adds rows is the order shown on screen.
	 */
	ArrayList<Opcion> opciones;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the adapter built on this same list, so it indexes the Opcion
		// shown in the tapped row.
		int id_opcion = opciones.get(position).id;

		if (id_opcion == kAcercaDeMutua)
			startActivity(new Intent(this, AcercaDeMutuaActivity.class));

		else if (id_opcion == kWebPublica) {
			String url = Globales.datos.getValorCampoPrefsIdioma("urlWebPublica");

			// An empty configured URL makes the tap do nothing.
			if (url.equals(""))
				return;

			Intent i = new Intent(this, PaginaWebActivity.class);
			i.putExtra("url", url );
			i.putExtra("titulo", "web_publica");
			startActivity(i);
		}
		else if (id_opcion == kWebPrivada) {

			String url = Globales.datos.getValorCampoPrefsIdioma("urlWebPrivada");

			if (url.equals(""))
				return;

			// When custom tabs are supported, the private web opens there. Otherwise it opens in
			// PaginaWebActivity, which is asked to confirm before leaving.
			if (Globales.isChromeCustomTabsSupported(this)) {
				Globales.openURLConCustomTabs(this, url);
			}
			else {
				Intent i = new Intent(this, PaginaWebActivity.class);
				i.putExtra("url", url);
				i.putExtra("titulo", "web_privada");
				i.putExtra("confirmar_salir", true);
				// These two values are text keys, not text. PaginaWebActivity resolves them with
				// getTextoDesdeClave when it builds its exit dialog.
				i.putExtra("titulo_confirmar", "titulo_confirmar_salir_webprivada");
				i.putExtra("texto_confirmar", "texto_confirmar_salir_webprivada");
				startActivity(i);
			}

		}
		else if (id_opcion == kFormularioContacto) {
			String url = Globales.datos.getValorCampoPrefsIdioma("urlFormularioContacto");

			if (url.equals(""))
				return;

			Intent i = new Intent(this, PaginaWebActivity.class);
			i.putExtra("url", url );
			i.putExtra("titulo", "contacto");
			startActivity(i);

		}

		else if (id_opcion == kTelefonoAsistencia) {
			String telefono = Globales.datos.getValorCampoPrefs("telefonoAsistencia");

			if ("".equals(telefono))
				return;

			Util.DialogoConfirmarInterface respuesta = new Util.DialogoConfirmarInterface() {

				@Override
				public void onDialogoConfirmarResultado(int id, boolean bueno) {
					if (!bueno)
						return;

					// The number is read again from prefs when the user confirms, rather than
					// reusing the value shown in the dialog.
					String telefono = Globales.datos.getValorCampoPrefs("telefonoAsistencia");
					Globales.llamarPorTelefono(yo, telefono);
				}
			};

			// The confirmation message joins the translated question with the number, for example
			// "<desea_telefono> 942000000?".
			Util.DialogoConfirmar(this, respuesta, kTelefonoAsistencia, getTextoDesdeClave("linea_24horas"), getTextoDesdeClave("desea_telefono") + " " + telefono + "?");
		}

		else if (id_opcion == kTelefonoAsistenciaExtranjero) {
			String telefono = Globales.datos.getValorCampoPrefs("telefonoAsistenciaExtranjero");

			if ("".equals(telefono))
				return;

			Util.DialogoConfirmarInterface respuesta = new Util.DialogoConfirmarInterface() {

				@Override
				public void onDialogoConfirmarResultado(int id, boolean bueno) {
					if (!bueno)
						return;

					String telefono = Globales.datos.getValorCampoPrefs("telefonoAsistenciaExtranjero");
					Globales.llamarPorTelefono(yo, telefono);
				}
			};

			// The dialog id here is the literal 6. The callback ignores its id argument, so only
			// the captured anonymous class decides which number is called.
			Util.DialogoConfirmar(this, respuesta, 6, getTextoDesdeClave("asistencia_extranjero"), getTextoDesdeClave("desea_telefono") + " " + telefono + "?");
		}

		else if (id_opcion == kFAQ) {
			startActivity(new Intent(this, FAQActivity.class));
		}

		else if (id_opcion == kNuestrosTelefonos) {
			startActivity(new Intent(this, ActivityNuestrosTelefonos.class));
		}

	}

	/**
	 * Information mode adds four rows and attention mode adds four rows. The phone rows are added
	 * even when their number is empty: they then show only the "telefono" label plus a space, and
	 * tapping them does nothing because onItemClick returns early.
	 */
	private void buildOpciones() {
		opciones = new ArrayList<Opcion>();

		if (esInformacion) {
			opciones.add(new Opcion(kAcercaDeMutua, R.drawable.info, getTextoDesdeClave("acerca_mutua"), getTextoDesdeClave("informacion_mutua")));
			opciones.add(new Opcion(kFAQ, R.drawable.dialpad, getTextoDesdeClave("preguntas_frecuentes"), getTextoDesdeClave("respuestas_dudas")));
			opciones.add(new Opcion(kWebPublica, R.drawable.circle_east, getTextoDesdeClave("web_publica"), getTextoDesdeClave("visite_web")));
			opciones.add(new Opcion(kWebPrivada, R.drawable.circle_east, getTextoDesdeClave("web_privada"), getTextoDesdeClave("realiza_tramites")));
		}

		if (esAtencion) {
			opciones.add(new Opcion(kNuestrosTelefonos, R.drawable.phone, getTextoDesdeClave("nuestros_telefonos"), getTextoDesdeClave("telefonos_centros")));

			String telefonoAsistencia = Globales.datos.getValorCampoPrefs("telefonoAsistencia");
			opciones.add(new Opcion(kTelefonoAsistencia, R.drawable.dialpad, getTextoDesdeClave("linea_24horas"), getTextoDesdeClave("telefono") + " " + telefonoAsistencia));
			// The variable is reused, so the second row shows the foreign-assistance number, not
			// the first one.
			telefonoAsistencia = Globales.datos.getValorCampoPrefs("telefonoAsistenciaExtranjero");
			opciones.add(new Opcion(kTelefonoAsistenciaExtranjero, R.drawable.dialpad, getTextoDesdeClave("asistencia_extranjero"), getTextoDesdeClave("telefono") + " " +  telefonoAsistencia));
			opciones.add(new Opcion(kFormularioContacto, R.drawable.circle_east, getTextoDesdeClave("formulario_contacto"), getTextoDesdeClave("cerca_deti")));
		}
	}



	// ----------------------------------------------------------------------------------------

	public class OpcionesAdapter extends ArrayAdapter<Opcion>
	{
		Context context;

		public OpcionesAdapter(Activity context) {
			// The superclass receives the opciones list itself, so the adapter's count follows
			// that list.
			super(context, R.layout.menu_iconos_row, opciones);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;

			// The row data is read straight from opciones by position, the same list onItemClick
			// indexes.
			Opcion opcion = opciones.get(position);

			Holder holder;
			// Recycled rows keep their Holder in the view tag, so the three child views are looked
			// up only when a row is first inflated.
			if (convertView == null) {
				row = ((Activity) context).getLayoutInflater().inflate( R.layout.menu_iconos_row, parent, false);

				holder = new Holder();
				holder.opcion = (TextView) row.findViewById(R.id.opcion);
				holder.explicacion = (TextView) row.findViewById(R.id.explicacion);
				holder.icono = (ImageView) row.findViewById(R.id.icono);
				row.setTag(holder);
			}
			else {
				row = convertView;
				holder = (Holder) row.getTag();
			}
			holder.opcion.setText(opcion.opcion);
			holder.explicacion.setText(opcion.explicacion);
			holder.icono.setImageResource(opcion.icono);

			return row;
		}

		class Holder {
			TextView opcion, explicacion;
			ImageView icono;
		}

	}

}
