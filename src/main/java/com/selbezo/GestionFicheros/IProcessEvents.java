/*
 * Declares one callback, cancelar, taking no arguments and returning nothing.
 */
package com.selbezo.GestionFicheros;

public interface IProcessEvents {

	public void cancelar();
}
