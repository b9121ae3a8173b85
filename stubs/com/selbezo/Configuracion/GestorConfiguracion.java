/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * las tablas y entradas del motor, declaradas en código por quien lo usa (nombres en mayúsculas).
 */
package com.selbezo.Configuracion;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GestorConfiguracion implements IGestorConfiguracion {

	private LinkedHashMap<String, RegTabla> tablas = new LinkedHashMap<String, RegTabla>();
	private LinkedHashMap<String, RegEntrada> entradas = new LinkedHashMap<String, RegEntrada>();

	public void addTabla(String nombre, String padre) {
		tablas.put(nombre.toUpperCase(), new RegTabla(nombre.toUpperCase(), padre == null ? null : padre.toUpperCase()));
	}

	public void addEntrada(String partida, String tabla, String tipoDato, String valorInicial, String tipoRegistro) {
		entradas.put(partida.toUpperCase(), new RegEntrada(partida.toUpperCase(), tabla.toUpperCase(), tipoDato, valorInicial, tipoRegistro));
	}

	public RegEntrada getEntrada(String partida) {return entradas.get(partida.toUpperCase());}
	public RegTabla getTabla(String tabla) {return tablas.get(tabla.toUpperCase());}

	public ArrayList<RegTabla> getTablas() {return new ArrayList<RegTabla>(tablas.values());}
	public ArrayList<RegEntrada> getEntradas() {return new ArrayList<RegEntrada>(entradas.values());}
}
