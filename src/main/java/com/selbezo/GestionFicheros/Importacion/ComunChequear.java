package com.selbezo.GestionFicheros.Importacion;

import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.GestorTraducciones.GestorTraducciones;
import com.selbezo.Motor.IMotor;
import com.selbezo.Utilidades.NodoArbol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for rule validation over the motor's table tree. Subclasses report errors and supply
 * validar(HashMap).
 */
public abstract class ComunChequear {

	protected IMotor prvMotor = null;
	protected NodoArbol ArbolDelMotor = null;
	private HashMap RegistrosAValidar = null;
	/**
	 * Only reset by validar; this class never sets it to true.
	 */
	protected boolean superoNumeroMaximoErrores = false;

	protected GestorFicheros gestorFichero = null;

	public ComunChequear(GestorFicheros prmGF, IMotor prmMotor) {

		try {
			gestorFichero = prmGF;
			prvMotor = prmMotor;
			// A null motor makes getArbolDatos throw, so both fields stay null and validar later
			// fails with "Motor no válido". gestorFichero is assigned before that.
			ArbolDelMotor = prvMotor.getArbolDatos();

		} catch (Exception e) {
			prvMotor = null;
			ArbolDelMotor = null;
		}
	}

	public ComunChequear(){
	}


	protected abstract void mostrarError(String strMetodo, String strMensaje);

