package com.selbezo.GestionFicheros.Importacion;

import com.selbezo.Configuracion.IGestorConfiguracion;
import com.selbezo.Configuracion.RegEntrada;
import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.GestorTraducciones.GestorTraducciones;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.Motor.IMotorGestionFicheros;
import com.selbezo.OrigenDatos.IOrigenDatos;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;
import com.selbezo.Puente.IPuenteOperacionesConDatos;
import com.selbezo.Utilidades.FuncionesUtiles;
import com.selbezo.Utilidades.GeneradorDinamicoClases;
import com.selbezo.Utilidades.NodoArbol;
import com.selbezo.Utilidades.StringUtility;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ComunReglasValidacion {

	protected String ColetillaWarning = "";
	protected String Transf = "";
	protected IMotorGestionFicheros prvMotor = null;
	protected HashMap conjuntoDeRegistrosAgregados = null;
	protected ArrayList reglasRegistro = null;
	protected ArrayList cacheReglasRegistro = null;
	protected String cacheNombreUltimaReglaRegistro = "";
	protected NodoArbol ArbolDelMotor = null;
	protected boolean saltarReglasdeTotales = false;
	protected HashMap listaCamposTablaRegistrosAgregar = null;
	protected HashMap listaTablasConReglasRegistroAlInsert=null;
	/**
	 * Pending record-rule stack kept as triples: table name, flag ("1" means its record rules
	 * still have to fire, "0" means they must not) and file line. The last three entries are
	 * always the top, and every method here reads them at size()-3, size()-2 and size()-1.
	 */
	protected ArrayList ListaTablasParaRegRegistro=null;
	protected GestorFicheros gestorFichero = null;
	protected boolean superoNumeroMaximoErrores = false;
	private int tiposReglaDispararAnterior = 0;
	protected boolean Correcto = true;
	protected GestorTraducciones Gestor = null;
	protected int estadoAnteriorMotor = 0;
	protected String discriminanteAnterior = "";
	protected ArrayList tablasFlush = null;
	protected ArrayList Errores = null;
	protected HashMap inicializaciones = null;
	protected NodoArbol NodoTemporal=null;
	protected GestorPrincipal gp=null;
	protected IOrigenDatos origenDatos=null;
    protected IGestorConfiguracion gestorConfiguracion=null;
	
	
	/**
	 * If any step fails, the rest stay unset, including the two maps that the establecer and
	 * borrar methods use.
	 */
	public ComunReglasValidacion(GestorFicheros gestorFichero){
		try{
			gp=gestorFichero.getGestorPrincipal();
			 this.origenDatos=(IOrigenDatos)gp.getClass("ClaseOrigenDatos");
			 this.gestorConfiguracion=(IGestorConfiguracion)gp.getClass("ClaseGestorConfiguracion");
			this.gestorFichero=gestorFichero;
			Gestor=(GestorTraducciones)this.gestorFichero.getGestorTraducciones();
			listaCamposTablaRegistrosAgregar=new HashMap();
			listaTablasConReglasRegistroAlInsert=new HashMap();
		}
		catch (Exception e){
			mostrarError("Constructor",e.toString());
		}

	}

	// ====================================================================================
	// Me obligo a implementar un método que me devuelva el número de línea del fichero
	// Tendré que implementarlo en las clases derivadas de esta
	// ====================================================================================
	protected abstract String getLineaFichero();

	/**
	 * Borra las tablas configuradas antes con establecerlistaTablasConReglasRegistroAlInsert
	 */
	public boolean borrarlistaTablasConReglasRegistroAlInsert(){
		listaTablasConReglasRegistroAlInsert.clear();
		return true;
	}
	/**
	 * Borra la tabla cuyo nombre se proporciona de las tablas cuyos registros disparan las reglas de registro al insertarse.
	 * @param NombreTabla El nombre de la tabla de la que se quiere borrar el nombre
	 */
	public boolean borrarlistaTablasConReglasRegistroAlInsert(String NombreTabla){
		// Names are stored upper-cased, so removal ignores case. The result says whether anything
		// was removed, and a null name throws.
		return listaTablasConReglasRegistroAlInsert.remove(NombreTabla.toUpperCase())!=null;
	}

	/**
	  * Sirve para proporcionar una lista de nombres de tablas cuyos registros cuando sean insertados se comprobaran
	  * las reglas de registro asociadas a ellas.
	  * @param NombreTabla El nombre de la tabla que se quiere configurar para que sus registros dispare las reglas de registro asociadas.
	  **/
	public boolean establecerlistaTablasConReglasRegistroAlInsert(String NombreTabla){
		try{
			listaTablasConReglasRegistroAlInsert.put(NombreTabla.toUpperCase(),"");
		}
		catch (Exception e){
			mostrarError("establecerlistaTablasConReglasRegistroAlInsert",e.toString());
			return false;
		}
		return true;
	}

	/**
	  * Borra todas las entradas de tablas/campos configuradas antes con establecerCamposDeTablaConPosibilidadDeAgregar
	  */
	public boolean borrarCamposDeTablaConPosibilidadDeAgregar(){
		listaCamposTablaRegistrosAgregar.clear();
		return true;
	}
	/**
	 * Borra la tabla cuyo nombre se proporciona de las tablas que se pueden agregar
	 * @param NombreTabla El nombre de la tabla de la que se quiere borrar el nombre
	 */
	public boolean borrarCamposDeTablaConPosibilidadDeAgregar(String NombreTabla){
		return listaCamposTablaRegistrosAgregar.remove(NombreTabla.toUpperCase())!=null;
	}

	/**
	 * Sirve para proporcionar una lista de nombres de campos para unas tablas concretas con los que se identifica
	 * un registro ya existente. Si se encuentra en la tabla un registro cuyos valores coinciden en TODOS esos campos
	 * con los leídos, no se añade un registro nuevo sino que el motor se sitúa sobre el existente.
	 * @param NombreTabla El nombre de la tabla de la cual se quiere establecer la configuración.
	 * @param Campos ArrayList con los nombres de los campos que se quieren configurar para la tabla.
	 **/
	public boolean establecerCamposDeTablaConPosibilidadDeAgregar(String NombreTabla,ArrayList Campos){
		try{
			ArrayList valores=new ArrayList();
			// Field names are upper-cased, and any earlier list for the table is replaced, not
			// merged. A null list ends in the catch and returns false.
			for (int i=0;i<Campos.size();i++)valores.add(Campos.get(i).toString().toUpperCase());
			listaCamposTablaRegistrosAgregar.put(NombreTabla.toUpperCase(),valores);
		}
		catch (Exception e){
			mostrarError("establecerCamposDeTablaConPosibilidadDeAgregar",e.toString());
			return false;
		}
		return true;
	}

	// ===========================================================================
	// Me obligo a implementar un método para tratar la salida de errores diferente
	// ===========================================================================
	protected abstract void mostrarError(String procedencia,String message);

	/**
	 * Maps each upper-cased table name to the Long ids added in the last run; null before the
	 * first run.
	 */
	public HashMap getRegistrosAgregados(){ return conjuntoDeRegistrosAgregados;}

	// ===================================================================================
	// Este método me sirve para establecer un valor discriminante (campo TIPOREGISTRO en el
	// gestorConfiguracion)
	// para que durante la ejecución de este método SOLO se configure para esa correspondencia
	// por tanto las reglas de validación solo se ejecutaran en las entradas del motor
	// correspondientes a ese registro tipo vigente durante la ejecución de este método
	// Ejemplo : supongo que tengo una regla A que se ejecuta en los registros de la entrada
	// de totales y una regla B se ejecuta en los registros de las entradas del resto del motor.
	// Si antes de ejecutar el método de análisis se ejecuta este método pues solo se ejecutaran
	// las reglas de validación que correspondan a los campos tipo "T" que son la entrada de totales
	// ===================================================================================
	public void establecerDiscriminanteParaReglasDeTotales(){saltarReglasdeTotales=true;}
	public void desestablecerDiscriminanteParaReglasDeTotales(){saltarReglasdeTotales=false;}
	/**
	 * Dispara las reglas de registro configuradas para el registro indicado, primero
	 * las de warning y después las de error.
	 * @param NombreRegistro el nombre del registro cuyas reglas se quisiesen disparar
	 * @param ListaErrores una ArrayList en la que se irán poniendo los errores.
	 * @param DiferirEscritura si es false el motor deja de usar la caché sin escribir durante el chequeo
	 **/
	private boolean hacerSaltaReglasDeRegistroDifferedWrite(String NombreRegistro,ArrayList ListaErrores,boolean DiferirEscritura)
	{
		// ====================================================================================
		// Tengo que comenzar salvando el estado en el que estaban las reglas antes de chamuscar
		// ====================================================================================
		int EstadoAnterior=prvMotor.getTipoReglaBusqueda();
		try{
			int i=0;
			int j=0;
			// With no record rules configured the call succeeds without touching the motor.
			if (reglasRegistro==null)return true;
			// =====================================================================
			// Y ahora voy a añadir las reglas del registro complejo
			// =====================================================================
		    if (this.cacheNombreUltimaReglaRegistro.compareToIgnoreCase(NombreRegistro)!=0){
		    	// ==================================================================================
		    	// Ya estoy hablando de reglas diferentes a las que se me habían pedido anteriormente,
		    	// por tanto, tengo que primero obtenerlas, son reglas diferentes a las vigentes
		    	// ==================================================================================
		    	this.cacheNombreUltimaReglaRegistro=NombreRegistro;

		    	// ==================================================================================
		    	// En realidad ahora lo primero que tengo que hacer es localizar las reglas que se deben
		    	// ejecutar si el registro 'NombreRegistro' sufre cambios. (esto es el equivalente a la
		    	// lista de reglas solo que configurada por registro del cdg)
		    	// ==================================================================================
		    	cacheReglasRegistro=new ArrayList();
		    	// reglasRegistro holds pairs: a record name followed by the list of rule names for
		    	// it. An unmatched name leaves an empty list, so no rules run.
		    	for (i=0;i<reglasRegistro.size();i=i+2)
		    	{
		    		if (reglasRegistro.get(i).toString().compareToIgnoreCase(NombreRegistro)==0){
		    			cacheReglasRegistro=(ArrayList)reglasRegistro.get(i+1);
		    			break;
		    		}
		    	}
		    }
			// Switching the no-write cache off is not undone here. The two-argument overload saves
			// and restores that mode around this call.
			if (DiferirEscritura==false){
				prvMotor.setUsarCacheSinEscribirOD(0);
			}
			// The rule list is reused while the same record name (ignoring case) is asked for
			// again; only a change of name triggers a new search.
			for (i=0;i<cacheReglasRegistro.size();i++)
			{
				for (j=0;j<2;j++)
				{
					// =======================================================================================================
					// Por cada regla de registro configurada para este registro tengo que activar el proceso de chequeo
					// Tengo que realizarlo dos veces, en la primera ronda solo veré los warnings y en la segunda los errores
					// =======================================================================================================
					if (j==0) prvMotor.setTipoReglaBusqueda(TipoValidacionReglas.DispararReglasWarning);
					else      prvMotor.setTipoReglaBusqueda(TipoValidacionReglas.DispararReglasRegistro );
					// ====================================================
					// Llamar al motor para que me chequee esa regla
					// ====================================================
					prvMotor.chequear(cacheReglasRegistro.get(i).toString(),false);
					// The first round (j==0) passes SoloAviso true, so its messages are stored as
					// warnings. The second round's messages count as errors and can end the run.
					if (CapturaErroresMotor(prvMotor.getListaErroresEnReglas(),"Regla de Registro",(j==0),true)==false) return false;
				}
			}
		}
		catch (Exception e){
		  mostrarError("hacerSaltaReglasDeRegistroDifferedWrite",e.toString());
		  return false;
		}
		finally{
			// =============================================================================
			// Y ahora tengo que restaurar la situación y salir
			// =============================================================================
			prvMotor.setTipoReglaBusqueda(EstadoAnterior);
		}
		return true;
	}

	/**
	 * Dispara las reglas de registro configuradas para el registro indicado.
	 * @param NombreRegistro el nombre del registro cuyas reglas se quisiesen disparar
	 * @param ListaErrores una ArrayList en la que se irán poniendo los errores.
	 * @param DiferirEscritura Esto no debe ser utilizado desde fuera.
	 * Si es true se mantiene el modo de caché vigente del motor.
	 * Si es false se desactiva la caché sin escribir durante el chequeo y luego se restaura.
	**/
	protected boolean hacerSaltaReglasDeRegistro(String NombreRegistro,ArrayList ListaErrores,boolean DiferirEscritura)
	{
		try{
			// The false path goes through the overload that restores the cache mode, so both paths
			// leave the motor's cache mode as they found it.
			if (DiferirEscritura) return hacerSaltaReglasDeRegistroDifferedWrite(NombreRegistro,ListaErrores,true);
			else                  return hacerSaltaReglasDeRegistro             (NombreRegistro,ListaErrores);
		}
		catch (Exception e){
			mostrarError("hacerSaltaReglasDeRegistro",e.toString());
		}
		return false;
	}
	/**
	 * Dispara las reglas de registro configuradas para el registro indicado
	 * restaurando después el modo de caché del motor.
	 * @param NombreRegistro el nombre del registro cuyas reglas se quisiesen disparar
	 * @param ListaErrores una ArrayList en la que se irán poniendo los errores.
	**/
	protected boolean hacerSaltaReglasDeRegistro(String NombreRegistro,ArrayList ListaErrores)
	{
		int estadoCache=prvMotor.getUsarCacheSinEscribirOD();
		try	{
			return hacerSaltaReglasDeRegistroDifferedWrite(NombreRegistro,ListaErrores,false);
		}
		catch (Exception e){
				mostrarError("hacerSaltaReglasDeRegistro",e.toString());
		}
		finally{
			// =============================================================================
			// Y ahora tengo que restaurar la situación y salir
			// =============================================================================
			prvMotor.setUsarCacheSinEscribirOD(estadoCache);
		}
		return false;
	}
	/**
	 * Este Método es un método interno que se llama cuando se sabe
	 * que las reglas anteriores ya se han resuelto y no podrán sufrir más reörganizaciones
	 */
	protected boolean borraUltimaReglaDeRegistroPendiente(){
		try{
			// Removes exactly the top triple. With fewer than three entries, remove(-1) throws and
			// the method returns false.
			ListaTablasParaRegRegistro.remove(ListaTablasParaRegRegistro.size()-1);
			ListaTablasParaRegRegistro.remove(ListaTablasParaRegRegistro.size()-1);
			ListaTablasParaRegRegistro.remove(ListaTablasParaRegRegistro.size()-1);
		}
		catch (Exception e){
			mostrarError("borraUltimaReglaDeRegistroPendiente",e.toString());
			return false;
		}
		return true;
	}
	/**
	 * Este método es llamado cuando ya se sabe que todas las tablas a saltarían sus reglas de registro han sido añadidas/importadas al motor y
	 * se puede saltar las reglas de registro siguiendo el orden de preferencia
	 * Este método se ejecuta una de las veces
	 * 1- cuando se detecta que es un registro de otro tipo y por tanto se pueden saltar las regals sin riesgo
	 * 2- Se esta en una de las multiples tablas que deben disparar a la vez las reglas de registro y se va a cargar las tablas por vez primera para que vean los datos que se acaban de modificar
	 *    es de esperar que aparezcan cambios en algunas partidas por lo que se deben chequear activamente los registros
	 * 3- Al final del proceso de importación, antes de insertar los últimos registros se deben saltar las últimas reglas de registro como
	 *    si fuera a tratarse de un cambio de registro de tipo.
	 **/
	protected boolean vaciarPilaReglasRegistro(ArrayList ListaErrores,String NombreTabla) {
		try{
			boolean encontrado=false;
			if (ListaTablasParaRegRegistro!=null){
				while (ListaTablasParaRegRegistro.size()>0){
					// ========================================================================
					// Mientras me queden elementos sigo
					// ========================================================================
					// ==============================================================================
					// Siempre tengo protección para no me dispare una regla que no toca, lo que pasa es que
					// sino estoy seguro no es aquí donde se debe hacer saltar estas reglas
					// Aquí lo que estoy realizando el el barrido de las reglas que queden sueltas
					// ==============================================================================
					if ((NombreTabla.length()>0)&&(NombreTabla.compareToIgnoreCase(ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-3).toString())==0))encontrado=true;
					// Only the top triple is examined on each pass. Its record rules fire only
					// when its flag is "1". CapturaErroresMotor flips that flag to "0" when a
					// field of that record raised a real error.
					if (ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-2).toString().compareToIgnoreCase("1")==0){
						if (hacerSaltaReglasDeRegistro(ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-3).toString(),ListaErrores)==false)return false;
					}
					// ===================================================================================
					// Si he llegado a la tabla buscada paro; si no, borro la entrada ya tratada
					// ===================================================================================
					if (encontrado)return true;
					// A matching table makes the loop return before this pop, so the caller can
					// reuse that triple. With an empty NombreTabla nothing matches and the whole
					// stack is drained.
					borraUltimaReglaDeRegistroPendiente();
				}
			}
		}
	    catch (Exception e){
	    	mostrarError("vaciarPilaReglasRegistro",e.toString());
	    	return false;
	    }
	    return true;
	}
	protected boolean vaciarPilaReglasRegistro(ArrayList ListaErrores){
		try{
			// An empty name never matches a triple, so this form fires every pending rule and
			// leaves the stack empty.
			return vaciarPilaReglasRegistro(ListaErrores,"");			
		}
	    catch (Exception e){
	    	mostrarError("vaciarPilaReglasRegistro",e.toString());
	    	return false;
	    }
	}
	/**
	 * Este método se llama tras haber leído una línea de datos y ha sido correctamente parseada a un regitro de referencia
	 * Este método lo que hace es tomar nota de los datos para ver si a medida que se van cargando nuevos registros se va pasando por allí y tien regla asociada
	 * En ese caso se realizara el barrido de la ésta para tener la nota de la situación actual, para ello siempre dejo la nota del nombre del registro, la línea
	 * la línea la necesito para que si la regla lanza error se asocie ese error correctamente a la línea
	 **/
	protected boolean estimarSiSeHacenSaltarReglasDeRegistro(String NombreTabla,ArrayList ListaErrores,String linea){
		try{
			// The stack is created in reglasDeValidacion. Outside a run it is null, and this call
			// ends in the catch and returns false.
			if (ListaTablasParaRegRegistro.size()==0){
				ListaTablasParaRegRegistro.add(NombreTabla);     // <= Tomo nota para ver por donde voy
				ListaTablasParaRegRegistro.add("1");                 // <= Si hay alguna regla a chequear debo disparar el check ("0" significará que no hay reglas, "1" significará que hay que chequear)
				ListaTablasParaRegRegistro.add(String.valueOf(linea)); // <= Tomo nota de la línea
			}
			else if (ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-3).toString().compareToIgnoreCase(NombreTabla)==0){
				// ===================================================================
				// Tengo varios registros del mismo tipo, uno detrás del otro
				
				// ==========================================================================
				// Primero compruebo si tengo que hacer el salto de las reglas del registro anterior
				// ==========================================================================
				if (ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-2).toString().compareToIgnoreCase("1")==0){
					// ===========================================================================================================
					// Tengo que hacer el salto de las reglas
					// ===========================================================================================================
					if (hacerSaltaReglasDeRegistro(NombreTabla,ListaErrores)==false)return false;
				}
				// =================================================================================
				// La responsabilidad de realizar al menos uno de los chequeos le corresponde al
				// bucle de mas arriba
				// =================================================================================
				ListaTablasParaRegRegistro.set(ListaTablasParaRegRegistro.size()-2,"1");// <= La marcaré para que se ejecute
				// Same table again: the previous record's rules have just fired if they were
				// pending, and the same triple is reused with the flag re-armed and the newer
				// line.
				ListaTablasParaRegRegistro.set(ListaTablasParaRegRegistro.size()-1,String.valueOf(linea));// <= Tomo nota de la línea
			}
			else{
				// ===========================================================================
				// Voy a ver si entre los antecesores esta el registro anterior (es el padre)
				// ===========================================================================
				NodoTemporal=ArbolDelMotor.buscaHijo(ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-3).toString());
				// The top table's parent in the motor tree decides the case. If the parent is not
				// the new table, the new record is a child or an unrelated table and gets its own
				// triple. If the parent is the new table, the stack is unwound down to the new
				// table's triple.
				if (NodoTemporal.getParent().getNombreNodo().compareToIgnoreCase(NombreTabla)!=0){
					// ===============================================================================================
					// significa que no he sido absorbido por mi padre
					// por tanto deposito aquí mi nombre y mi flag asumiendo que hay que chequearlo
					// ===============================================================================================
					ListaTablasParaRegRegistro.add(NombreTabla);               // <= Tomo nota para ver por donde voy
					ListaTablasParaRegRegistro.add("1");                           // <= Si hay alguna regla a chequear debo disparar el check ("0" significará que no hay reglas, "1" significará que hay que chequear)
					ListaTablasParaRegRegistro.add(String.valueOf(linea));         // <= Tomo nota de la línea
				}
				else{
					// =============================================================================
					// puede haber varios registros de la misma tabla pegados pero
					// si al principio de esta lista estan las reglas de registro pendientes acumuladas
					// se pueden borrar de la lista poniendo el valor de check a uno para si me sigo
					// incorporado hijos y nietos se sepa que no se han realizado el salto de las
					// reglas de registro con anterioridad
					// =============================================================================
					if (vaciarPilaReglasRegistro(ListaErrores,NombreTabla)){
						// This assumes the new table's triple was somewhere below. If the drain
						// emptied the stack instead, set() at size()-2 throws, the catch reports
						// it and the method returns false.
						ListaTablasParaRegRegistro.set(ListaTablasParaRegRegistro.size()-2,"1");// <= La marcaré para que se ejecute
						ListaTablasParaRegRegistro.set(ListaTablasParaRegRegistro.size()-1,String.valueOf(linea));// <= Tomo nota de la línea
					} 
					else return false;
				}
			}
		}
		catch (Exception e){
			mostrarError("estimarSiSeHacenSaltarReglasDeRegistro",e.toString());
			return false;
		}
		return true;
	}	
	
	
	
	/**
	 * Recorre el fichero lanzando las reglas de validación, operación y registro.
	 *@return	TRUE si todos los registros cumplen las validaciones correspondientes.
	 * FALSE si dispone de algunos errores en los datos
	**/
	public boolean reglasDeValidacion()
	{
		// ==============================================================================================
		// Guardo el estado del motor para restaurarlo al salir
		// ==============================================================================================
		estadoAnteriorMotor = prvMotor.getUsarCacheSinEscribirOD();
		// The cache mode, the rule type and the discriminant are all saved first. Both the success
		// path and the finally block put them back, so callers see the motor as it was.
		tiposReglaDispararAnterior = prvMotor.getTipoReglaBusqueda();
		discriminanteAnterior = prvMotor.getDiscriminante();

		try {
			gestorFichero.fueCancelado = false;
			superoNumeroMaximoErrores = false;
			Correcto = true;
			// ==========================================================================
			// Ahora vacío la lista de errores del gestor de ficheros
			// ==========================================================================
			gestorFichero.errClear();
			// ===================================================================
			// voy a verificar que dispongo del gestor de traducciones,
			// porque si es nulo mala cosa
			// =================================================================== 
			if (Gestor == null)
				   throw new Exception("No dispongo de gestor de traducciones, llame primero a establecerGestor");
			Errores = null;
			// A fresh stack and a fresh aggregated-record map are created on every run. Values
			// left from a previous run are never reused.
			ListaTablasParaRegRegistro=new ArrayList();
			inicializaciones=Gestor.getCamposInicializacionTablas();
			if (inicializaciones==null)inicializaciones=new HashMap();
			// ===================================================================
			// tablasFlush será una lista a la que de vez en cuando le pongo
			// una o dos registros, con una especie de autocarga voy cargando y
			// descargando de cuando en cuando
			// Y lo voy a pasar al motor para que lo emplee como "except" en el
			// flush
			// ===================================================================
			tablasFlush = new ArrayList();
			reglasRegistro = Gestor.getReglasRegistro();
            conjuntoDeRegistrosAgregados=new HashMap();
            // ===============================================
            // Voy a poner el motor del modo activo
			// El motor debe trabajar en el modo activo
			// ===============================================
            prvMotor.setUsarCacheSinEscribirOD(1);
            prvMotor.setTipoReglaBusqueda(TipoValidacionReglas.DispararLasReglasValidacionYOperacion);
            // The discriminant is changed only when totals mode was requested; otherwise the motor
            // keeps the value it already had.
            if (saltarReglasdeTotales)prvMotor.setDiscriminante("T");
            // =========================================================================
            // En este método se recorre el fichero completo de registros de entrada y
            // realiza toda la importación y chequeos progresivos
            // =========================================================================
            recorridoFicheroReglasValidacion();
            // ===================================================================
            // Rectifico de motor y vacío la caché por completo
            // ===================================================================
            tablasFlush.clear();
            // An empty except list is handed to the motor before the pending record rules are
            // drained, so no table is held back in the cache at that point.
            prvMotor.setflushCacheExcept(tablasFlush);
            // ============================================================================
			// Ahora disparo las reglas de registro que hayan quedado pendientes
			// en ListaTablasParaRegRegistro
            // ============================================================================
            if (vaciarPilaReglasRegistro(Errores)==false){
            	// A failed drain means the error limit was reached or an exception was reported,
            	// so everything imported in this run is rolled back.
            	origenDatos.rollBack(true);
            	return false;
            }
            prvMotor.setUsarCacheSinEscribirOD(estadoAnteriorMotor);
            prvMotor.commitDataBase();
            // The commit happens even when field errors were recorded. Correcto carries that
            // outcome to the caller, and only the error limit or a failure triggers a rollback.
            return Correcto;
		}
		catch (Exception e){
			prvMotor.setDiscriminante(discriminanteAnterior);
			origenDatos.rollBack(true);
			gestorFichero.clearRegistrosImportados();
			gestorFichero.clearTotales();
			// "CORTAR EJECUCION SIN MAS" is the silent abort signal: the error was already
			// recorded where it was raised, so only other exceptions are reported here.
			// String.valueOf handles a null message.
			if (String.valueOf(e.getMessage()).compareToIgnoreCase("CORTAR EJECUCION SIN MAS")!=0)mostrarError("reglasDeValidacion",e.toString());
			return false;
		}
		finally{
			// ===================================================================
			// Rectifico de motor y vacío la caché por completo
			// ===================================================================
		    prvMotor.setflushCacheExcept(null);
			prvMotor.setUsarCacheSinEscribirOD(estadoAnteriorMotor);
			// ===================================================================
			//	Al salir dejo como estaba el valor discriminante
			// ===================================================================
			prvMotor.setDiscriminante(discriminanteAnterior);
			prvMotor.setTipoReglaBusqueda(tiposReglaDispararAnterior);
  		   if (ListaTablasParaRegRegistro!=null)ListaTablasParaRegRegistro.clear();
  		   // The data source cache is switched off and straight back on, only when it was enabled.
  		   // It ends enabled as before, but has gone through the disabled setting once.
  		   boolean getcacheOrigenDatosHabilitada = origenDatos.getcacheOrigenDatosHabilitada();
  		   if (getcacheOrigenDatosHabilitada){
  			 origenDatos.setcacheOrigenDatosHabilitada(false);
  			 origenDatos.setcacheOrigenDatosHabilitada(getcacheOrigenDatosHabilitada);
  		   }
		}
	}

	/**
	 * Establece el valor de una partida a través del motor. Si el nombre de la partida
	 * termina en ")" se descarta la parte entre paréntesis.
	 */
	protected boolean partidaModificada(String Partida,String Valor)
	{
		if (Partida.endsWith(")")){
			// Example: "IMPORTE(2)" becomes "IMPORTE". A name ending in ")" without "(" makes
			// substring throw, and that exception is not caught here.
			Partida = Partida.substring(0, Partida.indexOf("("));
		}
		return prvMotor.partidaModificada(Partida,Valor);
	}
	/**
	 * Las inicializaciones pueden llegarme directamente de la interfaz ya que estas pueden modificarse durante la ejecución, no así
	 * la lista de transformaciones. Por tanto leo las inicializaciones en cualquier caso.
	 * Esto se ejecutara cada vez que se añada un nuevo registro al motor.
	 */
	protected boolean ejecutarInicializaciones(String NombreRegistro,boolean DiferirEscritura)
	{
		ArrayList valoresPartida=new ArrayList();
		int i=0;
	    int x=0;
		try{
			// inicializaciones maps a record name, looked up exactly as given, to pairs of partida
			// and value.
			valoresPartida=(ArrayList)inicializaciones.get(NombreRegistro);
			if (valoresPartida!=null){
				for (i=0;i<valoresPartida.size();i=i+2){
					// ===========================================
					// Todo lo que se indícate aquí debe asignarse
					// ===========================================
					if (DiferirEscritura)
					{
						// =====================================================================
						// Esto es que cuando se hacen inicializaciones voy a hacerlas sobre tabla
						// de traspaso (existe al caché del motor está desactivada)
					    // =====================================================================
						x=0;
						try{
							x=((IOrigenDatos)prvMotor.getGestorPrincipal().getClass("ClaseOrigenDatos")).getDifferedWrite();
						}
						catch (Exception e){
							mostrarError("ejecutarInicializaciones","No se puede cambiar propiedad del origen de datos");
							// If the data source cannot be reached, the remaining initialisations
							// are skipped but the call still succeeds.
							return true;											
						}
					   try{
					     ((IOrigenDatos)prvMotor.getGestorPrincipal().getClass("ClaseOrigenDatos")).setDifferedWrite(0);
					     ((IPuenteOperacionesConDatos)prvMotor.getGestorPrincipal().getClass("ClasePuenteOperacionesConDatos")).establecerPartida(valoresPartida.get(i).toString().toUpperCase(),  
					    		valoresPartida.get(i + 1).toString());
					   }
				       catch (Exception e){
				    	 mostrarError("ejecutarInicializaciones","No se pudo establecer la partida "+valoresPartida.get(i).toString().toUpperCase());
					   }
					   finally{
						  ((IOrigenDatos)prvMotor.getGestorPrincipal().getClass("ClaseOrigenDatos")).setDifferedWrite(x);
					   }
					}
					else
					{
				   	  // Initialisation values go through the motor, and any rule errors they raise
				   	  // count as real errors.
				   	  partidaModificada(valoresPartida.get(i).toString().toUpperCase(), valoresPartida.get(i + 1).toString());
				   	  if (CapturaErroresMotor(prvMotor.getListaErroresEnReglas(),valoresPartida.get(i).toString().toUpperCase(),false,false)==false){
				   		origenDatos.rollBack(true);
				  	    return false;
				  	  }
					}
				}
			}
		}
		catch (Exception e){
			mostrarError("ejecutarInicializaciones",e.toString());
			return false;
		}
	    return true;
	}
	// =========================================================================================
	// Método a ejecutar para saber si las partidas que se acaban de realizar corresponden
	// con un registro agregado en la tabla con posibilidad de agregado
	// =========================================================================================
	protected boolean esUnCampoAgregado(String NombreTabla,ArrayList listaValores,ArrayList Estructura,int i) throws Exception
	{
		 // The SQL search is used when the data source supports SQL; otherwise the motor's records
		 // are scanned one by one.
		 if (origenDatos.getSopportsSQL())return esUnCampoAgregadoResultSet(NombreTabla,listaValores,Estructura,i);
		 else                             return esUnCampoAgregadoNOResultSet(NombreTabla,listaValores,Estructura,i);
	}	
	private long obtenerClaveFisicaPadre(String idlogico)throws Exception{
		try{
			// The key of the main node is used when the table hangs directly from it; otherwise
			// the parent table's own access key is used.
			String PadredeIdLogico=prvMotor.getNodoPrincipal().getTablaMotor(idlogico).getNombreTablaPadre();
			if (PadredeIdLogico.compareToIgnoreCase(prvMotor.getNodoPrincipal().getNombre())==0){
				return prvMotor.getNodoPrincipal().getClaveAccesoADatos();
			}
			else{
				return prvMotor.getNodoPrincipal().getTablaMotor(PadredeIdLogico).getClaveAccesoADatos();
			}
		}
		catch (Exception e){
			throw e;
		}
	}
	/**
	 * Devuelve el literal SQL de un valor que no es cadena: los números y los lógicos van tal cual,
	 * cualquier otro contenido se entrecomilla duplicando las comillas simples.
	 */
	private static String literalValorNoCadena(String valor){
		// Example: " 7 " gives 7, "TRUE" stays TRUE, and a'b becomes 'a''b'. The numeric test uses
		// the trimmed text, but a quoted value keeps its surrounding spaces.
		String v=valor.trim();
		try{
			// Anything BigDecimal accepts goes unquoted, including exponent forms such as 1E3.
			new BigDecimal(v);
			return v;
		}
		catch (NumberFormatException e){}
		if (v.equalsIgnoreCase("true")||v.equalsIgnoreCase("false"))return v;
		return "'"+valor.replace("'","''")+"'";
	}
	protected boolean esUnCampoAgregadoResultSet(String NombreTabla,ArrayList listaValores,ArrayList Estructura,int i) throws Exception
	{
		Object WarningLectura = null;
	    ArrayList ListaDeCampos=(ArrayList)listaCamposTablaRegistrosAgregar.get(NombreTabla);
	    if ((ListaDeCampos==null)||(ListaDeCampos.size()==0))return false;
	    // The first configured field must belong to this table in the configuration; otherwise no
	    // merge is attempted.
	    if (gestorConfiguracion.getEntrada(ListaDeCampos.get(0).toString()).getIdTabla().compareToIgnoreCase(NombreTabla)!=0)return false;
    	
	    // No records in the motor table means there is nothing to merge into. In that case the
	    // WARNINGREGISTROUNICO check below is never reached.
	    if (prvMotor.moveFirst(NombreTabla)<1)return false;

	    int j=0;
        boolean SeñalRegistroEncontrado=false;
        long ClaveFisica=obtenerClaveFisicaPadre(NombreTabla);
		 String Limitacion="";
        for (j=0;j<ListaDeCampos.size();j++){
        	String Campo=FuncionesUtiles.Object2String(ListaDeCampos.get(j));
            // listaValores holds pairs: field name followed by value. A configured field missing
            // from it adds no condition, so fewer columns have to match.
            for (int k=0;k<listaValores.size();k=k+2){
            	if ((FuncionesUtiles.Object2String(listaValores.get(k)).compareToIgnoreCase(Campo)!=0))continue;
            	// Las comillas simples de los valores de cadena se duplican para no romper la sentencia
            	if (gestorConfiguracion.getEntrada(Campo).getTipoDato().compareToIgnoreCase("CADENA")==0)Limitacion=Limitacion+" and "+Campo+" = "+"'"+String.valueOf(FuncionesUtiles.Object2String(listaValores.get(k+1))).replace("'","''")+"'";
            	else Limitacion=Limitacion+" and "+Campo+" = "+literalValorNoCadena(String.valueOf(FuncionesUtiles.Object2String(listaValores.get(k+1))));
            	break;
            }
        }
        // ============================================================================
        // Una vez ya conformados los criterios recorro mis registros a ver si cumplen
        // ============================================================================
		ResultSet AltaTemp=null;
		// Example: fields CODIGO (CADENA) and ANIO, values A1 and 2, parent key 17 gives "Select
		// id from T where idinf = 17 and CODIGO = 'A1' and ANIO = 2".
		String SQL="Select id from "+NombreTabla+" where idinf = "+String.valueOf(ClaveFisica)+Limitacion;
        try{
        	AltaTemp=origenDatos.ejecutaSQL(SQL);
        	// Only the first row is used. Its id moves the motor onto the existing record instead
        	// of adding a new one.
        	if ((AltaTemp!=null)&&(AltaTemp.first())){
        		String Llave = FuncionesUtiles.Object2String(AltaTemp.getObject(1));
       		if (Llave.length() > 0){
           		 prvMotor.moveIdFisico(new Long(Llave), NombreTabla);
           		 // ================================================================
           		 // He encontrado el registro agregado
           		 // Levanto el warning (sí lo tengo).
           		 // Y si ya he hecho los chequeos no hago más.
           		 // ================================================================
           		 SeñalRegistroEncontrado=true;
       		   }
       		}
       	 }
       	 catch (Exception e){throw e;}
           finally
           {
              // close() on a null ResultSet throws, and that is swallowed here.
              try{AltaTemp.close();}catch (Exception ex1){}
              AltaTemp=null;
           }
        if (SeñalRegistroEncontrado==true){
        	// Estructura holds the table name at i and its property map at i+1; WARNINGAGREGADO
        	// there is optional.
        	WarningLectura = ((HashMap)Estructura.get(i + 1)).get("WARNINGAGREGADO");
        	if (WarningLectura!=null){
             RegError reg = new RegError();
             reg.setPropiedad("NUM ERROR", WarningLectura.toString());
             gestorFichero.addWarning(String.valueOf(getLineaFichero()), reg);
               // ===================================================================================
               // Voy a verificar si he superado el número máximo de fallos aceptables en este fichero
               // ===================================================================================
               WarningLectura = null;
               if (gestorFichero.errCount() >= gestorFichero.getMaxErrores()){
                  superoNumeroMaximoErrores = true;
                  throw new Exception("CORTAR EJECUCION SIN MAS");
               }
        	}
        }
        else{
        	 // A table with WARNINGREGISTROUNICO that already holds a record in the motor is
        	 // treated as found. That stops a second record of that table and adds the configured
        	 // warning.
        	 if (FuncionesUtiles.Object2String(Gestor.getTabla(Estructura.get(i).toString().toUpperCase()).get("WARNINGREGISTROUNICO")).compareToIgnoreCase("")!=0){
      			if (prvMotor.recordCount(Estructura.get(i).toString().toUpperCase())>0){
      				// ===============================================
      				// Si lei antes en el mismo período que voy a insertar
      				// ===============================================
      				SeñalRegistroEncontrado=true;
      		        	WarningLectura=Gestor.getTabla(Estructura.get(i).toString().toUpperCase()).get("WARNINGREGISTROUNICO").toString();
      		        	if (WarningLectura!=null){
      		        		RegError reg = new RegError();
       		             reg.setPropiedad("NUM ERROR", WarningLectura.toString());
       		             gestorFichero.addWarning(String.valueOf(getLineaFichero()), reg);
       		               // ===================================================================================
       		               // Voy a verificar si he superado el número máximo de fallos aceptables en este fichero
       		               // ===================================================================================
       		               WarningLectura = null;
       		               if (gestorFichero.errCount() >= gestorFichero.getMaxErrores()){
       		                  superoNumeroMaximoErrores = true;
       		                  throw new Exception("CORTAR EJECUCION SIN MAS");
       		               }
      		        	}
      			}
        	 }
        }
        return SeñalRegistroEncontrado;
	}
	
	
	protected boolean esUnCampoAgregadoNOResultSet(String NombreTabla,ArrayList listaValores,ArrayList Estructura,int i) throws Exception
	{
	    boolean retorno = false;
	    Object WarningLectura = null;
	    ArrayList ListaDeCampos=(ArrayList)listaCamposTablaRegistrosAgregar.get(NombreTabla);
	    if ((ListaDeCampos!=null)&&(ListaDeCampos.size()>0)){
	    	for (int j=0;j<ListaDeCampos.size();j++){
	    		// indexOf searches names and values alike and is case-sensitive, so a value equal
	    		// to a field name also counts as present.
	    		if (listaValores.indexOf(ListaDeCampos.get(j).toString())==-1){
	    			retorno=false;
	    			break;
	    		}
	    		else retorno=true;
	    	}
	    	if (retorno)
		    {
		      long idActual=prvMotor.moveFirst(NombreTabla);
		      long idAnterior = 0;
		      retorno = false;
		       // moveNext returning the same id as before marks the end of the table, which stops
		       // the scan.
		       while (idActual != idAnterior)
		       {
		           idAnterior = idActual;
		           HashMap h = prvMotor.obtenerRegistroDatosTabla(NombreTabla);
		           // ================================================================
		           // Comparo los campos agregables del registro con los valores leídos
		           // ================================================================
		           for (int j=0;j<ListaDeCampos.size();j++)
		           {
		             // ============================================================
		             // Voy partida por partida viendo si coincide el valor
		             // ============================================================
		        	  retorno=FuncionesUtiles.Object2String(h.get(ListaDeCampos.get(j).toString())).compareToIgnoreCase(FuncionesUtiles.Object2String(listaValores.get(listaValores.indexOf(ListaDeCampos.get(j).toString())+1).toString())) == 0;
		        	  if (retorno==false)break;
		           }
		           if (retorno)
		           {
		        	  WarningLectura = ((HashMap)Estructura.get(i + 1)).get("WARNINGAGREGADO");
		        	  if (WarningLectura!=null){
	                     RegError reg = new RegError();
	                     reg.setPropiedad("NUM ERROR", WarningLectura.toString());
	                     gestorFichero.addWarning(String.valueOf(getLineaFichero()), reg);
	                       // ===================================================================================
	                       // Voy a verificar si he superado el número máximo de fallos aceptables en este fichero
	                       // ===================================================================================
	                       WarningLectura = null;
	                       if (gestorFichero.errCount() >= gestorFichero.getMaxErrores())
	                       {
	                          superoNumeroMaximoErrores = true;
	                          throw new Exception("CORTAR EJECUCION SIN MAS");
	                       }
		        	  }
		        	  break;
		           }
		           idActual=prvMotor.moveNext(Estructura.get(i).toString());
		       }
		    }
	    }
	    // This check runs whether or not a matching record was found above, so one line can add
	    // both warnings.
	    if (FuncionesUtiles.Object2String(Gestor.getTabla(Estructura.get(i).toString().toUpperCase()).get("WARNINGREGISTROUNICO")).compareToIgnoreCase("")!=0){
			if (prvMotor.recordCount(Estructura.get(i).toString().toUpperCase())>0){
				// ===============================================
				// Si lei antes en el mismo período que voy a insertar
				// ===============================================
				retorno=true;
		        	WarningLectura=Gestor.getTabla(Estructura.get(i).toString().toUpperCase()).get("WARNINGREGISTROUNICO").toString();
		        	if (WarningLectura!=null){
		        		RegError reg = new RegError();
		             reg.setPropiedad("NUM ERROR", WarningLectura.toString());
		             gestorFichero.addWarning(String.valueOf(getLineaFichero()), reg);
		               // ===================================================================================
		               // Voy a verificar si he superado el número máximo de fallos aceptables en este fichero
		               // ===================================================================================
		               WarningLectura = null;
		               if (gestorFichero.errCount() >= gestorFichero.getMaxErrores()){
		                  superoNumeroMaximoErrores = true;
		                  throw new Exception("CORTAR EJECUCION SIN MAS");
		               }
		        	}
			}
      	 }
	    
	    
	    
	    
	    return retorno;
	}
	/**
	 * Compara el valor actual de la partida con su valor inicial según el tipo de dato; si difiere
	 * y hay clase de transformaciones, la coletilla del warning pasa a ser "1".
	 * @param ColetillaWarning la coletilla vigente
	 * @param Campo el nombre de la entrada a examinar
	 * @return la coletilla resultante
	**/
	protected String examinarCasoEspecialValoresAutomaticos(String ColetillaWarning,String Campo) throws Exception
	 {
	 	// An entry missing from the configuration throws. So do non-numeric values for Entero,
	 	// Doble or BigDecimal, and that exception reaches the caller.
	 	RegEntrada regEntrada=gestorConfiguracion.getEntrada(Campo);
		if (regEntrada==null)throw new Exception("No encuentro Entrada : "+Campo);
		if ((regEntrada.getTipoDato().compareToIgnoreCase("Cadena") == 0)||(regEntrada.getTipoDato().compareToIgnoreCase("Logico") == 0))
		{
			if ((prvMotor.obtenerPartidaString(Campo)).compareToIgnoreCase(regEntrada.getValorInicial()) != 0)
			{
				if (gestorFichero.getClaseTransformaciones()!=null)
				{
					// Returning "1" makes CapturaErroresMotor store the errors as warnings with
					// that suffix. The value passed in is returned unchanged when nothing differs.
					ColetillaWarning = "1";
				}
			}
		}
		else if (regEntrada.getTipoDato().compareToIgnoreCase("Entero") == 0)
		{
			if (new Integer(prvMotor.obtenerPartidaString(Campo)).intValue()
			!= new Integer(regEntrada.getValorInicial()).intValue())
			{
				// ===============================================================================================
				// Solo hago saltar el warning en el caso de que tenga transformaciones
				// ===============================================================================================
				if (gestorFichero.getClaseTransformaciones()!=null)
				{
					ColetillaWarning = "1";
				}
			}
		}
		else if ((regEntrada.getTipoDato().compareToIgnoreCase("Doble") == 0)||(regEntrada.getTipoDato().compareToIgnoreCase("BigDecimal") == 0))
		{
			// Doubles are compared with Double.compareTo, so 0.0 and -0.0 count as different.
			if (new Double(prvMotor.obtenerPartidaString(Campo)).compareTo(new Double(regEntrada.getValorInicial())) != 0)
			{
				// ===============================================================================================
				// Solo hago saltar el warning en el caso de que tenga transformaciones
				// ===============================================================================================
				if (gestorFichero.getClaseTransformaciones()!=null)
				{
					ColetillaWarning = "1";
				}
			}
		}
		else if ((regEntrada.getTipoDato().compareToIgnoreCase("Logico") == 0))
		{
			if (new Boolean(prvMotor.obtenerPartidaString(Campo)).booleanValue()!=
				new Boolean(regEntrada.getValorInicial()).booleanValue())
			{
				// ===============================================================================================
				// Solo hago saltar el warning en el caso de que tenga transformaciones
				// ===============================================================================================
				if (gestorFichero.getClaseTransformaciones()!=null)
				{
					ColetillaWarning = "1";
				}
			}
		}
		return ColetillaWarning;
	 }
