/*
 * Applies a transformation, chosen by a formula of the form "PARAMETRO:FUNCION" or "FUNCION", to a
 * field value and returns it as text. The constructor builds three formatters once, and each call
 * reuses them. ejecutarTransformacion splits the formula, picks the function by case-insensitive
 * name and mostly returns "1:" plus the new value. MAYUSCULASACENTUADAS returns "0:" when nothing
 * changed, and some paths return the bare value with no prefix. Any exception, including an
 * unknown function, is logged through mostrarError and turned into null.
 */
package com.selbezo.GestionFicheros.Importacion;

import com.selbezo.Utilidades.GestorLog;
import com.selbezo.Utilidades.StringUtility;
import com.selbezo.Utilidades.Validaciones;
import com.selbezo.formateador.FormateadorCadena;
import com.selbezo.formateador.FormateadorNIF;
import com.selbezo.formateador.FormateadorRellenarCadenaConCaracterDefinido;

public class transformaciones {
	// Formato
	private FormateadorCadena   FormatCad = null;
	private FormateadorRellenarCadenaConCaracterDefinido Relleno = null;
	private FormateadorNIF FormatNif = null;
	
	public transformaciones(){
		FormatCad = new FormateadorCadena();
		// AJUSTARNOMBRE passes its own fill character and length on each call, so these
		// constructor arguments are only initial settings.
		Relleno = new FormateadorRellenarCadenaConCaracterDefinido(' ',0);
		FormatNif = new FormateadorNIF();
	}
	
