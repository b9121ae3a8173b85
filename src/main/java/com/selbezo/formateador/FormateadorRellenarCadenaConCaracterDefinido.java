package com.selbezo.formateador;

public class FormateadorRellenarCadenaConCaracterDefinido {

	/**
	 * El carácter y la longitud con los que se rellena llegan en cada llamada a formatearHaciaMotor.
	 */
	public FormateadorRellenarCadenaConCaracterDefinido(char caracter, int longitud) {
	}

	/**
	 * Rellena la cadena por la derecha con el carácter hasta la longitud indicada.
	 */
	public Object formatearHaciaMotor(String cadena, char caracter, int longitud) {
		StringBuilder res = new StringBuilder(cadena);
		while (res.length() < longitud) res.append(caracter);
		return res.toString();
	}
}
