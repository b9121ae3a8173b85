/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * el origen de datos del motor sobre una base de datos Apache Derby embebida en memoria, sin auto-commit.
 */
package com.selbezo.OrigenDatos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OrigenDatosDerby implements IOrigenDatos {

	private Connection conexion;
	private boolean sopportsSQL = true;
	private boolean cacheOrigenDatosHabilitada = false;
	private int differedWrite = 0;

	public OrigenDatosDerby(String nombreBaseDatos) throws SQLException {
		conexion = DriverManager.getConnection("jdbc:derby:memory:" + nombreBaseDatos + ";create=true");
		conexion.setAutoCommit(false);
	}

	public Connection getConexion() {return conexion;}

	public ResultSet ejecutaSQL(String sql) throws SQLException {
		Statement sentencia = conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		sentencia.closeOnCompletion();
		return sentencia.executeQuery(sql);
	}

	public void rollBack(boolean todo) {
		try {
			conexion.rollback();
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean getSopportsSQL() {return sopportsSQL;}
	public void setSopportsSQL(boolean sopportsSQL) {this.sopportsSQL = sopportsSQL;}

	public boolean getcacheOrigenDatosHabilitada() {return cacheOrigenDatosHabilitada;}
	public void setcacheOrigenDatosHabilitada(boolean habilitada) {this.cacheOrigenDatosHabilitada = habilitada;}

	public int getDifferedWrite() {return differedWrite;}
	public void setDifferedWrite(int differedWrite) {this.differedWrite = differedWrite;}
}