	/**
	 * Recorre un "conjunto de tablas" del árbol del motor.
	 * El árbol del motor se recorre de "primer nodo" a "último nodo" y:
	 * 1º si el nodo es la tabla de la regla, manda ejecutar todas las reglas asociadas a él y sigue con el siguiente registro
	 * 2º en caso contrario, suponemos:
	 *    1) que las dependencias tabla-hijos son uno-a-mucho y consecuentemente
	 *    2) si no hay registros en la tabla actual las tablas hijas estarán vacías.
	 *    3) en caso contrario si hay uno o más registros en la tabla actual recorre todos los subnodos (tablas dependientes)
	 *          de cada registro.
	 * @param alListaRecursiva lista de tablas a recorrer desde el nivel actual.
	 * @param strTablaEnRegla tabla a la que pertenecen las reglas.
	 * @param alReglas reglas a ejecutar sobre cada registro de la tabla.
	 * @param strCadenaLog ruta del nivel que se está tratando.
	 */
	protected boolean ejecutarRecursivo(ArrayList<String> alListaRecursiva, String strTablaEnRegla,ArrayList<String> alReglas,String strCadenaLog){

		try{
			Object beanTabla = null;
			String sSiguienteNivel = "";

			// Antes de empezar, debemos tener informado el lugar que estamos tratando en este momento.
			if(strCadenaLog.length() == 0) sSiguienteNivel = alListaRecursiva.get(0).toString();
			else sSiguienteNivel =  strCadenaLog + "/" + alListaRecursiva.get(0).toString();

			// Declaracion de las variables a utilizar
			long lLabelTabla=0;
			String strTablaActual = "";
			Object beanTablaActual = null;
			long lLabelDsc=-1;
			int iPosicion = 0;

			// Nueva lista recursiva que necesitaremos crear para retornar, si fuera necesario,
			// a un siguiente nivel.
			ArrayList alNuevaLista = null;

			// Leo el nombre de la tabla en la lista de tablas a procesar.
			strTablaActual = alListaRecursiva.get(0).toString();

			// Obtengo el numero de registros de la tabla
			long lcontador = prvMotor.recordCount(strTablaActual);


			if(lcontador > 0){

				lLabelTabla  = prvMotor.moveFirst(strTablaActual);
				int iContadorRegistro = 0;

				while(true){
					// Comenzamos el procesamiento de los registros de la tabla.
					iContadorRegistro++;

					if(lcontador < 1) break;

					lcontador--;

					// Compruebo que la tabla donde se encuentra la regla es la misma que la actual;
					// si es distinto, tengo que bajar nivel.
					if(strTablaActual.compareToIgnoreCase(strTablaEnRegla) == 0 ){

						boolean bCheckReglaEnReg = false;

						if(RegistrosAValidar == null){
							// Si no he recibido la lista de registros a validar, darlos todos por buenos!
							bCheckReglaEnReg = true;
						}else{
							// En cualquier otro caso... buscar el registro en la lista
							ArrayList lsListaRegistros = (ArrayList) RegistrosAValidar.get(strTablaEnRegla.toUpperCase());
							if(lsListaRegistros != null){
								// Keys are upper-case table names and values are lists of Long
								// labels as returned by moveFirst/moveNext. A table missing from
								// the map has none of its records checked.
								bCheckReglaEnReg = lsListaRegistros.contains(new Long(lLabelTabla));
							}
						}

						// Ahora compruebo si tengo que ejecutar las reglas de registro.
						if(bCheckReglaEnReg){
							// Proponer la regla que estamos procesando al motor
							int iCorrecta = 0;
							for(iCorrecta=0;iCorrecta<alReglas.size();iCorrecta++){

								prvMotor.chequear(alReglas.get(iCorrecta).toString());

								// Errors are read after each rule and all copied into the file
								// manager. They do not stop the remaining rules or records.
								ArrayList lstErrores =  prvMotor.getListaErroresEnReglas();
								int iE = 0;
								if(lstErrores.size() > 0){
									// Para cada error encontrado, lo debemos tratar.
									for(iE=0;iE<lstErrores.size();iE++){
										// Informar al gestor de ficheros que ha habido algún error en algún campo.
										gestorFichero.addError("", (RegError) lstErrores.get(iE));
									}
								}
							}
						}
					}else{
						// Ahora debemos procesar los subnodos pero, antes, debemos conformar la nueva
						// alNuevaLista para bajar de nivel... podria ser, también, una lista vacía!
						alNuevaLista = new ArrayList();
						int k = 0;
						// Drops the current table so the child call starts one level down.
						for(k=1; k<alListaRecursiva.size(); k++){
							alNuevaLista.add(alListaRecursiva.get(k));
						}
						// Si hay algún elemento procesaremos... en caso contrario NO habrá elementos en
						// los subhijos.
						if(alNuevaLista.size() > 0){
							// The path grows one level per call. For "CAB", the second record
							// passes "CAB[2]", and the child level then reports "CAB[2]/LIN".
							ejecutarRecursivo(alNuevaLista,strTablaEnRegla,alReglas,sSiguienteNivel+"["+String.valueOf(iContadorRegistro) +"]");
						}
					}

					// moveNext is called only while records remain, so the cursor never moves past
					// the last one. lcontador, not the label, ends the loop.
					if(lcontador > 0 ) lLabelTabla = prvMotor.moveNext(strTablaActual);
				} // While Principal
			}
			return true;

		}catch(Exception e){
			mostrarError("ejecutarRecursivo",e.toString());
			return false;
		}
	}

	/**
	 * @param strTabla nombre de la tabla a procesar
	 * @param alReglas lista de todas las reglas de la tabla.
	 * Este procedimiento solo recorre el árbol del motor en busca del nodo
	 * cuyo nombre coincide con strTabla, compone la ruta desde el nodo raíz
	 * y lanza el recorrido recursivo desde el nivel superior.
	 */
	protected boolean ejecutarPartidasDeTabla(String strTabla,ArrayList<String> alReglas){

		try{

			if(ArbolDelMotor == null) return false;

			// Buscar la tabla en el arbol.
			NodoArbol nArbol;
			nArbol = ArbolDelMotor.buscaHijo(strTabla);
			ArrayList alRutaCompleta = new ArrayList();
			// La tabla queda al final de la ruta; los padres se insertan delante.
			alRutaCompleta.add(strTabla);

			// Walks up to the root, so the list starts with the topmost ancestor and ends with
			// strTabla, e.g. [ROOT, CAB, LIN]. If buscaHijo gives null, getParent throws and the
			// method returns false.
			while(true){
				nArbol = nArbol.getParent();
				if(nArbol == null){
					break;
				}else{
					// El nodo actual es un padre! Insertarlo en la lista en la posicion "0"
					// para sequir buscando más padres.
					alRutaCompleta.add(0,nArbol.getNombreNodo());
				}
			}

			// Una vez recibida la lista completa con "padres" desde el nivel superior
			// en adelante lanzar el recursivo.
			return ejecutarRecursivo(alRutaCompleta,strTabla,alReglas,"");

		}catch(Exception e){
			mostrarError("ejecutarPartidasDeTabla",e.toString());
			return false;
		}
	}

