package com.selbezo.formateador;

public class FormateadorCadena {

	/**
	 * Devuelve la cadena como la guarda el motor: en mayúsculas, sin blancos en los extremos
	 * y con cada serie de blancos reducida a uno.
	 */
	public Object formatearHaciaMotor(String cadena) {
		return cadena.toUpperCase().trim().replaceAll(" +", " ");
	}
}
