/*
 * Wraps an Android SQLiteDatabase opened from a file path. The two static factories either open an
 * existing file or recreate it from scratch. Statements are written with "?" placeholders, and
 * trataParams splices each value, passed through Util.sqlStr, directly into the SQL text. The
 * finished string goes to execSQL or rawQuery. Selects return a ParsecRecordSet that owns the
 * cursor. When depurarSQL is set, each finished statement is logged through Util.depurar. After
 * close the handle is null, so every later statement call fails.
 */
package info.parsec.rutinas;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Clase para gestión de bases de datos
 * 
 */
public class ParsecDatabase {
	/**
	 * Set only by the factories and cleared by close.
	 */
	private SQLiteDatabase base;
	public boolean depurarSQL = true;

	/**
	 * Función privada para depurar sql; se activa o desactiva con depurarSQL
	 * 
	 * @param sql
	 */
	private void depurar(String sql) {
		if (!depurarSQL)
			return;
		Util.depurar("SQL: " + sql);
	}

	/**
	 * Retorna el objeto tras abrir la base de datos.
	 * 
	 * <p/>Si la base de datos no existe, retorna null
	 * 
	 * @param fichero
	 * @param depurar
	 * @return
	 */
	public static ParsecDatabase abrirBaseDeDatos(String fichero, boolean depurar) {
		Util.depurar("abrirBaseDeDatos " + fichero);
		// A missing file yields null instead of creating a new one, because the factory opens in
		// OPEN_READWRITE mode without a create flag.
		if (!(new File(fichero)).exists())
			return null;
		SQLiteDatabase base = SQLiteDatabase.openDatabase(fichero, null, SQLiteDatabase.OPEN_READWRITE);
		if (base == null)
			return null;
		ParsecDatabase gbd = new ParsecDatabase();
		gbd.base = base;
		gbd.depurarSQL = depurar;
		return gbd;
	}

	/**
	 * Retorna el objeto tras crear la base de datos, borrando antes el fichero si existía
	 * 
	 * @param fichero
	 * @param depurar
	 * @return
	 */
	public static ParsecDatabase crearBaseDeDatos(String fichero, boolean depurar) {
		Util.depurar("crearBaseDeDatos " + fichero);
		File f = new File(fichero);
		// Any existing file is deleted first, so the caller always gets an empty database.
		if (f.exists()) {
			f.delete();
		}
		SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(fichero, null);
		if (base == null) {
			return null;
		}
		// Checks that the file really exists on disk after creation. If it does not, null is
		// returned and the opened handle is not closed.
		if (!(new File(fichero)).exists())
			return null;

		ParsecDatabase gbd = new ParsecDatabase();
		gbd.base = base;
		gbd.depurarSQL = depurar;

		return gbd;
	}
	public void close() {
		if (base!=null) {
			base.close();
			base=null;
		}	
	}
	/**
	 * Realiza una Instrucción SQL con parametros
	 * Si no fuera posible, eleva una excepción
	 * 
	 * @param select
	 * @param parm
	 */
	public void sqlExecute(String select, Vector<String> parm) {
		// Parameter errors surface as IllegalArgumentException before anything reaches SQLite.
		String sql = trataParams(select, parm);
		if (depurarSQL) {
			depurar("SQL: "+sql);
		}
		
		base.execSQL(sql);
	}

	public void sqlExecute(String select) {
		Vector<String> v = new Vector<String>();
		sqlExecute(select, v);
	}

