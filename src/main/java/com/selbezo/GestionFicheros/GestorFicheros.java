package com.selbezo.GestionFicheros;

import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.Importacion.transformaciones;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.Utilidades.FicherosIntermedios;
import com.selbezo.Utilidades.FuncionesUtiles;
import com.selbezo.Utilidades.GestorLog;
import com.selbezo.Utilidades.StringUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GestorFicheros implements com.selbezo.GestionFicheros.IGestorFicheros {

	//Parametros por defecto
	/**
	 * Si el usuario asignó un máximo de errores, fijamos el parámetro con ese valor, si no, el máximo.
	 */
	private int MaxErrores = Integer.MAX_VALUE;
	
	/**
	 * Obtiene el manejador del fichero intermedio
	 */
	private FicherosIntermedios gestorFicherosIntermediosDatos = null;
	
	private FicherosIntermedios gestorFicherosIntermediosDatosAdicionales = null;
	
	//Listados
	/**
	 * Almcén el listado de errores detectados durante el proceso.
	 */
	private ArrayList ListadoErrores = new ArrayList();
	
	/**
	 * Almcén el listado de ADVERTENCIAS detectados durante el proceso.
	 */
	private ArrayList ListadoWarning = new ArrayList();
	
	/**
	 * Almacen el número total de errores encontrados.
	 */
	private int ContadorErrores = 0;
	
	/**
	* Ruta del fichero de datos auxiliares
	*/
	private String rutaFicheroDatosAuxiliares = "";
	
	/**
	 * Referencia al Jar que almacena las clases suministradas por el cliente para gestionar los idiosincrasies del fichero.
	 */
	private String rutaJar = "";
	
	
	/**
	 * Suministro de la traducción de errores al Gestor de Gestor de Ficheros.
	 */
	private String[] nombreFicheroTraducciones = null;
	
	
	/**
	 * Nombre de la clase que contiene el código de validación de secuencias y conjunto de códigos de 
	 * validaciones entre registros
	 */
	private String nombreClaseValidacionesSecuencia = "com.selbezo.GestionFicheros.Importacion.BOE.ValidacionSecuencias";
	
	/**
	 * Nombre de la clase que contiene el código de las transformaciones
	 */
	private String nombreClaseTransformaciones = "com.selbezo.GestionFicheros.Importacion.transformaciones";
	
	//Objeto con las disntintas clases
	/**
	 * Almacena la referencia de la clase externa<BR> que incluye las validaciones de secuencia e interregistros
	 */
	private Object claseValidacionesSecuencia = null;
	
	
	/**
	 * Almacena la referencia de la clase externa<BR> que incluye las transformaciones
	 */
	private Object claseTransformaciones = null;
	
	/**
	 * Puntero a la clase encargada de controlar todo lo relacionado con el tratamiento de erroes y traducción
	 */
	private Object gestorTraducciones = null;
	
	
	//Variables Transformacion
	/**
	* Utilizadas para la gestión de las transformaciones
	*/
	private String[] Listado = null;
	private String Valor = "";
	private int IteradorTrans = 0;
	private String Coletilla = "";
	
	/**
	 * Utilizados para la gestión de totales importados en cada tipo de registro 
	 */
	private HashMap listadoTotalesImportados = null;
	
	/**
	 * Utilizados para la gestión de totales leídos en cada tipo de registro
	 */
	private HashMap listadoTotalesLeidos = null;
	
	private ArrayList progressListenerList = null;
	
	public boolean fueCancelado = false;
	private GestorPrincipal gp=null;
	

	///////////////
	//Constructores
	///////////////
	
	public GestorFicheros(GestorPrincipal gp) {
		this.gp=gp;
		this.fueCancelado = false;
		this.listadoTotalesImportados = new HashMap();
		this.listadoTotalesLeidos = new HashMap();
		this.progressListenerList = new ArrayList();
		// Each instance owns its own pair of intermediate-file handlers, one for the main data and
		// one for the additional data.
		this.gestorFicherosIntermediosDatos = new FicherosIntermedios();
		this.gestorFicherosIntermediosDatosAdicionales = new FicherosIntermedios();
	}
	
	
	public GestorPrincipal getGestorPrincipal(){
		return this.gp;
	}
	
	public InputStream[] getFicheroGestorTraducciones() {
		try {
			if (nombreFicheroTraducciones==null) throw new Exception("Desconozco el fichero a tratar");
			return getFicheroGestorTraducciones(nombreFicheroTraducciones);
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::getFicheroGestorTraducciones " + e.toString());
		return null; //Se produjo un error;
		}
	}
	
	public InputStream[] getFicheroGestorTraducciones(String[] nombreFicheroTraducciones) {
		InputStream[] res = null;
		try {
			if (nombreFicheroTraducciones==null) throw new Exception("Desconozco el fichero a tratar");
			res = new InputStream[nombreFicheroTraducciones.length];
			for (int i = 0; i<nombreFicheroTraducciones.length;i++) {
				res[i] = FuncionesUtiles.getRecurso(nombreFicheroTraducciones[i],rutaJar);
			}
				//Si todo fue bien, asignamos la ruta
				this.nombreFicheroTraducciones = nombreFicheroTraducciones;
				return res;
		}
		catch (Exception e) {
			// Each close has its own try, so a slot left null by the failing entry does not stop
			// the earlier streams from being closed.
			if (res!=null) for (int i = 0; i<res.length;i++) try {res[i].close();} catch (Exception ex) {}
			GestorLog.mostrarERROR("GestionFicheros::getFicheroGestorTraducciones " + e.toString());
		return null; //Se produjo un error;
		}
	}
	
	
	public Object getGestorTraducciones() {return gestorTraducciones;}
	public void setGestorTraducciones(Object gestorTraducciones) {this.gestorTraducciones = gestorTraducciones;}
	
	
	///////////
	//Métodos
	///////////
	public void setMaxErrores(int MaxErrores) {this.MaxErrores = MaxErrores;}
	public int getMaxErrores() {return MaxErrores;}

	public void setRutaJar(String rutaJar){this.rutaJar = rutaJar;}
	public String getRutaJar(){return rutaJar;}	
	
	public void setRutaDatosAdicionales (String rutaFicheroDatosAuxiliares) {
		// A null path is ignored and the previous value is kept, so the field is never null.
		if (rutaFicheroDatosAuxiliares!=null) this.rutaFicheroDatosAuxiliares = rutaFicheroDatosAuxiliares;
	}

	public String getRutaDatosAdicionales(){return rutaFicheroDatosAuxiliares;}	

	/**
	 * Asigna el nombre con el mapa de traducción y sustituye el valor de un posible anterior asignación
	 */
	public void setnombreFicheroTraducciones(String nombreFichero) {
		// Clearing first makes the given name the only entry, instead of appending it to the list.
		nombreFicheroTraducciones = null;
		addnombreFicheroTraducciones(nombreFichero);
	}


	/**
	 * Añade el nombre del fichero con el mapa de traducción al listado de la propiedad 
	 * nombreFicheroTraducciones; si el listado no existe, se crea
	 */
	public void addnombreFicheroTraducciones(String nombreFichero) {
		if (nombreFicheroTraducciones==null) {
			nombreFicheroTraducciones = new String[1];
		}
		else {
		// The array grows by one on each call and keeps insertion order, so the last name added
		// ends up at the highest index.
		String[] aux = new String[nombreFicheroTraducciones.length+1];
		for (int i=0;i<aux.length-1;i++) {
			aux[i] = nombreFicheroTraducciones[i];
		}
		nombreFicheroTraducciones = aux;
		aux=null;
		}
		nombreFicheroTraducciones[nombreFicheroTraducciones.length-1] = nombreFichero;		
	}
	
	/**
	 * Obtiene los nombres de los ficheros de traducción
	 */
	public String[] getnombreFicheroTraducciones(){return nombreFicheroTraducciones ;}

	/**
	 * Asigna el nombre de la clase donde residen las validaciones de secuencia e interregistros 
	 * Si se actualiza el valor. La propiedad 'claseValidacionesSecuencia' se marca a nula
	 */
	public void setnombreClaseValidacionesSecuencia(String nombreClaseValidacionesSecuencia){
		claseValidacionesSecuencia = null;//Si forzamos el cambio, eliminamos la instancia anterior
		this.nombreClaseValidacionesSecuencia = nombreClaseValidacionesSecuencia;}
	public String getnombreClaseValidacionesSecuencia(){return nombreClaseValidacionesSecuencia;}

	/**
	 * Asigna el nombre de la clase donde residen las transformaciones 
	 * Si se actualiza el valor. La propiedad 'claseTransformaciones' se marca a nula
	 */
	public void setnombreClaseTransformaciones(String nombreClaseTransformaciones){
		claseTransformaciones = null;//Si forzamos el cambio, eliminamos la instancia anterior
		this.nombreClaseTransformaciones = nombreClaseTransformaciones;}
	public String getnombreClaseTransformaciones(){return nombreClaseTransformaciones;}


////////////////////////////////
//Funciones que interactuan con las clases y accedemos a través del Manejador de Transferencia
////////////////////////////////

	/**
	 * Devuelve una referencia a la clase Transformaciones<BR> 
	 * El nombre de la clase/package esta definido previamente en  'nombreClaseTransformaciones'
	 */
	public Object getClaseTransformaciones() {
		try {
			// A null or empty class name means there are no transformations, and no loading is
			// attempted.
			if (nombreClaseTransformaciones==null) return null; //Si no definimos la clase, tratamos como nulo
			if (nombreClaseTransformaciones.length()==0) return null;  //Si no definimos la clase, tratamos como nulo
			
			// The instance is loaded once and cached. The setter clears the cache so the next call
			// loads the newly named class. Any load failure returns null and leaves the cache
			// empty, so the load is tried again on the next call.
			if (claseTransformaciones==null) {
				claseTransformaciones = FuncionesUtiles.getClase(nombreClaseTransformaciones,rutaJar);
			}
			return claseTransformaciones;
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::getClaseTransformaciones " + e.toString());
		return null; //Se produjo un error;
		}
	}

	/**
	 * Devuelve una referencia a la clase Validaciones de secuencia e interregistros<BR> 
	 * El nombre de la clase/package esta definido previamente en  'nombreClaseValidacionesSecuencia'
	 */
	public Object getClaseValidacionesSecuencia() {
		try {
			if (nombreClaseValidacionesSecuencia==null) return null; //Si no definimos la clase, tratamos como nulo
			if (nombreClaseValidacionesSecuencia.length()==0) return null;  //Si no definimos la clase, tratamos como nulo
	
			// This uses the same lazy caching as getClaseTransformaciones, and the cache is
			// cleared by setnombreClaseValidacionesSecuencia.
			if (claseValidacionesSecuencia==null) {
				claseValidacionesSecuencia = FuncionesUtiles.getClase(nombreClaseValidacionesSecuencia,rutaJar);
			}
			return claseValidacionesSecuencia;
		}
		catch (Exception e) {
		    GestorLog.mostrarERROR("GestionFicheros::getClaseValidacionesSecuencia " + e.toString());
		return null; //Se produjo un error;
		}
	}
	
	
	//////////////////
	//Funciones transformadoras
	//////////////////
	/**
	 * Permite cargar un listado de trnasformaciones sobre un registro
	 * paravalor suministrado<BR>
	 * Si la ejecución fue correcta devuelve un true
	 */
	public boolean transfCargaTransformaciones(String valor,String transformaciones) {
		try {
			this.Coletilla = "";
			this.IteradorTrans = 0;
			this.Valor = valor;
			// The whole list is upper-cased before it is split on ';'. A null list fails here and
			// the method returns false.
			this.Listado = StringUtility.split(transformaciones.toUpperCase(), ";");
			return true;
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::transfCargaTransformaciones " + e.toString());
		return false; //Se produjo un error;
		}
	}

	/**
	 * Permite actualizar el nuevo valor a aplicar sobre la trnasformaciones
	 */
	public void setValor(String valor){this.Valor = valor;}

	/**
	 * Obtiene el valor<BR> que suministra un tansformador<BR>
	 * El nombre del transformador se suministró previamente en  'transfCargaTransformaciones'
	 * @return null : Se lanza cuando ya no quedan transformaciones o se produjo un error<BR> 
	 * @return string : Valor resultante de la transformación
	 */
	public String transfDameSiguienteTransformacion() {
		try {
			this.Coletilla = "";//Inicializo el contenido de la coletilla
			
			// The counter is advanced before the bounds check, so it is 1-based and
			// Listado[IteradorTrans-1] is the step being run; once all steps are used, every
			// further call returns null. Calling this before transfCargaTransformaciones leaves
			// Listado null, which ends in the catch and also returns null.
			this.IteradorTrans++;
			if (this.IteradorTrans > this.Listado.length) return null;
			String res="";
			if (this.claseTransformaciones==null) {
				// getClaseTransformaciones stores the instance in claseTransformaciones, so the
				// field is non-null on the next line whenever this check passes.
				if (this.getClaseTransformaciones()==null) return null;
			}
			// The loaded class must be assignable to transformaciones; any other type fails the
			// cast and the call returns null.
			res = ((transformaciones)this.claseTransformaciones).ejecutarTransformacion(this.Valor, this.Listado[this.IteradorTrans-1]);
			//Comprobamos la coletilla
			int i=res.indexOf(':');
			if (i==-1) return res;
			
			this.Coletilla = res.substring(0,i);//Asignamos la coletilla
			res = res.substring(i+1);
			return res;
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::transfDameSiguienteTransformacion " + e.toString());
		return null; //Se produjo un error;
		}
	}

	/**
	 * Obtiene si existe, la coletilla en la trnasformación. Para ello el valor debe estar separado del identificador
	 * de la coletilla por :
	 */
	public String transfDameColetilla() {
		return this.Coletilla;
	}

	
	///////////
	//control de lecturas
	//////////
	
	/**
	 * Elimina el último error del listado
	 */
	public void borraUltimoError() {
		// At least one error must be recorded; on an empty list remove(-1) throws.
		this.ListadoErrores.remove(this.ListadoErrores.size()-1);
		this.ContadorErrores--;
	}
	/**
	 * Elimina el último Warning del listado
	 */
	public void borraUltimoWarning() {
		this.ListadoWarning.remove(this.ListadoWarning.size()-1);
		// Counted warnings are added to ContadorErrores as well (see addWarning), so removing one
		// decrements the same shared counter.
		this.ContadorErrores--;
	}
	public void addError(String localizacion, String error, boolean contar) {
		// With contar false nothing is recorded at all. This differs from the RegError overload,
		// which still stores the entry and only skips the count.
		if (!contar) return;
		
		RegError aux =new RegError();
		aux.setIdError(error);
		this.addError(localizacion,aux);
		aux = null;
	}	
	public void addError(String localizacion, String error) {
		this.addError(localizacion, error, true);
	}
	
	
	public void addWarning(String localizacion, String error, boolean contar) {
		if (!contar) return;
		
		RegError aux =new RegError();
		aux.setIdError(error);
		this.addWarning(localizacion,aux);
		aux = null;
	}	
	public void addWarning(String localizacion, String error) {
		this.addWarning(localizacion, error, true);
	}
	
	
	public void addError(String localizacion, RegError error, boolean contar) {
		if (contar) this.ContadorErrores++;
		error.setPropiedad("Localizacion",localizacion);
		this.ListadoErrores.add(error);
	}
	public void addError(String localizacion, RegError error) {
		this.addError(localizacion,error,true);
	}

	public void addWarning(String localizacion, RegError error, boolean contar) {
		if (contar) this.ContadorErrores++;
		error.setPropiedad("Localizacion",localizacion);
		this.ListadoWarning.add(error);
	}
	
	public void addWarning(String localizacion, RegError error) {
		this.addWarning(localizacion,error,true);
	}

	
	
	public int errCount(){return this.ContadorErrores;}

	
	public ArrayList getListaErrores(){return this.ListadoErrores;}
	public ArrayList getListaWarning(){return this.ListadoWarning;}



	
	/**
	 * This resets the counter and both lists but leaves the per-record totals untouched.
	 */
	public void errClear(){this.ContadorErrores = 0; this.ListadoErrores.clear(); this.ListadoWarning.clear();}	
	public HashMap getEstadisticasTotales() {
		HashMap res = new HashMap();
		// These are the same map objects this instance updates, so later changes to the totals are
		// visible through the returned map.
		res.put("IMPORTADOS",listadoTotalesImportados);
		res.put("LEIDOS",listadoTotalesLeidos);		
		return res;
	}
	
	/**
	 * Only the imported totals are cleared; the read totals are kept.
	 */
	public boolean clearRegistrosImportados(){this.listadoTotalesImportados.clear(); return true;}
	
	public boolean actualizaRegistroImportadoLeido(String Registro, int total, boolean leido) throws Exception{
		Object aux=null;
		// Keys are upper-cased on every access, so "abc" and "ABC" share one count. A null
		// Registro throws here, and the add/remove wrappers turn that into false.
		if (leido) aux = this.listadoTotalesLeidos.get(Registro.toUpperCase());
		else aux = this.listadoTotalesImportados.get(Registro.toUpperCase());
		int prev = 0;
		if (aux !=null) prev = ((Integer)aux).intValue();
		// The stored value is the running sum. Once it reaches zero or below, the key is removed,
		// so the maps only hold positive counts. For example, 1 stored plus -1 gives 0 and drops
		// the key, and removing a key that is absent gives -1, which is also a removal.
		total = prev + total;
		if (total > 0) {
			if (leido) this.listadoTotalesLeidos.put(Registro.toUpperCase(), new Integer(total));
			else this.listadoTotalesImportados.put(Registro.toUpperCase(), new Integer(total));
		}
		else {
			if (leido) this.listadoTotalesLeidos.remove(Registro.toUpperCase());
			else this.listadoTotalesImportados.remove(Registro.toUpperCase());
		}
		return true;		
	}
	public boolean addRegistroImportado(String Registro) {
		try {
			return this.actualizaRegistroImportadoLeido(Registro, 1, false);
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::addRegistroImportado : " + e.toString());
		return false; //Se produjo un error;
		}
	}
	public boolean removeRegistroImportado(String Registro) {
		try {
			return this.actualizaRegistroImportadoLeido(Registro, -1, false);		
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::removeRegistroImportado : " + e.toString());
		return false; //Se produjo un error;
		}
	}

	public boolean addRegistroLeido(String Registro) {
		try {
			return this.actualizaRegistroImportadoLeido(Registro, 1, true);
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::addRegistroLeido : " + e.toString());
		return false; //Se produjo un error;
		}
	}
	
	public boolean removeRegistroLeido(String Registro) {
		try {
			return this.actualizaRegistroImportadoLeido(Registro, -1, true);		
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GestionFicheros::removeRegistroLeido : " + e.toString());
		return false; //Se produjo un error;
		}
	}
	
	public void addProgressListener(IProgressListener p) {
		this.progressListenerList.add(p);
	}
	
	public void fireProgressEvent() {
		fireProgressEvent(1);
	}

	public void fireProgressEvent(int progreso) {
		Iterator listeners = progressListenerList.iterator();
		while(listeners.hasNext()) {
			((IProgressListener)listeners.next()).progressPerformed(progreso);
		}
	};
	
	public void fireProgressEvent(int inicio, int fin) {
		Iterator listeners= progressListenerList.iterator();
		while(listeners.hasNext()){
			// Unequal bounds signal the start of a range and equal bounds signal its end. Each
			// listener receives exactly one of the two calls.
			if (inicio != fin) {
				((IProgressListener)listeners.next()).progressInit(inicio,fin);
			}
			else {
				((IProgressListener)listeners.next()).progressEnd(inicio,fin);
			}
		}
	};
	
	public FicherosIntermedios getGestorFichIntermediosDatos() { 
		return this.gestorFicherosIntermediosDatos;
	}
	
	public FicherosIntermedios getGestorFichIntermediosDatosAdicionales() { 
		return this.gestorFicherosIntermediosDatosAdicionales;
	}
	
	public boolean eliminarFicheroVirtual() { 
		
		// The && short-circuits, so the additional-data file is only removed when removing the
		// data file returned true.
		return this.gestorFicherosIntermediosDatos.eliminarFicheroVirtual() &&
		this.gestorFicherosIntermediosDatosAdicionales.eliminarFicheroVirtual();

		
	}

	public void cancelar() {

		this.fueCancelado = true;
		
	}


	public void clearTotales() {
		this.listadoTotalesImportados.clear();
		this.listadoTotalesLeidos.clear();		
	}


	public HashMap gettotalesLeidos() {
		
		return listadoTotalesLeidos;
	}




}
