/*
 * Callback that receives an integer id together with a flag telling whether a confirmation was
 * accepted.
 */
package info.parsec.rutinas;

public interface InterfaceDialogConfirmar {
	public void onDialogoConfirmarResultado(int id, boolean aceptado);
}
