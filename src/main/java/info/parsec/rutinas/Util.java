/*
 * Static helpers for an Android app: alert and yes/no dialogs, switchable debug logging, setters
 * for views found by id, lenient number parsing, string split, join and replace, SQL literal
 * quoting, conversion of dates to and from SQL-style text, SHA-1 hashing, random numbers and
 * strings, and 1-based substring helpers. The shared state is the debug flag, two weak maps that
 * link a confirmation dialog to its callback and id, and a lazily created SecureRandom. Several
 * helpers build on one another: sqlStr uses replaceString, date formatting pads with right, date
 * parsing slices with left and mid, and randomString draws from aleatorio.
 */
package info.parsec.rutinas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.WeakHashMap;

public class Util {
	/**
	 * Off by default, so depurar prints nothing and errorFatal exits without logging until this is
	 * set to true.
	 */
	public static boolean activarDepurar = false;

	public static void alerta(Activity activity, String title, String mensaje) {

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(mensaje);
		// A null listener gives a button that only dismisses the dialog.
		alertDialog.setButton("OK",
				(DialogInterface.OnClickListener) null);
		alertDialog.show();

	}

	public static void alerta(Activity activity, String mensaje) {
		// Passes a null title.
		alerta(activity, null, mensaje);
	}

	/**
	 * Receives the caller's id with the answer, so one implementation can serve several
	 * confirmation dialogs.
	 */
	public interface DialogoConfirmarInterface {
		public void onDialogoConfirmarResultado(int id, boolean pressedYes);
	};

	/**
	 * Keyed weakly by dialog. An entry is added before the dialog is shown and removed when either
	 * button is pressed; a dialog left unanswered when its activity goes is dropped with it.
	 */
	private static WeakHashMap<DialogInterface, DialogoConfirmarInterface> dialogConfirmarSaveDelegates;
	/**
	 * Shares its keys with the delegate map; both maps are filled and cleared together.
	 */
	private static WeakHashMap<DialogInterface, Integer> dialogConfirmarSaveIDs;

