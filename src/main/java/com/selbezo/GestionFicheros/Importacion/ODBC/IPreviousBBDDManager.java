package com.selbezo.GestionFicheros.Importacion.ODBC;

import java.sql.Connection;

/**
 * 
 * Esta interfaz define los puntos necesarios para que la importación tenga éxito en
 * un fichero de DERBY
 * 
 */
public interface IPreviousBBDDManager 
{
	static final int MSACCESS = 0;
	static final int DERBY    = 1;
	
	/**
	 * Este método provocará que se muestre el selector para la importación y devolverá
	 * una conexión JDBC
	 * 
	 * @param origen Orígen de los datos, dependerá del tipo de BBDD (ej. jdbc:odbc:jdbc.Tallacontab para MSAccess)
	 */
	public Connection getConnection(String origen);
	
	/**
	 * Nos informa del tipo de BBDD que intenta importación
	 */
	public int getBBDDType();
	
	
	/**
	 * En caso de error, devolverá el mensaje del mismo
	 */
	public String getError();
	
	/**
	 * Este método se deja abierto para las posibles implementaciones específicas de cada
	 * sistema de ficheros.
	 * 
	 * Queda a criterio de cada sistema de gestión el uso de este método
	 * 
	 * @param parametro Parámetro variable.
	 * @return Dependerá de la implementación
	 */
	public Object getCustomizedMethod(Object parametro);
	
	public boolean closeConnection();
}
