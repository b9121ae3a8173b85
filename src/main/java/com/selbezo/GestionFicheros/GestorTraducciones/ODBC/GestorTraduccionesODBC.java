/*
 * Extends GestorTraducciones with nothing but an error reporter that tags each message with this
 * class and the calling method before logging it as an error.
 */
package com.selbezo.GestionFicheros.GestorTraducciones.ODBC;

import com.selbezo.GestionFicheros.GestorTraducciones.GestorTraducciones;
import com.selbezo.Utilidades.GestorLog;

public class GestorTraduccionesODBC extends GestorTraducciones{

	protected void mostrarError(String strMetodo, String strMensaje){

		GestorLog.mostrarERROR("GestorTraduccionesODBC::" + strMetodo + " : " + strMensaje);
	}



}