	public static void DialogoConfirmar(Activity activity,
			DialogoConfirmarInterface delegado, int id, String title,
			String mensaje) {

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(mensaje);
		// The dialog cannot be dismissed with Back, so it closes only through one of its two
		// buttons.
		alertDialog.setCancelable(false);

		// Both maps are created together on first use, so checking one of them is enough.
		if (dialogConfirmarSaveDelegates == null) {
			dialogConfirmarSaveDelegates = new WeakHashMap<DialogInterface, DialogoConfirmarInterface>();
			dialogConfirmarSaveIDs = new WeakHashMap<DialogInterface, Integer>();
		}

		dialogConfirmarSaveDelegates.put(alertDialog, delegado);
		dialogConfirmarSaveIDs.put(alertDialog, new Integer(id));
		
		alertDialog.setButton(
			AlertDialog.BUTTON_POSITIVE, 
			"Si", 
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Looks up the delegate and id by the dialog passed to onClick, then calls
					// back with true.
					dialogConfirmarSaveDelegates.get(dialog).onDialogoConfirmarResultado(dialogConfirmarSaveIDs.get(dialog),true);
					dialogConfirmarSaveDelegates.remove(dialog);
					dialogConfirmarSaveIDs.remove(dialog);
				}
				
			}
		);

		alertDialog.setButton(
				AlertDialog.BUTTON_NEGATIVE, 
				"No", 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same lookup as the positive button, but reports false.
						dialogConfirmarSaveDelegates.get(dialog).onDialogoConfirmarResultado(dialogConfirmarSaveIDs.get(dialog),false);
						dialogConfirmarSaveDelegates.remove(dialog);
						dialogConfirmarSaveIDs.remove(dialog);
					}
					
				}
			);
		
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();

	}

	public static void depurar(String s) {
		if (!activarDepurar) {
			return;
		}
		Log.d("PARSEC", s);
		System.out.println("PARSEC: " + s);
	}

	public static void depurar(String s, Exception e) {
		if (!activarDepurar) {
			return;
		}
		// With no exception this falls back to the plain message.
		if (e == null) {
			depurar(s);
			return;
		}
		// Logcat gets only the exception message, while stdout gets toString() followed by the
		// full stack trace.
		Log.d("PARSEC", s + ", " + e.getMessage());
		System.out.println("PARSEC: " + s + " " + e.toString());
		e.printStackTrace();
	}

	public static void setRadio(Activity activity, int id, boolean b) {

		// Assumes the id resolves to a RadioButton in the activity's current layout.
		RadioButton r = (RadioButton) activity.findViewById(id);
		r.setChecked(b);

	}

	public static void setCheckbox(Activity activity, int id, boolean b) {

		CheckBox c = (CheckBox) activity.findViewById(id);
		c.setChecked(b);

	}

	public static void setTexto(Activity activity, int id, String s) {

		TextView t = (TextView) activity.findViewById(id);
		// A missing view is skipped silently, unlike setRadio and setCheckbox.
		if (t == null) {
			return;
		}

		t.setText(s);

	}

	public static void errorFatal(String mensaje) {
		depurar("ERROR FATAL:" + mensaje);
		// Ends the process with status 1; the message appears only when debugging is enabled.
		System.exit(1);
	}

	/**
	 * Empty fields are kept: "a,,b" split on "," gives ["a", "", "b"]. A trailing delimiter gives
	 * an empty last element, and text with no delimiter gives a one-element list.
	 */
	public static List<String> split(String originalStr, String delim) {

		int find = originalStr.indexOf(delim);
		Vector<String> resultado = new Vector<String>();

		while (find != -1) {
			if (find == 0) {
				resultado.addElement("");
			} else {
				resultado.addElement(originalStr.substring(0, find));
			}
			originalStr = originalStr.substring(find + delim.length());
			find = originalStr.indexOf(delim);
		}
		resultado.addElement(originalStr); // add the last
		return resultado;

	}

	public static String join(List<String> array, String separacion) {

		// For ["a", "b"] joined with "," the result is "a,b": the separator goes before every
		// element after the first.
		if (array.size() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		boolean primera = true;
		for (int i = 0; i < array.size(); i++) {
			if (primera) {
				sb.append(array.get(i));
				primera = false;
			} else {
				sb.append(separacion + array.get(i));
			}
		}
		return sb.toString();

	}

	public static int valInt(String s) {
		// Whitespace is trimmed before parsing, and any parse failure yields 0, so "abc" and "0"
		// give the same result.
		s = s.trim();
		int r = 0;
		try {
			r = Integer.parseInt(s);
		} catch (Exception ex) {
		}
		return r;
	}

	public static int doubleToInt(double d) {
		int r = 0;
		try {
			// intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
			// values out of range clamp to the int limits.
			r = new Double(d).intValue();
		} catch (Exception ex) {
		}
		return r;
	}

	public static double valDouble(String s) {
		s = s.trim();
		double r = 0;
		try {
			r = Double.parseDouble(s);
		} catch (Exception ex) {
		}
		return r;
	}

	public static String getDirectorioDatos(Activity activity) {

		Context context = activity.getApplicationContext();
		ContextWrapper cw = new ContextWrapper(context);

		File directory = cw.getFilesDir();
		return directory.getAbsolutePath();

	}

	public static String replaceString(String strConAfectar, String buscar,
			String reemplazar) {

		String result;

		// Null arguments are treated as empty strings.
		if (strConAfectar == null) {
			strConAfectar = "";
		}
		if (buscar == null) {
			buscar = "";
		}
		if (reemplazar == null) {
			reemplazar = "";
		}
		int buscarLen = buscar.length();
		int muestra_len = strConAfectar.length(), pos, last_pos;
		last_pos = 0;
		pos = strConAfectar.indexOf(buscar);
		if (pos == -1) {
			return strConAfectar;
		}
		if (buscarLen > muestra_len) {
			return strConAfectar;
		}
		try {
			StringBuffer nuevaCadena = new StringBuffer("");
			// Matches are found left to right without overlap. Replacing "aa" with "b" in "aaa"
			// gives "b" at position 0, then the next search starts at 2, finds nothing, and the
			// tail "a" is appended, for "ba".
			do {
				if (pos != last_pos) {
					nuevaCadena.append(strConAfectar.substring(last_pos, pos));
				}
				nuevaCadena.append(reemplazar);
				last_pos = pos + buscarLen;
				pos = strConAfectar.indexOf(buscar, last_pos);
			} while (pos != -1);
			if (last_pos < muestra_len) {
				nuevaCadena.append(strConAfectar.substring(last_pos));
			}
			result = nuevaCadena.toString();
		} catch (Exception ex) {
			result = strConAfectar;
		}

		return result;

	}

	public static boolean igualesIgnorandoAcentos(String s1, String s2) {
		return (compararIgnorandoAcentos(s1, s2, Locale.getDefault()) == 0);
	}

	public static int compararIgnorandoAcentos(String s1, String s2) {
		return compararIgnorandoAcentos(s1, s2, Locale.getDefault());
	}

	public static String quitaAcentosTodoMinusculas(String s) {
		// Lowercasing runs first so that uppercase acute vowels also become plain vowels. Only the
		// five acute vowels are mapped.
		s = s.toLowerCase();
		s = s.replace('\u00e1', 'a');
		s = s.replace('\u00e9', 'e');
		s = s.replace('\u00f3', 'o');
		s = s.replace('\u00ed', 'i');
		s = s.replace('\u00fa', 'u');
		return s;
	}

	public static int compararIgnorandoAcentos(String s1, String s2,
			Locale locale) {

		// A null sorts before any string, and two nulls are equal.
		if ((s1 == null) || (s2 == null)) {
			if ((s1 == null) && (s2 == null)) {
				return 0;
			} else if (s1 == null) {
				return -1;
			}
			return 1;
		}

		int result;
		Collator myCollator = Collator.getInstance(locale);
		// At PRIMARY strength only base-letter differences count, so accent and case differences
		// compare as equal under the locale's rules.
		myCollator.setStrength(Collator.PRIMARY);
		myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
		result = myCollator.compare(s1, s2);
		return result;
	}

	public static String sqlStr(String s) {
		// Each single quote is doubled and the result is wrapped in quotes, so it's becomes
		// 'it''s'.
		s = replaceString(s, "'", "''");
		return "'" + s + "'";
	}

	public static String sqlStrLike(String s) {
		s = replaceString(s, "'", "''");
		// Percent signs are removed and the text is wrapped in % on both sides, so the pattern
		// matches rows that contain it.
		s = replaceString(s, "%", "");
		return "'%" + s + "%'";
	}

	public static String dateToSqlString(Date fecha, boolean hora) {

		if (fecha == null) {
			return "";
		}

		// getYear counts from 1900. A year that still comes out below 1000 is shifted by 2000, so
		// 50 becomes 2050.
		int ano = 1900 + fecha.getYear();
		if (ano < 1000) {
			ano = ano + 2000;
		}
		String mes = Integer.toString(1 + fecha.getMonth());
		String dia = Integer.toString(fecha.getDate());
		String hora_txt = Integer.toString(fecha.getHours());
		String min_txt = Integer.toString(fecha.getMinutes());
		String seg_txt = Integer.toString(fecha.getSeconds());

		// Zero padding: "00" + "7" is "007" and right(…, 2) gives "07", while "0012" gives "12".
		String fecha_txt = Integer.toString(ano) + "-" + right("00" + mes, 2)
				+ "-" + right("00" + dia, 2);
		if (hora) {
			fecha_txt += " " + right("00" + hora_txt, 2) + ":"
					+ right("00" + min_txt, 2) + ":"
					+ right("00" + seg_txt, 2);
		}

		return fecha_txt;

	}

	@SuppressWarnings("deprecation")
	public static Date sqlStringToDate(String fecha_txt) {

		if (fecha_txt == null) { return null; }

		try {

			// Empty text and the all-zero date forms are read as no date.
			if (fecha_txt.equals("")) { return null; }
			if (fecha_txt.equals("0000-00-00")) { return null; }
			if (fecha_txt.equals("0000-00-00 00:00:00")) { return null; }

			int pos = fecha_txt.indexOf("-");
			if (pos == -1) {
				// Compact form: yyyyMMdd or yyyyMMddHHmmss
				if ((fecha_txt.length() != 8) && (fecha_txt.length() != 14)) {
					return null;
					}
				// mid is 1-based, so characters 1–4 are the year, 5–6 the month and 7–8 the day.
				// The 14-character form adds hour, minute and second after them.
				String fecha_sep = left(fecha_txt, 4) + "-"
						+ mid(fecha_txt, 5, 2) + "-" + mid(fecha_txt, 7, 2);
				if (fecha_txt.length() == 14) {
					fecha_sep += " " + mid(fecha_txt, 9, 2) + ":"
							+ mid(fecha_txt, 11, 2) + ":" + mid(fecha_txt, 13, 2);
				}
				fecha_txt = fecha_sep;
				pos = fecha_txt.indexOf("-");
			}

			int ano = Integer.parseInt(fecha_txt.substring(0, pos));
			fecha_txt = fecha_txt.substring(pos + 1);
			int mes, dia, hora, minutos, segundos;
			pos = fecha_txt.indexOf("-");
			if (pos == -1) {
				return null;
			}
			mes = Integer.parseInt(fecha_txt.substring(0, pos));
			fecha_txt = fecha_txt.substring(pos + 1);
			pos = fecha_txt.indexOf(" ");
			if (pos == -1) {
				dia = Integer.parseInt(fecha_txt);
				// With no time part, the Date is built at midnight. The Date constructor takes the
				// year minus 1900 and a 0-based month.
				return new Date(ano - 1900, mes - 1, dia);
			}
			dia = Integer.parseInt(fecha_txt.substring(0, pos));
			fecha_txt = fecha_txt.substring(pos + 1);
			pos = fecha_txt.indexOf(":");
			hora = Integer.parseInt(fecha_txt.substring(0, pos));
			fecha_txt = fecha_txt.substring(pos + 1);
			pos = fecha_txt.indexOf(":");
			// A time given as hours and minutes only gets 0 seconds.
			if (pos == -1) {
				minutos = Integer.parseInt(fecha_txt);
				segundos = 0;
			} else {
				minutos = Integer.parseInt(fecha_txt.substring(0, pos));
				fecha_txt = fecha_txt.substring(pos + 1);
				// Fractional seconds after a dot are cut off.
				pos = fecha_txt.indexOf(".");
				if (pos != -1) {
					fecha_txt = left(fecha_txt, pos);
				}
				segundos = Integer.parseInt(fecha_txt);
			}
			return new Date(ano - 1900, mes - 1, dia, hora, minutos, segundos);

		} catch (Exception ex) {
			// Any parse failure, including a malformed number, ends up here and returns null.
			System.out.print("EXCEPCION");
			return null;
		}

	}

	public static String sha1Hash(String toHash) {

		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// The text is hashed as UTF-8 bytes. Each digest byte becomes two uppercase hex
			// digits, 40 in total, and the result is lowercased on return.
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			hash = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return hash.toLowerCase();

	}

	/**
	 * Created on the first aleatorio call and shared by every later call.
	 */
	static Random aleatorio;

	public static int aleatorio(int a, int b) {
		
		if (aleatorio==null) aleatorio = new SecureRandom();
		int r = aleatorio.nextInt();
		if (r<0) r = -r;
		// Gives a value from a to b inclusive: for a=1, b=6 and r=17, 17 % 6 is 5, and adding 1
		// gives 6.
		r = r % (b - a + 1);
		r = r + a;
		return r;
			
	}

	public static String randomString(int long_clave, String Permitidos) {

		StringBuffer sb = new StringBuffer("");

		for (int i=0; i<long_clave; i++) {
			// Each character is drawn uniformly by index from the allowed set, so repeats are
			// possible.
			sb.append(Permitidos.charAt(aleatorio(0,Permitidos.length()-1)));
		}

		return sb.toString();
		
	}
	
	public static String left(String s, int num) {
		// Asking for more characters than the string has returns the whole string.
		if (s.length() <= num) { return s; }
		s = s.substring(0, num);
		return s;
	}

	public static String mid(String s, int desde) {
		// desde is 1-based: any value below 1 returns the whole string, and a value past the end
		// returns "".
		if (desde < 1) { return s; }
		if (desde > s.length()) { return ""; }
		s = s.substring(desde - 1);
		return s;
	}

	public static String mid(String s, int desde, int num) {
		// Takes num characters starting at 1-based position desde, so mid("abcdef", 3, 2) gives
		// "cd".
		s = mid(s, desde);
		return left(s, num);
	}

	public static String right(String s, int num) {
		// Keeps the last num characters, or the whole string if it is shorter.
		if (s.length() <= num) { return s; }
		int desde = s.length() - num;
		s = s.substring(desde, desde + num);
		return s;
	}

}
