/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * los tipos de regla que dispara el motor.
 */
package com.selbezo.ProcesadorReglas.GestionReglas;

public class TipoValidacionReglas {

	public static final int DispararLasReglasValidacionYOperacion = 0;
	public static final int DispararReglasRegistro = 1;
	public static final int DispararReglasFichero = 2;
	public static final int DispararReglasWarning = 3;
}