	public void sqlExecute(String select, String p1) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		sqlExecute(select, v);
	}

	public void sqlExecute(String select, String p1, String p2) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		sqlExecute(select, v);
	}

	public void sqlExecute(String select, String p1, String p2, String p3) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		v.add(p3);
		sqlExecute(select, v);
	}

	public void sqlExecute(String select, String p1, String p2, String p3, String p4) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		v.add(p3);
		v.add(p4);
		sqlExecute(select, v);
	}

	/**
	 * Realiza un select SQL con parametros.
	 * Si no fuera posible, eleva una excepción
	 *
	 * @param select
	 * @param parm
	 * @return
	 */
	public ParsecRecordSet sqlSelect(String select, Vector<String> parm) {
		String sql = trataParams(select, parm);
		if (depurarSQL) {
			depurar("SQL: "+sql);
		}
		// The args array is empty because the values are already inlined in sql.
		String [] args = {};
		Cursor cur = base.rawQuery(sql,args);
		// The returned record set must be closed by the caller to release the cursor.
		return new ParsecRecordSet(cur,sql,depurarSQL);
	}

	public ParsecRecordSet sqlSelect(String select, String p1) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		return sqlSelect(select, v);
	}

	public ParsecRecordSet sqlSelect(String select, String p1, String p2) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		return sqlSelect(select, v);

	}

	public ParsecRecordSet sqlSelect(String select, String p1, String p2, String p3) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		v.add(p3);
		return sqlSelect(select, v);
	}

	public ParsecRecordSet sqlSelect(String select, String p1, String p2, String p3, String p4) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		v.add(p3);
		v.add(p4);
		return sqlSelect(select, v);
	}

	public ParsecRecordSet sqlSelect(String select, String p1, String p2, String p3, String p4, String p5) {
		Vector<String> v = new Vector<String>();
		v.add(p1);
		v.add(p2);
		v.add(p3);
		v.add(p4);
		v.add(p5);
		return sqlSelect(select, v);
	}

	public ParsecRecordSet sqlSelect(String select) {
		Vector<String> v = new Vector<String>();
		return sqlSelect(select, v);
	}

	// ----------------------------------------------------------------------------------------------
	/**
	 * Permite parametrar la cadena SQL de forma que se van substituyendo las ? por los parametros
	 * 
	 * @param select
	 * @param parm
	 * @return
	 */
	private String trataParams(String select, Vector<String> parm) {
		// Every '?' character counts as a placeholder, including one inside a quoted literal.
		int	p1 = select.indexOf('?');

		if(p1 == -1)
		{
			// Without placeholders, an empty or null list is accepted and any values are rejected.
			if(parm != null && parm.size() != 0)  
				throw new IllegalArgumentException("Demasiados parámetros (o pocas ?): " + select);
			return select;
		}

		StringBuffer resultado = new StringBuffer("");
		int ppos 			   = 0;  
		int v				   = 0;			
		while(p1 != -1)
		{
			if(parm==null) {
				throw new IllegalArgumentException("Faltan los parametros: " + select);
			}
			
			// Copies the text between the previous placeholder and this one. v then points just
			// past this '?'.
			resultado.append(select.substring(v, p1));

			v = p1 + 1;

			if(!(ppos < parm.size()))
				throw new IllegalArgumentException("Pocos parametros: " + select);

			// Example: "a=? and b=?" with ["1","2"] appends "a=", sqlStr("1"), " and b=",
			// sqlStr("2"), and leaves ppos at 2.
			String s = parm.elementAt(ppos);
			s=Util.sqlStr(s);
			resultado.append(s);

			ppos++;

			p1 = select.indexOf('?', v);
		}

		// Unused values are also rejected, so the number of '?' characters must equal parm.size()
		// exactly.
		if(ppos != parm.size())
			throw new IllegalArgumentException("Demasiados parámetros (o pocas ?): " + select);
			
		// Appends any text after the last '?'.
		if(v<select.length()) {
			resultado.append(select.substring(v));
		}
		
		return resultado.toString();
	}

	// ------------------------------------------------------------------

	public void sqlInsert ( String tabla, Hashtable<String, String> rec ) {
		// Sin verificación de parametros... 
		StringBuffer sql = new StringBuffer("");
		sql.append("INSERT INTO "+tabla);
		sql.append(" (");

		// The column names and the values come from two passes over the same unchanged Hashtable,
		// so both passes return the keys in the same order.
		Iterator<String> it=rec.keySet().iterator();
		String clave;
		while (it.hasNext()) {
			clave = it.next();
			sql.append(clave+",");
		}
		// With an empty map this leaves "INSERT INTO t (" with no column list, and the statement
		// fails in SQLite.
		sql.setLength(sql.length()-1);  // Quitamos la última coma
		sql.append(") values (");

		String valor;
		it=rec.keySet().iterator();
		while (it.hasNext()) {
			clave=it.next();
			valor=rec.get(clave);
			sql.append(Util.sqlStr(valor)+",");
		}
		sql.setLength(sql.length()-1);  // Quitamos la última coma
		sql.append(")");

		if (depurarSQL) {
			depurar("SQL: " + sql.toString());
		}

		base.execSQL(sql.toString());
	}

	public void sqlUpdate (String tabla, Hashtable<String, String> rec, 
			String where, Vector<String> parm) {
		// Only the where clause is parameterised. The assigned values go through Util.sqlStr
		// directly.
		if (where!=null) where = trataParams(where,parm);

		StringBuffer sql = new StringBuffer("");
		sql.append("UPDATE "+tabla+" set ");

		String clave, valor;
		Iterator<String>it = rec.keySet().iterator();
		while (it.hasNext()) {
			clave=it.next();
			valor=rec.get(clave);
			sql.append(clave+" = "+Util.sqlStr(valor)+",");
		}

		sql.setLength(sql.length()-1);  // Quitamos la última coma

		// A null or empty where updates every row of the table.
		if (where!=null && !where.equals("")) {
			sql.append(" where "+where);
		}

		if (depurarSQL) {
			depurar("SQL: " + sql.toString());
		}

		base.execSQL(sql.toString());
	}

	public void sqlUpdate(String tabla, Hashtable<String, String> rec, 
			String where, String p1) {
		Vector<String>v=new Vector<String>();
		v.add(p1);
		sqlUpdate(tabla,rec,where,v);
	}

	public void sqlUpdate(String tabla, Hashtable<String, String> rec, 
			String where, String p1, String p2) {
		Vector<String>v=new Vector<String>();
		v.add(p1);
		v.add(p2);
		sqlUpdate(tabla,rec,where,v);
	}

	public void sqlUpdate(String tabla, Hashtable<String, String> rec, String where) {
		sqlUpdate(tabla,rec,where,new Vector<String>());
	}
	
	public void sqlUpdate(String tabla, Hashtable<String, String> rec) {
		sqlUpdate(tabla,rec,null,new Vector<String>());
	}

	/**
	 * Reads last_insert_rowid() for this connection, so it must be called after an insert on the
	 * same object. The rowid is truncated to int.
	 */
	public int SQLUltimoRegistroInsertado () {
		int res;
		ParsecRecordSet rs=sqlSelect("SELECT last_insert_rowid()");
		rs.next();
		res=rs.getInt(1);
		rs.close();
		return res;
	}
}
