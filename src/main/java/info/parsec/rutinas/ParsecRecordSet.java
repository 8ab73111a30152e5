/*
 * Thin wrapper over an Android Cursor that reads column values of the current row by name or by
 * 1-based position. Dates and booleans are derived from the string and integer getters. The caller
 * advances with next and must call close.
 */
package info.parsec.rutinas;

import android.database.Cursor;

import java.util.Date;

public class ParsecRecordSet {
	private Cursor cur;
	public boolean depurarSQL=false;
	public String sql;
	/*
	 * Constructor
	 */
	public ParsecRecordSet(Cursor c, String sql, boolean depurar) {
		this.cur=c;
		this.depurarSQL=depurar;
		this.sql=sql;
	}
	/**
	 * Devuelve un string
	 * 
	 * @param campo
	 * @return
	 */
	public String getString(String campo) {
		int nCol;
		// getColumnIndex gives -1 for an unknown name, and reading that index fails in the cursor.
		nCol=cur.getColumnIndex(campo);
		return cur.getString(nCol);
	}
	public String getString(int nCol) {
		// Positions here are 1-based, so column 1 maps to cursor index 0. This matches the
		// getInt(1) call that reads last_insert_rowid().
		return cur.getString(nCol-1);
	}
			
	public Date getDate(String campo) {
		return Util.sqlStringToDate(getString(campo));
	}

	public Date getDate(int nCol) {
		return Util.sqlStringToDate(getString(nCol));
	}

	public int getInt(String campo) {
		int nCol;
		nCol=cur.getColumnIndex(campo);
		return cur.getInt(nCol);
	}
	
	public int getInt(int nCol) {
		return cur.getInt(nCol-1);
	}
	
	public boolean getBool(String campo) {
		// Only the value 1 gives true. 0, 2 or -1 all give false.
		return getInt(campo)==1;
	}
	
	public boolean getBool(int nCol) {
		return getInt(nCol)==1;
	}
	
	public double getDouble(String campo) {
		int nCol;
		nCol=cur.getColumnIndex(campo);
		return cur.getDouble(nCol);
	}
	
	public double getDouble(int nCol) {
		return cur.getDouble(nCol-1);
	}
	
	public float getFloat(String campo) {
		int nCol;
		nCol=cur.getColumnIndex(campo);
		return cur.getFloat(nCol);
	}
	
	public float getFloat(int nCol) {
		return cur.getFloat(nCol-1);
	}
	
	public void close() {
		// Clearing the cursor makes any later read or next fail with a NullPointerException.
		cur.close();
		cur=null;
	}
	
	/**
	 * Mostramos el texto de depuración
	 * 
	 * @param txt
	 */
	public void depurar(String txt) {
		Util.depurar(txt);
	}
	
	public boolean next() {
		// The cursor starts before the first row, so next must be called before the first read. It
		// returns false once the rows are exhausted.
		return cur.moveToNext();
	}
}
