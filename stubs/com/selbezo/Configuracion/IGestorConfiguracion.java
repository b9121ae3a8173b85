/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * los miembros de la configuración del motor que usa la librería.
 */
package com.selbezo.Configuracion;

public interface IGestorConfiguracion {

	public RegEntrada getEntrada(String partida);
	public RegTabla getTabla(String tabla);
}
