/*
 * Loads a text asset, collects placeholder values and section switches, and merges them on demand.
 * The constructor reads the whole asset into the template field. tag stores a value for a key,
 * HTML-escaping it unless told not to, and section stores a keep-or-drop flag for a named block.
 * getHTML first replaces every "{key}" with its value, then resolves each block delimited by
 * "<!--#name!-->" and "<!--#/name!-->". getHTML rewrites the template field itself, so a later
 * call starts from the already merged text.
 */
package info.parsec.rutinas;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;

public class HTMLTemplate {

	String template;
	Hashtable<String,String> tags; 
	Hashtable<String,Boolean> secciones; 
	
	public HTMLTemplate(Activity origen, String hoja) {
		AssetManager  manager  = origen.getApplicationContext().getAssets() ;
		try {
			InputStream        is = manager.open(hoja);
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader    br = new BufferedReader(isr);
			StringBuffer      sb = new StringBuffer();
			
			// Each line gets a "\n" appended, so the text always ends with a newline even when the
			// asset does not.
			while (br.ready())  
		           sb.append(br.readLine()+"\n");  
			br.close();  
			isr.close();  
			is.close();
			template=sb.toString();
		} catch (IOException e) {
			// After a read failure the template is empty, and getHTML then returns "" whatever
			// tags or sections were set.
			template="";
			Util.depurar("Excepcion en HTMLTemplate",e);
		}
		tags      = new Hashtable<String,String>();	
		secciones = new Hashtable<String,Boolean>();
		Util.depurar("longitud = " + template.length());
	}
		
	public void tag(String tag,String valor) {
		tag(tag,valor,true);
	}

	/**
	 * With parse false the value is stored as given, so it can carry raw HTML markup. With parse
	 * true, "a<b\r\nc" becomes "a&lt;b<br/>c".
	 */
	public void tag(String tag,String valor, boolean parse) {
		if (parse) {
			// "&" must be escaped first, or the "&" in "&lt;" and "&gt;" would become "&amp;lt;".
			// "\r\n" goes before "\r" and "\n" so one CRLF gives one "<br/>", not two.
			valor=valor.replace("&", "&amp;");
			valor=valor.replace("<", "&lt;");
			valor=valor.replace(">", "&gt;");
			valor=valor.replace("\r\n", "<br/>");
			valor=valor.replace("\r", "<br/>");
			valor=valor.replace("\n", "<br/>");
		} 
		// Setting the same key again replaces the earlier value.
		tags.put(tag,valor);
	}
	
	public void section(String tag,boolean todos) {
		secciones.put(tag,new Boolean(todos));
	}

	public String getHTML() {
		String valor;
		String contenido;
		Iterator<String> it = tags.keySet().iterator();
		while (it.hasNext()) {
			String key=it.next();
			valor=tags.get(key);
			// String.replace swaps every occurrence of the placeholder. Keys with no placeholder
			// in the template leave it unchanged.
			template=template.replace("{"+key+"}",valor);
		}
		int posIni,posFin;
		it = secciones.keySet().iterator();
		while (it.hasNext()) {
			String clave = it.next();
			String iTag = "<!--#"+clave+"!-->";
			String fTag = "<!--#/"+clave+"!-->";
			// Only the first start marker and the first end marker of each name are found. A block
			// missing either marker is left untouched.
			posIni=template.indexOf(iTag);
			posFin=template.indexOf(fTag);
			if(posIni != -1 && posFin != -1) {  // Esta la seccion
				Boolean todos=secciones.get(clave);
				// The Boolean is unboxed here. The value stored by section is never null.
				if (todos) {
					contenido= template.substring(posIni+iTag.length(), posFin);
				} else {
					contenido="";
				}
				// Substituimos lo que haya en el medio
				template=template.substring(0,posIni) + 
				        contenido + 
				        template.substring(posFin+fTag.length());
			}
		}
		return template;
	}
}
