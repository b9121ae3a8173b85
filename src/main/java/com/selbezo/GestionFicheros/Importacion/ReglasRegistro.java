/*
 * Runs the shared ComunChequear validation under the "Registro" label while the engine's
 * rule-search type is switched to record-level rules. The earlier type is restored on both the
 * normal and the exception path, and any exception is logged and turned into a false result.
 */
package com.selbezo.GestionFicheros.Importacion;

import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.IGestorFicheros;
import com.selbezo.Motor.IMotor;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;
import com.selbezo.Utilidades.GestorLog;

import java.util.HashMap;

public class ReglasRegistro extends ComunChequear {

	public ReglasRegistro(IGestorFicheros oGF, IMotor oMotor) {
		super((GestorFicheros) oGF, oMotor);
	}


	protected void mostrarError(String strMetodo, String strMensaje){

		GestorLog.mostrarERROR("ReglasRegistro::" + strMetodo + " : " + strMensaje);
	}


	/**
	 * solo se validarán los registros demarcados con la propiedad como "a validar"
	 */
	public boolean validar(HashMap lstRegACargar){

		// Left at -1 when getTipoReglaBusqueda itself throws, so the catch then restores -1.
		int iT= -1;
		try{

			iT = prvMotor.getTipoReglaBusqueda();
			prvMotor.setTipoReglaBusqueda(TipoValidacionReglas.DispararReglasRegistro);
			boolean bRetorno = super.validar("Registro",lstRegACargar);
			// Undoes the switch before returning, so the engine does not stay on
			// DispararReglasRegistro.
			prvMotor.setTipoReglaBusqueda(iT);
			return bRetorno;

		}catch(Exception e){
			mostrarError("validar",e.toString());
			prvMotor.setTipoReglaBusqueda(iT);
			return false;
		}
	}

}
