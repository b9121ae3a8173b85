/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * los miembros del motor que usan las reglas de registro y de fichero.
 */
package com.selbezo.Motor;

import com.selbezo.Utilidades.NodoArbol;

import java.util.ArrayList;

public interface IMotor {

	public NodoArbol getArbolDatos();
	public long recordCount(String tabla);
	public long moveFirst(String tabla);
	public long moveNext(String tabla);
	public void chequear(String regla);
	public ArrayList getListaErroresEnReglas();
	public int getTipoReglaBusqueda();
	public void setTipoReglaBusqueda(int tipo);
}
