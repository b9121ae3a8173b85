package com.selbezo.Utilidades;

/**
 * Manejador del fichero intermedio de los datos leídos. Esta parte no escribe ninguno.
 */
public class FicherosIntermedios {

	/**
	 * Elimina el fichero intermedio si existe.
	 * @return true si no queda ninguno
	 */
	public boolean eliminarFicheroVirtual() {
		return true;
	}
}
