package com.selbezo.Configuracion;

import java.util.HashMap;

/**
 * Registro de un error o aviso: un conjunto de propiedades con nombre.
 */
public class RegError {

	private HashMap<String, Object> propiedades = new HashMap<String, Object>();

	public void setPropiedad(String nombre, Object valor) {
		propiedades.put(nombre, valor);
	}

	public Object getPropiedad(String nombre) {
		return propiedades.get(nombre);
	}

	/**
	 * Asigna el número del error (propiedad "NUM ERROR").
	 */
	public void setIdError(String idError) {
		setPropiedad("NUM ERROR", idError);
	}
}
