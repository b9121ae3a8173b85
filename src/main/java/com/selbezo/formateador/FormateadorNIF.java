package com.selbezo.formateador;

public class FormateadorNIF {

	/**
	 * Pasa el NIF a mayúsculas, quita los separadores (blanco, '-', '.', '/') y lo alinea a la derecha
	 * en 9 caracteres con blancos a la izquierda.
	 * @return el NIF formateado, o null si pasa de 9 caracteres
	 */
	public Object formatearHaciaMotor(String nif) {
		String res = nif.toUpperCase().replaceAll("[ ./-]", "");
		if (res.length() > 9) return null;
		return String.format("%9s", res);
	}
}
