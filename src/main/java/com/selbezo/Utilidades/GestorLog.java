package com.selbezo.Utilidades;

/**
 * Salida de los mensajes de error de la librería.
 */
public class GestorLog {

	/**
	 * Escribe el mensaje en la salida de errores estándar.
	 */
	public static void mostrarERROR(String mensaje) {
		System.err.println(mensaje);
	}
}
