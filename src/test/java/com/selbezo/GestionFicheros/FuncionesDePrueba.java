package com.selbezo.GestionFicheros;

/**
 * Clase de quien usa la librería: la función de un TipoDato FUNCION y las validaciones de secuencia.
 */
public class FuncionesDePrueba {

	/**
	 * Needs at least one parameter; without one the array index throws.
	 */
	public String marcar(String valor, Object[] parametros) {
		return parametros[0] + valor;
	}

	public String doblar(String valor, Object[] parametros) {
		return valor + valor;
	}
}
