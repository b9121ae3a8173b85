/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * una tabla del motor (nombre y tabla padre; la principal no tiene padre).
 */
package com.selbezo.Configuracion;

public class RegTabla {

	private String nombre;
	private String padre;

	public RegTabla(String nombre, String padre) {
		this.nombre = nombre;
		this.padre = padre;
	}

	public String getNombre() {return nombre;}
	public String getPadre() {return padre;}

	/**
	 * El sustituto no lleva tablas de estados.
	 */
	public String getTablaEstados() {return "";}
}
