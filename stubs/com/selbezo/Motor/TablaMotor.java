/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * una tabla del motor vista desde el nodo principal.
 */
package com.selbezo.Motor;

public class TablaMotor {

	private Motor motor;
	private String nombre;

	TablaMotor(Motor motor, String nombre) {
		this.motor = motor;
		this.nombre = nombre;
	}

	public String getNombre() {return nombre;}

	public String getNombreTablaPadre() {return motor.padre(nombre);}

	/**
	 * Identificador del registro actual de la tabla.
	 */
	public long getClaveAccesoADatos() {return motor.actual(nombre);}

	public TablaMotor getTablaMotor(String tabla) {return new TablaMotor(motor, tabla);}
}