/**
 * Ordena una lista de tipo : campo+hashmap con propiedades (2 nodos consecutivos)
 * En base a las dependencias (RVANTESQUE) ordena la cadena y la devuelve ordenada
 * @param Campos La lista de campos a ordenar según las dependencias (RVANTESQUE) indicadas previamente
 */
private ArrayList ordenaCamposTransXXXSegunDependencias(ArrayList Campos)
{
	try{
		// ===============================================
		// Hago clon del arrayList que se me pasa porque
		// yo lo quiero para mi mismo
		// ===============================================
		ArrayList CamposOrdenados=(ArrayList)Campos.clone();
	    int i=0;
	    int j=0;
	    boolean HizoAlgunCambio=true;
	    String AntesQue="";
	    Object RVAntesQue=null;
	    // ================================================
	    // Todo esto lo hago mientras no logre ordenar todo
	    // ================================================
	    while (HizoAlgunCambio){
	        HizoAlgunCambio=false;
	        for (i=0;i<CamposOrdenados.size();i=i+2){
	          if (CamposOrdenados.get(i).toString().length()>0){
	          	AntesQue="";
	          	try{
	        	    // A field without properties or without RVANTESQUE places no constraint.
	        	    RVAntesQue=((HashMap) CamposOrdenados.get(i+1)).get("RVANTESQUE");
	        	    AntesQue=RVAntesQue.toString();
	          	}
	        	catch (Exception e){
	             	AntesQue="";
	        	}
	          	if (AntesQue.length()>0){
	              // ===========================================================================
	              // Ya tengo el siguiente campo a ver si voy a poder colocarlo (SI NO LO TENGO YA)
					// ===========================================================================
					if ((i+2>=CamposOrdenados.size())||((CamposOrdenados.get(i+2)).toString().compareToIgnoreCase(AntesQue)!=0)){
	              	// =============================================
						// Aun asi puedo tener algun error en el campo que
						// se me pasa por parametros, me aseguro entonces
						// =============================================
	              	boolean existe=false;
	           	   for (j=0;j<CamposOrdenados.size();j=j+2){
	             	  existe=false;
	             	  if ((CamposOrdenados.get(j).toString()).compareToIgnoreCase(AntesQue)==0){
	             	  	// ================================================
	             	  	// Aquí hay trabajo. Debo partir los registros por
	             	  	// la mitad para meter en medio los nuevos valores
	             	  	// ================================================
	             		existe=true;
	             		if (i>=j){
	             			HizoAlgunCambio=true;
	             	    	// Al meter los dos nuevos registros desplazo todo
	             			// ===============================================
	             	    	CamposOrdenados.add(j,CamposOrdenados.get(i));
	             	    	CamposOrdenados.add(j+1,CamposOrdenados.get(i+2));
	             	    	CamposOrdenados.remove(i+2);
	             	    	CamposOrdenados.remove(i+2);
	             	    }
	             	    break;
	                   }
	             	} // for
	             	if (existe==false){
	             		// A dependency on a field that is not in the list aborts sorting; the
	             		// catch reports it and returns the list unsorted.
	             		throw new Exception("No encuentro entrada "+AntesQue);
	             	}
	             	// ======================================================================
	             	// Si he movido algún campo vuelvo a empezar
	             	// ======================================================================
	             	if (HizoAlgunCambio)break;
					}
	          	}
		     }
		     if (HizoAlgunCambio)break;
		}
	  }
	  return CamposOrdenados;
	}
	catch (Exception e){
	  mostrarError("ordenaCamposTransXXXSegunDependencias","Imposible ordenar campos (RVAntesQue) : "+e.toString());
	  return Campos;
	}
}
/**
 * Campos holds pairs of field name and raw value. Fields are set in the order given by the
 * RVANTESQUE sort, not the order they were read.
 */