	/**
	 * Aplica al valor la transformación indicada en la fórmula ("PARAMETRO:FUNCION" o "FUNCION").
	 * @param valor valor a transformar
	 * @param strFormula fórmula de la transformación
	 * @return el valor transformado, o null si ha habido algún error
	 */
	public String ejecutarTransformacion(String valor, String strFormula){

		try{

			String Resultado = "";
			String sTransformacion = "", sParametro = "";
			// Encontrar si en la formula hay un parametro "XXX:MMM"
			String[] arrFormula = StringUtility.split(strFormula,":");
			if(arrFormula.length > 1){
				sParametro = arrFormula[0];
				sTransformacion = arrFormula[1];
			}else{
				sTransformacion = strFormula;
			}

			// Ejecutar la transformacion solicitada
			if(sTransformacion.compareToIgnoreCase("CDATE") == 0){ //Reordena las fechas separadas por '-' segun el parametro

				if(valor.trim().length() > 0){
					// Example with DDMMYYYY: "05-03-2021 10:00" splits into ["05","03","2021
					// 10:00"]. The year is cut to "2021", which gives "20210305".
					String[] fechas = valor.split("-");
					if(sParametro.compareToIgnoreCase("DDMMYYYY") == 0){
						String year = fechas[2].substring(0, 4);
						String yearMonth = year + fechas[1];
						valor = yearMonth + fechas[0];
					}else if(sParametro.compareToIgnoreCase("YYYYMMDD") == 0){
						// Example with YYYYMMDD: "2021-03-05T10" gives "20210305", because only
						// the first two characters of the day piece are kept.
						String year = fechas[0];
						String yearMonth = year + fechas[1];
						valor = yearMonth + fechas[2].substring(0, 2);
					}
					// Any other parameter still marks the value as transformed but leaves it
					// unchanged.
					Resultado = "1:" + valor;
				}else{
					Resultado = valor;
				}

			}else if(sTransformacion.compareToIgnoreCase("CDATE/") == 0){ //Formatea las fechas DD/MM/YYYY a formato YYYYMMDD

				// Both sides are interned strings, so the reference test acts as a content test
				// and lets an all-zero date pass through unchanged.
				if(valor.trim().length() > 0 && valor.intern()!="00000000"){
					String[] fechas = valor.split("/");
					// "05/03/2021" becomes "20210305". Fewer than three slash-separated pieces
					// raises an exception, and the caller gets null.
					if(sParametro.compareToIgnoreCase("YYYYMMDD") == 0){
						String year = fechas[2].substring(0, 4);
						String yearMonth = year + fechas[1];
						valor = yearMonth + fechas[0];
					}
					Resultado = "1:" + valor;
				}else{
					Resultado = valor;
				}
			}else{
				// Lets the constant come after the function. "SIVACIO:N/A" is split as parameter
				// "SIVACIO" and function "N/A", so the two are swapped here before the checks
				// below.
				if(sParametro.compareToIgnoreCase("SIVACIO") == 0 || sParametro.compareToIgnoreCase("SICERO") == 0){
					sParametro = arrFormula[1];
					sTransformacion = arrFormula[0];
				}
				if(sTransformacion.compareToIgnoreCase("SIVACIO") == 0){

					// A filled value comes back without a prefix, while an empty or null one is
					// replaced by "1:" and the constant.
					if(valor == null || valor.trim().length() == 0){
						// Si el valor esta vacío, devolver el constante asignado.
						Resultado = "1:" + sParametro;
					}else{
						// Si el valor está lleno, devolver el mismo valor.
						Resultado = valor;
					}

				}else if(sTransformacion.compareToIgnoreCase("SICERO") == 0){

					// Only the exact text "0" after trimming matches; "00" or "0.0" are returned
					// as they are.
					if(valor != null && valor.trim().compareToIgnoreCase("0") == 0){
						// Si el valor es cero, devolver el constante asignado.
						Resultado = "1:" + sParametro;
					}else{
						// En otro caso, devolver el mismo valor.
						Resultado = valor;
					}

				}else if( (sTransformacion.compareToIgnoreCase("RELLENAIZQUIERDA") == 0) ||
						(sTransformacion.compareToIgnoreCase("RELLENADERECHA") == 0)){

					// Sintaxis del parametro:   XXXX,YYYY
					// XXXX = Dato que hay que utilizar para rellenar
					// YYYY = la longitud total que el dato debe tener.
					String[] arrRellenar = sParametro.split(",");
					// Example: "0,5" with RELLENAIZQUIERDA turns "42" into "00042". A non-numeric
					// length makes the Integer constructor throw, so the caller gets null.
					if(arrRellenar.length != 2 || arrRellenar[0].length() == 0){
						throw new Exception("Los parámetros de la transformación "+sTransformacion+" no tiene el formato esperado");
					}
					int iSobreLongitud = new Integer(arrRellenar[1]); // <-- número total que debe tener el campo.
					// A value already at or above the length comes back bare, with no "1:" prefix.
					if(valor.length() >= iSobreLongitud) return valor; // << No se procesa nada.

					// The loop stops as soon as the length is at least the target, so a fill
					// string longer than one character can end past it.
					while(true){
						if(valor.length() >= iSobreLongitud){
							break;
						}
						if(sTransformacion.compareToIgnoreCase("RELLENAIZQUIERDA") == 0){
							valor = arrRellenar[0] + valor;
						}else{
							valor = valor + arrRellenar[0];
						}
					}
					Resultado = "1:" + valor;

				}else if(sTransformacion.compareToIgnoreCase("MAYUSCULAS") == 0){

					// A non-empty parameter is used as the prefix in place of "1:".
					if(sParametro.length() == 0)sParametro = "1:";
					Resultado = sParametro + valor.toUpperCase();

				}else if(sTransformacion.compareToIgnoreCase("LONGITUDREGISTRO") == 0){

					if(sParametro.length() == 0)sParametro = "1:";
					Resultado = sParametro + valor;

				}else if(sTransformacion.compareToIgnoreCase("AJUSTARNOMBRE") == 0){
					// The original length is saved so the formatted name is padded with spaces
					// back to it.
					int longitud = valor.length();
					String remplazado = FormatCad.formatearHaciaMotor(valor).toString();
					if(  null==remplazado)
						return null;
					remplazado = Relleno.formatearHaciaMotor(remplazado,' ',longitud).toString();
					if(  null==remplazado)
						return null;
					if(sParametro.length() == 0)sParametro = "1:";
					Resultado = sParametro + remplazado;

				}else if(sTransformacion.compareToIgnoreCase("AJUSTARNIF") == 0){
					// Spaces in the formatted NIF become zeros.
					String remplazado = FormatNif.formatearHaciaMotor(valor).toString();
					if(  null!=remplazado)
						remplazado = remplazado.replaceAll(" ", "0");
					else
						return null;
					if(sParametro.length() == 0)sParametro = "1:";
					Resultado = sParametro + remplazado;
				}else if(sTransformacion.compareToIgnoreCase("MAYUSCULASACENTUADAS") == 0){

					String aux = valor;
					char[] chars = valor.toCharArray();
					// Accented and diaeresis vowels of either case become plain capitals; every
					// other character, including plain lowercase letters, is left as it is.
					for (int j =0; j < valor.length(); j++) {
						switch (chars[j]) {
						case 'á' :
							chars[j] = 'A';
							break;
						case 'é' :
							chars[j] = 'E';
							break;
						case 'í' :
							chars[j] = 'I';
							break;
						case 'ó' :
							chars[j] = 'O';
							break;
						case 'ú' :
							chars[j] = 'U';
							break;
						case 'ü' :
							chars[j] = 'U';
							break;
						case 'Á' :
							chars[j] = 'A';
							break;
						case 'É' :
							chars[j] = 'E';
							break;
						case 'Í' :
							chars[j] = 'I';
							break;
						case 'Ó' :
							chars[j] = 'O';
							break;
						case 'Ú' :
							chars[j] = 'U';
							break;
						case 'Ü' :
							chars[j] = 'U';
							break;
						}
					}
					String retorno = String.valueOf(chars);

					if (aux.equals(retorno))
						Resultado = "0:" + retorno;
					else
						Resultado = "1:" + retorno;

				}else if(sTransformacion.compareToIgnoreCase("CARACTERESNOALFANUM") == 0){

					int longitud = valor.length();
					for (int i = 0; i < longitud ; i++){
						char c = valor.charAt(i);
						// replace swaps every occurrence of c at once. The length does not change,
						// so the index stays valid.
						if (!Validaciones.esAlfanumericaAEAT(c))
							valor = valor.replace(c,' ');
					}
					Resultado = "1:" + valor;

				}else if(sTransformacion.compareToIgnoreCase("CARACTERESNOALFABETICOS") == 0){

					int longitud = valor.length();
					for (int i = 0; i < longitud ; i++){
						char c = valor.charAt(i);
						if (!Validaciones.esAlfabeticoAEAT(c))
							valor = valor.replace(c,' ');
					}
					Resultado = "1:" + valor;

				}else if(sTransformacion.compareToIgnoreCase("CTE") == 0){

					// The input value is ignored, and the parameter is returned as a constant.
					Resultado = "1:" + sParametro;

				}else{
					throw new Exception("Función "+sTransformacion+" no esperada");
				}
			}

			// Ya tenemos el resultado... vamos a devolverlo.
			return Resultado;

		}catch(Exception e){
			mostrarError("ejecutarTransformacion",e.toString());
			return null;
		}

	}
	
	/**
	 * Adds the class and method name to the message before logging it as an error.
	 */
	protected void mostrarError(String strMetodo, String strMensaje){

		GestorLog.mostrarERROR("transformaciones::" + strMetodo + " : " + strMensaje);
	}
}
