/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * los miembros del origen de datos del motor que usa la librería.
 */
package com.selbezo.OrigenDatos;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IOrigenDatos {

	public void rollBack(boolean todo);
	public boolean getcacheOrigenDatosHabilitada();
	public void setcacheOrigenDatosHabilitada(boolean habilitada);
	public int getDifferedWrite();
	public void setDifferedWrite(int differedWrite);
	public boolean getSopportsSQL();
	public ResultSet ejecutaSQL(String sql) throws SQLException;
}
