package com.selbezo.Utilidades;

import java.util.ArrayList;

public class StringUtility {

	/**
	 * Parte la cadena por el separador literal (no es una expresión regular); los trozos vacíos se conservan.
	 */
	public static String[] split(String cadena, String separador) {
		ArrayList<String> trozos = new ArrayList<String>();
		int inicio = 0;
		int p = cadena.indexOf(separador);
		while (p != -1) {
			trozos.add(cadena.substring(inicio, p));
			inicio = p + separador.length();
			p = cadena.indexOf(separador, inicio);
		}
		trozos.add(cadena.substring(inicio));
		return trozos.toArray(new String[0]);
	}
}