	/**
	 * Indica si se ha superado el número máximo de errores.
	 */
	public boolean getSuperoNumeroMaximoErrores(){
		return superoNumeroMaximoErrores;
	}

	/**
	 * Procedimiento "común" a las dos funciones (validación de registro y validación fichero).
	 */
	protected boolean comunValidacionReglas(String Tipo){

		try{

			GestorTraducciones gt = (GestorTraducciones) gestorFichero.getGestorTraducciones();
			if(gt == null){
				gt = new GestorTraducciones();
				// The translator is loaded once and cached in the file manager. If loading fails,
				// the getter stays null and validation stops.
				if(gt.cargarEstructura(gestorFichero.getFicheroGestorTraducciones())){
					gestorFichero.setGestorTraducciones(gt);
				}

				if(gestorFichero.getGestorTraducciones() == null){
					mostrarError("comunValidacionReglas","No existe gestorTraducciones disponible");
					return false;
				}
			}

			ArrayList alReglas = null;

			// comprobar si existe marcado un tipo de "reglas"
			if(Tipo.compareToIgnoreCase("Fichero") == 0){
				alReglas = gt.getReglasFichero();
			}else{
				alReglas = gt.getReglasRegistro();
			}

			if (alReglas == null) throw new Exception("Error al cargar las estructuras del fichero de traducciones");
			// An empty rule list counts as success and sends no progress events.
			if (alReglas.size() == 0) return true;

			// Colocar la barra de progreso: un paso por cada tabla
			gestorFichero.fireProgressEvent(0, alReglas.size()/2);

			// Empieza el barrido:
			for(int i=0; i<alReglas.size(); i+=2){
				// alReglas holds pairs: a table name at each even index and its rule list at the
				// next one. Six entries give three tables and three progress steps. An odd count
				// makes get(i+1) throw, which ends in false.
				if(!ejecutarPartidasDeTabla(alReglas.get(i).toString(),(ArrayList) alReglas.get(i+1))) return false;
				gestorFichero.fireProgressEvent();
			}

			// True only when no rule errors were gathered. validar clears the count first, so
			// earlier runs do not count.
			return gestorFichero.errCount() == 0;

		}catch(Exception e){
			mostrarError("comunValidacionReglas",e.toString());
			return false;
		}
	}

	public ArrayList getListaErrores(){

		try{
			return gestorFichero.getListaErrores();

		}catch(Exception e){
			mostrarError("getListaErrores",e.toString());
			return null;
		}


	}

	/**
	 * @param strTipoReglas tipo de reglas a ejecutar ("Fichero" o "Registro").
	 * @param lstRegACargar registros a validar por tabla; si es null se validan todos.
	 * @return false si ha habido algún error al realizar las validaciones.
	 */
	public boolean validar(String strTipoReglas,HashMap lstRegACargar){

		try{
			// Kept in the field for every ejecutarRecursivo call of this run. Null means every
			// record is checked.
			RegistrosAValidar = lstRegACargar;

			if(prvMotor == null) throw new Exception("Motor no válido");
			if(ArbolDelMotor == null)  throw new Exception("Arbol del Motor no válido");

			// Propiedad del motor para el control de número de errores
			superoNumeroMaximoErrores = false;

			// Libero los errores de la anterior validación
			gestorFichero.errClear();

			return comunValidacionReglas(strTipoReglas);

		}catch(Exception e){
			mostrarError("validar",e.toString());
			return false;
		}
	}

	abstract boolean validar(HashMap lstRegACargar);

}
