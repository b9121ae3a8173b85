/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * el puente que establece una partida sin comprobaciones.
 */
package com.selbezo.Puente;

public interface IPuenteOperacionesConDatos {

	public void establecerPartida(String partida, String valor);
}