protected boolean hacerSaltarLasReglasAlAñadirRegistroNuevo(ArrayList Estructura,ArrayList ConjuntoRegistros,int i,ArrayList Campos) throws Exception{
	   int j=0;
	   int k=0;
	   HashMap propiedades=null;
	   ArrayList ConjuntoCampos=new ArrayList();
	   ArrayList ErroresEnMotor = new ArrayList();
	   Errores=new ArrayList();
	   ArrayList ConjuntoCamposRegistro=null;
		// ====================================================================
		// Intento pasar todos los valores por todas las transformaciones
		// que indicadas para el campo en cuestión, aquel valor que sea adecuado
		// ====================================================================
	   try{
		   ConjuntoCamposRegistro=(ArrayList)ConjuntoRegistros.get(i+2);
	   }
	   catch  (Exception e){}
		// Fields come from Estructura at i+2 plus, when present, the record's own list at i+2 of
		// ConjuntoRegistros.
		ConjuntoCampos=FuncionesUtiles.concatenaArrayList((ArrayList)Estructura.get(i+2),ConjuntoCamposRegistro);

	   ConjuntoCampos = ordenaCamposTransXXXSegunDependencias(ConjuntoCampos);
	   for (k=0;k<ConjuntoCampos.size();k=k+2){
		   	// ================================================
		    // Recorro la lista de campos para esta tabla en concreto
		    // ================================================
			for (j=0;j<Campos.size();j=j+2){
		 		// =======================================================
		 		// Ahora busco en la lista de registros para esta entidad
		 		// =======================================================
		 		if (Campos.get(j).toString().compareToIgnoreCase(ConjuntoCampos.get(k).toString())==0){
		 		    Errores.clear(); // por cada partida cargada hago mi semáforo
		 			propiedades = (HashMap)ConjuntoCampos.get(k + 1);
		 			// Fields with an empty name or marked NOIMPORTAR are not set in the motor at
		 			// all.
		 			if ((Campos.get(j).toString().length() != 0 ) &&
		 				(propiedades.get("NOIMPORTAR") ==
		 				 null)){
		 				ColetillaWarning = "";
		 				Transf = "";
		 				ErroresEnMotor.clear();
		 				// BIGDECIMAL entries use the formatter without date conversion.
		 				if ((gestorConfiguracion.getEntrada(Campos.get(j).toString()).getTipoDato()).compareToIgnoreCase("BIGDECIMAL") == 0){		 	
					 		partidaModificada(Campos.get(j).toString(),formateaValorBigDecimal(Campos.get(j + 1).toString(), propiedades));
		 				}
		 				else{
					 		partidaModificada(Campos.get(j).toString(),formateaValor(Campos.get(j + 1).toString(), propiedades));
		 				}
	 	 	 			ErroresEnMotor =prvMotor.getListaErroresEnReglas();

	 					//===============================================
	 					// Voy a engrosar mí lista con los errores que 
	 					// hayan llegado del motor mediante las 
	 					// operaciones de cálculo de la propia entrada
	 					//===============================================
	 					if (ErroresEnMotor.size()>0){
				 			// =============================================
				 			// Sino tengo transformaciones pero si por defecto pues las obtengo
				 			// =============================================
				 			if (Transf.length() == 0){
				 				// Repairs come from TRANSRV. With none configured, the motor's
				 				// errors are reported as they are.
				 				if (propiedades.get("TRANSRV") != null){
				 					Transf = propiedades.get("TRANSRV").toString();
				 				}
				 			}
				 			// =========================================================
				 			// Voy a añadir una lista de Warning pero solo si la reparo
				 			// =========================================================
				 			if (Transf.length() > 0){
				 				gestorFichero.transfCargaTransformaciones(Campos.get(j +1).toString(),Transf);
				 				while ((Transf = gestorFichero.transfDameSiguienteTransformacion())!= null){
				 					// The first transformation that the motor accepts wins. Its
				 					// suffix is kept and the raw value in Campos is replaced, so
				 					// later steps see the repaired value.
				 					if (partidaModificada(Campos.get(j).toString(),formateaValor(Transf, propiedades))){
			 		 		 			//===============================================
			 		 		 			// Ahora puedo copiar mi lista de errores del motor
			 		 		 			// a la lista local ya que con esos datos me llegaría
			 		 		 			// para formatear la línea del informe
			 		 		 			//===============================================
			 		 	 	 			ErroresEnMotor =prvMotor.getListaErroresEnReglas();
			 		 	 				// =========================================================================
			 		 	 				// Al no encontrarse errores al menos en este caso solo me preocuparía de
			 		 	 				// rescatar la coletilla indicada en las transformaciones
			 		 	 				// =========================================================================
			 		 	 				ColetillaWarning = gestorFichero.transfDameColetilla();
			 		 	 				Campos.remove(j +1);
			 		 	 				Campos.add(j +1,Transf); 
			 		 	 				break;
				 					}
			 		 		 		//===============================================
			 		 		 	    // Ahora puedo copiar mi lista de errores del motor
			 		 		 		// a la lista local ya que con esos datos me llegaría
			 		 		 		// para formatear la línea del informe
			 		 		 		//===============================================
			 		 				ErroresEnMotor =prvMotor.getListaErroresEnReglas();
			 		 				// A rejected transformation clears the suffix, so if none
			 		 				// succeeds the errors of the last attempt stay errors.
			 		 				ColetillaWarning = "";
				 				} // while
				 			} // if
	 					} // if
 		 				//===============================================================
 		 				// Si siguen quedando errores me tengo que asegurar
 		 				// si el campo ha podido quedar a algún valor inicial
 		 				//===============================================================
 		 				if (ErroresEnMotor.size()>0)ColetillaWarning = examinarCasoEspecialValoresAutomaticos(ColetillaWarning,Campos.get(j).toString());

		 				// ===============================================
	 					// El resultado de todo el proceso lo volcaré sobre
	 					// la lista de errores del estado para registro actual
	 					// ===============================================
		 		 		if (CapturaErroresMotor(ErroresEnMotor,propiedades.get("LITERAL").toString(),false,false)==false){
		 					  origenDatos.rollBack(true);
		 					  throw new Exception("CORTAR EJECUCION SIN MAS");
		 				}
		 			} // if
		 			// Only the first entry in Campos with a given name is used.
		 			break;
		 		}
		 	} // for j
	    } // for k
	    propiedades=null;
return true;
}

