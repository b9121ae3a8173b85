/*
 * Runs the shared ComunChequear validation under the "Fichero" label while the engine's
 * rule-search type is switched to file-level rules. The previous type is put back whether
 * validation returns or throws, and a thrown exception is logged and reported as false.
 */
package com.selbezo.GestionFicheros.Importacion;

import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.IGestorFicheros;
import com.selbezo.Motor.IMotor;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;
import com.selbezo.Utilidades.GestorLog;

import java.util.HashMap;

public class ReglasDeclaracion extends ComunChequear {

	public ReglasDeclaracion(IGestorFicheros oGF, IMotor oMotor) {
		super((GestorFicheros) oGF, oMotor);
	}


	protected void mostrarError(String strMetodo, String strMensaje){

		GestorLog.mostrarERROR("ReglasDeclaracion::" + strMetodo + " : " + strMensaje);
	}


	/**
	 * Ejecuta las reglas de fichero y restaura después el tipo de regla de búsqueda del motor.
	 */
	public boolean validar(HashMap lstRegACargar){

		// Starts at -1 so that if reading the current type throws, the catch still has a value to
		// restore.
		int iT=-1;
		try{
			iT = prvMotor.getTipoReglaBusqueda();
			prvMotor.setTipoReglaBusqueda(TipoValidacionReglas.DispararReglasFichero);
			boolean bRetorno = super.validar("Fichero",lstRegACargar);
			// Restored before returning so later users of the same engine keep the rule type they
			// had set.
			prvMotor.setTipoReglaBusqueda(iT);
			return bRetorno;
		}catch(Exception e){
			mostrarError("validar",e.toString());
			prvMotor.setTipoReglaBusqueda(iT);
			return false;
		}
	}
}
