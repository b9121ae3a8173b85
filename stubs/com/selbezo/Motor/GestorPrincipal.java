/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * guarda las partes del motor por su nombre ("ClaseOrigenDatos", "ClaseGestorConfiguracion",
 * "ClasePuenteOperacionesConDatos") en un mapa que rellena quien lo usa.
 */
package com.selbezo.Motor;

import java.util.HashMap;

public class GestorPrincipal {

	private HashMap<String, Object> clases = new HashMap<String, Object>();

	public Object getClass(String nombre) {
		return clases.get(nombre);
	}

	public void setClass(String nombre, Object clase) {
		clases.put(nombre, clase);
	}
}