/**
 * ListaCampos and SoloCampos run in parallel: the value at j belongs to the name at j. Properties
 * come from the translation manager, not from Estructura.
 */
protected boolean hacerSaltarLasReglasAlAñadirRegistroNuevo(ArrayList Estructura,ArrayList ConjuntoRegistros,int i,ArrayList ListaCampos,ArrayList SoloCampos) throws Exception{
	   int j=0;
	   int k=0;
	   HashMap propiedades=null;
	   ArrayList ConjuntoCampos=new ArrayList();
	   ArrayList ErroresEnMotor =new ArrayList();
	   Errores=new ArrayList();
	   ArrayList ConjuntoCamposRegistro=null;
		// ====================================================================
		// Intento pasar todos los valores por todas las transformaciones
		// que indicadas para el campo en cuestión, aquel valor que sea adecuado
		// ====================================================================
	   try{
		   ConjuntoCamposRegistro=(ArrayList)ConjuntoRegistros.get(i+2);
	   }
	   catch  (Exception e){}
		ConjuntoCampos=FuncionesUtiles.concatenaArrayList((ArrayList)Estructura.get(i+2),ConjuntoCamposRegistro);
	   ConjuntoCampos = ordenaCamposTransXXXSegunDependencias(ConjuntoCampos);
	   for (k=0;k<ConjuntoCampos.size();k=k+2){
		   	// ================================================
		    // Recorro la lista de campos para esta tabla en concreto
		    // ================================================
			for (j=0;j<SoloCampos.size();j++){
		 		// =======================================================
		 		// Ahora busco en la lista de registros para esta entidad
		 		// =======================================================
		 		if (SoloCampos.get(j).toString().compareToIgnoreCase(ConjuntoCampos.get(k).toString())==0){
		 		    Errores.clear(); // por cada partida cargada hago mi semáforo
		 			propiedades = Gestor.getCampo(SoloCampos.get(j).toString());
		 			// ================================================================
		 			// Si el nombre esta vacío o no debo importarlo
		 			// no lo proceso
		 			// ================================================================
		 			if ((SoloCampos.get(j).toString().length() != 0 ) && (propiedades.get("NOIMPORTAR") ==null)){
		 				ColetillaWarning = "";
		 				Transf = "";
		 				ErroresEnMotor.clear();

		 				// ===========================================================
		 				// Voy a establecer el valor para la partida correspondiente
		 				// el nombre de ella no necesita toma de nota previa, se copia del registro de reglas
		 				// el valor formateada la traducción de valor que haya
		 				// ===========================================================
		 				String NombreEntrada=StringUtility.split(SoloCampos.get(j).toString(),"(")[0];
			 			// A name such as IMPORTE(2) sets the partida IMPORTE.
			 			partidaModificada(NombreEntrada,formateaValor(ListaCampos.get(j).toString(), propiedades));
	 	 	 			ErroresEnMotor =prvMotor.getListaErroresEnReglas();
	 					// ===============================================
	 					// Y ahora me copio la lista de errores, ya que entonces
	 					// tendré todo lo que haya pasado
	 					// ===============================================
		 		 		if (CapturaErroresMotor(ErroresEnMotor,propiedades.get("LITERAL").toString(),false,false)==false){
		 					  origenDatos.rollBack(true);
		 					  throw new Exception("CORTAR EJECUCION SIN MAS");
		 				}
		 			} // if
		 			break;
		 		}
		 	} // for j
	    } // for k
	    propiedades=null;
return true;
}
	/**
	* Añade un registro nuevo de la tabla al motor
	*/
	protected long añadirElRegistroAlMotor(String NombreTabla) throws Exception
	{
		return prvMotor.añadirRegistro(NombreTabla);
	}
	// =============================================================================================================
	// Método para añadir el registro al motor
	// =============================================================================================================
	protected boolean registroNuevo(ArrayList Estructura,ArrayList ConjuntoRegistros,int i,ArrayList ConjuntoCampos) throws Exception{
		long idtabla = 0;
		// ===============================================
		// Antes de hacer flush compruebo si tengo que
		// disparar las reglas de registro del registro
		// anterior, si fuera el caso. Si esto es true
		// puedo hacer el flush con todo garantizado, ya
		// no debo hacerlo luego
		// ===============================================
		String NombreTabla=Estructura.get(i).toString();
		// The empty except list is given to the motor before any pending record rules of the
		// previous record may fire.
		tablasFlush.clear();
		prvMotor.setflushCacheExcept(tablasFlush);
		// The stack update comes before the new record is added, so the previous record's rules
		// see the data as it was before this line.
		if (estimarSiSeHacenSaltarReglasDeRegistro(NombreTabla,Errores,getLineaFichero())==false){
			origenDatos.rollBack(true);
			throw new Exception("CORTAR EJECUCION SIN MAS");
		}
		// ===========================================================================
		// Mantengo la lista de excepciones de tablas para el flush
		// ===========================================================================
		tablasFlush.clear();
		// From here on, this table and its state table are the ones excepted from the flush.
		tablasFlush.add(Estructura.get(i).toString());
		tablasFlush.add(gestorConfiguracion.getTabla(Estructura.get(i).toString()).getTablaEstados());
		prvMotor.setflushCacheExcept(tablasFlush);
		// =====================================================================================
		// Ahora compruebo si este registro esta en la tabla de registros agregados
		// que son registro editables que se pueden añadir y que son detalle
		// o grupo de datos informandos en los campos de una tabla padre
		// =====================================================================================
		if (esUnCampoAgregado(Estructura.get(i).toString(),ConjuntoCampos,Estructura,i)==false){
		//	====================================================================================
		// No es un registro campo agregado, por tanto debo intentar cargar el registro
		//====================================================================================
			idtabla=añadirElRegistroAlMotor(Estructura.get(i).toString());
			// This branch runs only when no existing record matched. When one did, the method
			// returns true right after the branch, so initialisations, field rules, record rules
			// and the flush are all skipped and the motor stays on the existing record.
			if (idtabla<1)	{		
				throw new Exception("Error al añadir registro "+Estructura.get(i).toString());
			}
			//============================================================
			// Incremento el número de registros correctamente importados
			//============================================================
			gestorFichero.addRegistroImportado(Estructura.get(i).toString().toUpperCase());
	        // ====================================================================
			// Voy creando una ArrayList con todos los registros importadas para
			// cada una de las tablas a las que pertenecía la célula en cuestión
	        // ====================================================================
	        ArrayList RegistrosAgregadosPorTabla=(ArrayList)conjuntoDeRegistrosAgregados.get(Estructura.get(i).toString().toUpperCase());
	        // Ids are grouped by upper-cased table name; getRegistrosAgregados exposes this map.
	        if (RegistrosAgregadosPorTabla==null)RegistrosAgregadosPorTabla=new ArrayList();
	        RegistrosAgregadosPorTabla.add(new Long(idtabla));
	        conjuntoDeRegistrosAgregados.put(Estructura.get(i).toString().toUpperCase(),RegistrosAgregadosPorTabla);
		}
		else return true;
		// *******************************************************************************************************
		// Me asomo a ver que valores tengo que darle a los campos que están con status NULL y necesitan valores
		// definidos durante la ejecución
		// *******************************************************************************************************                                                                           
		if (ejecutarInicializaciones(Estructura.get(i).toString(),false)==false)throw new Exception("CORTAR EJECUCION SIN MAS");
		// *******************************************************************************************************
		// Voy a dar una pasada por todos los campos para ver si alguno de ellos esta NULO y se tiene que rellenar
		// los campos de relleno durante el proceso
		// *******************************************************************************************************
		hacerSaltarLasReglasAlAñadirRegistroNuevo(Estructura,ConjuntoRegistros,i,ConjuntoCampos);
		// After estimarSiSeHacenSaltarReglasDeRegistro the top triple always belongs to this
		// table, whether it was pushed, reused or reached by unwinding. That is why the flag is
		// read at size()-2 without checking the name.
		if (listaTablasConReglasRegistroAlInsert.get(Estructura.get(i).toString())!=null){
			// ===================================================================================
			//
			// 2- Se debe añadir el registro (si no esta ya) a la lista de TABLAS que en algún
			//    momento me deben saltar las reglas de registro, en el primer salto de las mismas
			//    darán error (ya que será ver la situación actual) pero sabré que nodos se han
			//    visto afectados y si sufrieron cambios sabre que tablas, y por tanto que nodos,
			//    deben ir a total rehabilitación.
			// ===================================================================================
			if (ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-2).toString().compareToIgnoreCase("1")==0){
				// DiferirEscritura true keeps the motor's current cache mode while the rules run,
				// instead of switching the no-write cache off.
				if (hacerSaltaReglasDeRegistro(Estructura.get(i).toString(),Errores,true)==false){
					  origenDatos.rollBack(true);
					  throw new Exception("CORTAR EJECUCION SIN MAS");
				}
			}
			// ===================================================================================
			// El salto de las reglas de registro solo servia para ver que se estaba impactando a
			// partir de esos registros y entonces lo marco, pero esta registro lógicamente esta
			// ya modificado y ha sido consecuencia directa de este mismo por tanto puedo borrarlo
			// de la lista.
			// ===================================================================================
			borraUltimaReglaDeRegistroPendiente();
		}     
		// ====================================================
		// Lanzo el flush del registro
		// ====================================================
	    if (flushRegistroNuevo(Estructura.get(i).toString())==false){
	    	// A failed flush returns false without rollback or exception; the caller decides.
	    	return false;
	    }
		return true;
	}
	//=======================================================
	// Método con las llamadas al motor para terminar con el
	// flush del registro
	//=======================================================
	protected boolean flushRegistroNuevo(String tabla){
		return prvMotor.flush(tabla);
	}
	/**
	 * @param xInfValores valores del registro
	 * @param xInfNombreTabla nombre de la tabla
	 * @param xInfId identificador del registro
	 * @return false si el motor falla o lanza una excepción
	 */
	protected boolean flushEstablecerRegistro(HashMap xInfValores, String xInfNombreTabla,long xInfId){
		try{
			// Any exception from the motor becomes false without being reported.
			return prvMotor.flushEstablecerRegistro(xInfValores,xInfNombreTabla,xInfId);
		}
		catch (Exception e){
			return false;
		}
	}
	protected boolean flushActualizarRegistro(String tabla){
		return prvMotor.flushActualizarRegistro(tabla);
	}
	/**
	 * Recorre el fichero de entrada importando los registros al motor y lanzando
	 * las reglas de validación y de registro correspondientes.
	 */
	protected abstract void recorridoFicheroReglasValidacion() throws Exception;
	
	public void cancelar(){
		gestorFichero.cancelar();
	}
		
		
	/**
	 * Es un método de uso interno que vuelca los errores del motor (RegError) en el gestor de ficheros como errores o warnings
	 * @param ErroresMotor la lista de errores del motor
	 * @param Campo el nombre del campo o regla que origina los errores
	 * @param SoloAviso si es true los errores se registran como warnings
	 * @param lEsReglaRegistro si es true el error se asocia a la línea anotada para la regla de registro pendiente
	 * @return false si se supera el número máximo de errores o hay un fallo
	 */
	protected boolean CapturaErroresMotor(ArrayList ErroresMotor,String Campo,boolean SoloAviso,boolean lEsReglaRegistro){
		Object numError = null;
		try{
			String LineaFich="";
		    // A null or empty list succeeds without changing anything.
		    if ((ErroresMotor==null)||(ErroresMotor.size()==0))return true;
		    for (int i=0;i<ErroresMotor.size();i++){
		    	RegError err=(RegError)ErroresMotor.get(i);
		        LineaFich=String.valueOf(getLineaFichero());
		        // For record rules the error is attached to the line stored in the top triple, not
		        // the current file line, because those rules fire after later lines have been
		        // read.
		        if (lEsReglaRegistro&&(ListaTablasParaRegRegistro!=null)){
		       	LineaFich=ListaTablasParaRegRegistro.get(ListaTablasParaRegRegistro.size()-1).toString();
		        }
		        // A non-empty ColetillaWarning turns every error into a warning, just as SoloAviso
		        // does. The suffix is appended to NUM ERROR, e.g. "123" with suffix "1" becomes
		        // "1231".
		        if ((ColetillaWarning.length()==0)&&(!SoloAviso)){
		     	   // ====================================================
		     	   // He tenido error de verdad y no es un simple warning
		     	   // ====================================================
		     		if ((!lEsReglaRegistro)&&(ListaTablasParaRegRegistro!=null))ListaTablasParaRegRegistro.set(ListaTablasParaRegRegistro.size()-2,"0");
		     	   Correcto = false;
		     	   gestorFichero.addError(LineaFich, err);
		        }
		        else{
		     	   numError =err.getPropiedad("NUM ERROR");
		     	   err.setPropiedad("NUM ERROR",numError.toString()+ColetillaWarning);
		     	   gestorFichero.addWarning(LineaFich, err);
		     	   numError = null;
		        }
				// ==============================================================================
				// Antes de salir debo ver si he superado el número máximo de errores por fichero
				// ==============================================================================
				err = null;
				// The limit is checked after each entry. Reaching it clears the imported-record
				// counts and returns false; callers turn that into a rollback and the "CORTAR
				// EJECUCION SIN MAS" exception.
				if (gestorFichero.errCount()>=gestorFichero.getMaxErrores()){
					superoNumeroMaximoErrores=true;
				   gestorFichero.clearRegistrosImportados();
				   // ===============================
				   // Salgo.
				   // ===============================
				   return false;
				}
		    }
		    return true;
		}
		catch (Exception e)	{
			mostrarError("CapturaErroresMotor",e.toString());
			gestorFichero.clearRegistrosImportados();
		   return false;
		}
		finally{
			numError = null;
		}
	}
	protected String formateaValor(String Valor,HashMap HT)
	{
		try{
			String retorno=Valor;
			String Tipo="";
			try{
				// Without TIPODATO, or when translating it fails, the value is returned unchanged.
				Tipo = Gestor.traduceCadena(HT.get("TIPODATO").toString());
			}catch (Exception e){
				return retorno;
		    }
			if (Tipo.toUpperCase().indexOf("VALORES") == 0)
			{
				// Example: "VALORES:A=1:B=2" maps A to 1 and B to 2. The leading "VALORES" piece
				// has no "=" and is skipped, and an unmatched value is returned as read.
				String[] ValoresDisponibles = StringUtility.split(Tipo,":");
				for (int i = 0; i < ValoresDisponibles.length; i++)
				{
					String[] ValorNumeroDelCampo = StringUtility.split(ValoresDisponibles[i],"=");
					if ((ValorNumeroDelCampo.length == 2)&& (Valor.compareTo(FuncionesUtiles.desCodificaCadena(ValorNumeroDelCampo[0])) == 0)){
						retorno = FuncionesUtiles.desCodificaCadena(ValorNumeroDelCampo[1]);
						return retorno;
					}
				}
			}
			else if (Tipo.toUpperCase().indexOf("CONV_FECHA") == 0)
			{
				// Empty values are not converted. Values shorter than 12 characters throw and are
				// returned unchanged after the catch reports them.
				if (Valor.length()!=0)
					retorno = TransformarFecha(Valor);

				return retorno;
			}
	        else if (Tipo.toUpperCase().indexOf("CTE") == 0)
			{
				// "CTE:X" ignores the value read and always yields the decoded X; substring(4)
				// drops the prefix and one separator.
				return FuncionesUtiles.desCodificaCadena(Tipo.substring(4));
			}
	        else if (Tipo.toUpperCase().indexOf("FUNCION") == 0)
			{
			   // "FUNCION:Clase,Metodo,p1,p2" calls Metodo on Clase with the value and p1, p2. The
			   // result can be null when the call fails.
			   retorno = ejecutaMetodoDeClase(Tipo.substring(8).split(","),Valor);
			}
			return retorno;
		}
		catch (Exception e){
			mostrarError("formateaValor",e.toString());
		}
		return Valor;
	}
	private String TransformarFecha(String Valor)
	{
		// ==============================
		// Día (2), mes en letra (10) y año
		// ==============================
		String FechaXXI=Valor.substring(12)+ convierteMesenNumero(Valor.substring(2,12))+Valor.substring(0,2);
		return FechaXXI;
	}
