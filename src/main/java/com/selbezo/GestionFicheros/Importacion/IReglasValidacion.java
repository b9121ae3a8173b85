package com.selbezo.GestionFicheros.Importacion;

import java.util.ArrayList;
import java.util.HashMap;

public interface IReglasValidacion {

	public boolean borrarCamposDeTablaConPosibilidadDeAgregar();
	public boolean borrarCamposDeTablaConPosibilidadDeAgregar(String strTabla);
	public boolean establecerCamposDeTablaConPosibilidadDeAgregar(String strTabla,ArrayList lscampos);
	public HashMap getRegistrosAgregados();


	public void establecerDiscriminanteParaReglasDeTotales();
	public void desestablecerDiscriminanteParaReglasDeTotales();

	// 1º: Validación del registro
	// 2º: Validación del fichero
	public boolean reglasDeValidacion();
	// PARAMETRO : strTabla = Solo cargar las partidas de una tabla, si fuera necesario.
	public boolean reglasDeValidacion(String strTabla);


	public ArrayList getListaErrores();
	public ArrayList getListaWarning();

	public int getNumRegistros(String strTabla);

}