public static String convierteMesenNumero(String Mes) {
	
		// intern() makes == behave like an equality test against these literals. Names must be
		// upper case: "marzo" gives "00".
		if(Mes.trim().intern()=="ENERO")
			return "01";
		if(Mes.trim().intern()=="FEBRERO")
			return "02";
		if(Mes.trim().intern()=="MARZO")
			return "03";
		if(Mes.trim().intern()=="ABRIL")
			return "04";
		if(Mes.trim().intern()=="MAYO")
			return "05";
		if(Mes.trim().intern()=="JUNIO")
			return "06";
		if(Mes.trim().intern()=="JULIO")
			return "07";
		if(Mes.trim().intern()=="AGOSTO")
			return "08";
		if(Mes.trim().intern()=="SEPTIEMBRE")
			return "09";
		if(Mes.trim().intern()=="OCTUBRE")
			return "10";
		if(Mes.trim().intern()=="NOVIEMBRE")
			return "11";
		if(Mes.trim().intern()=="DICIEMBRE")
			return "12";
		return "00";
	}
protected String formateaValorBigDecimal(String Valor, HashMap HT) {
		try{
			String retorno=Valor;
			
			String Tipo="";
			try{
				Tipo = Gestor.traduceCadena(HT.get("TIPODATO").toString());
			}catch (Exception e){
				return retorno;
			}
			
			
			
			if (Tipo.toUpperCase().indexOf("VALORES") == 0)
			{
				String[] ValoresDisponibles = StringUtility.split(Tipo,":");
				for (int i = 0; i < ValoresDisponibles.length; i++)
				{
					String[] ValorNumeroDelCampo = StringUtility.split(ValoresDisponibles[i],"=");
					if ((ValorNumeroDelCampo.length == 2)&& (Valor.compareTo(FuncionesUtiles.desCodificaCadena(ValorNumeroDelCampo[0])) == 0)){
						retorno = FuncionesUtiles.desCodificaCadena(ValorNumeroDelCampo[1]);
						return retorno;
					}
				}
			}
	        else if (Tipo.toUpperCase().indexOf("CTE") == 0)
			{
				return FuncionesUtiles.desCodificaCadena(Tipo.substring(4));
			}
	        else if (Tipo.toUpperCase().indexOf("FUNCION") == 0)
			{
			   retorno = ejecutaMetodoDeClase(Tipo.substring(8).split(","),Valor);
			}
			return retorno;
		}
		catch (Exception e){
			mostrarError("formateaValorBigDecimal",e.toString());
		}
		return Valor;
	}


	private String ejecutaMetodoDeClase(String[] ClaseMetodo,String Dato){
		String Clase="";
		String Metodo="";
		try{
			// Fewer than two elements throws here; the outer catch reports it and the value comes
			// back unchanged.
			Clase=ClaseMetodo[0];
			Metodo=ClaseMetodo[1];
			// ====================================================================================
			// En un primer momento hago caché y si la clase con su método ya la poseo dispongo de ella
			// ====================================================================================
			if (cacheClasesParaFunciones==null){
				// ====================================================================================
				// Si cache de clases para métodos vacia hay que ir a por ella
				// ====================================================================================
				cacheClasesParaFunciones=new HashMap();
			}
			// The target method must take (String, Object[]) and is invoked on the object loaded
			// from the jar.
			Class[] tipoParametros={String.class, Object[].class};
			Object ClaseaEjecutar=null;
			Method metodo=null;
			ArrayList cache=null;
			// The cache key upper-cases the class name but keeps the method name as written.
			cache=(ArrayList)cacheClasesParaFunciones.get(Clase.toUpperCase()+"."+Metodo);
			if (cache==null){
				ClaseaEjecutar=GeneradorDinamicoClases.loadClassFromJarFile(gestorFichero.getRutaJar(),Clase);
				if (ClaseaEjecutar==null) throw new Exception("Imposible encontrar clase");
				try{
				    metodo=ClaseaEjecutar.getClass().getMethod(Metodo,tipoParametros);
				}
				catch  (Exception e){
					throw new Exception("Imposible encontrar método");
				}
			}
			else{
				ClaseaEjecutar=cache.get(0);
			    if (ClaseaEjecutar==null)	throw new Exception("Imposible encontrar clase");
			    metodo=(Method)cache.get(1); 
				if (metodo==null)throw new Exception("Imposible encontrar método");
			}
			// ====================================================================================
			// Ya he encontrado la clase y el método si no los tenía en caché
			// ====================================================================================
			ArrayList param=new ArrayList();
			// ====================================================================================
			// Ahora voy a tomar los parámetros a partir del tercer elemento inclusive
			// ====================================================================================
			for (int i=2;i<ClaseMetodo.length;i++)param.add(ClaseMetodo[i]);
		    try{
				// A null result or a failed call leaves Dato null. If the class or method cannot
				// be found, the outer catch reports it and Dato is returned unchanged.
				Dato=metodo.invoke(ClaseaEjecutar,Dato,param.toArray()).toString();
		    }
		    catch (Exception e){
		    	mostrarError("ejecutaMetodoDeClase","\""+Clase+"."+Metodo+"()\" : "+e.toString());
		    	Dato=null;
		    }
		    // An entry is cached once lookup succeeded, even if this call failed, so later calls
		    // skip loading the class again.
		    if (cache==null){
		    	cache=new ArrayList();
		    	cache.add(ClaseaEjecutar);
		    	cache.add(metodo);
				cacheClasesParaFunciones.put(Clase.toUpperCase()+"."+Metodo,cache);
		    }
		}
		catch (Exception e){
			mostrarError("ejecutaMetodoDeClase","\""+Clase+"."+Metodo+"()\" : "+e.toString());
		}
		return Dato;
	}
	public GestorFicheros getGestorFichero(){
		return gestorFichero;
	}
	// Trabajo con un caché de clases los métodos asociados a los campos transXXX y Formatos de vuelta
	private HashMap cacheClasesParaFunciones=null;
}
