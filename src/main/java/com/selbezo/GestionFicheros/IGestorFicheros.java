package com.selbezo.GestionFicheros;

import java.util.HashMap;

public interface IGestorFicheros {

	
	public Object getGestorTraducciones() ;	public void setGestorTraducciones(Object gestorTraducciones) ;
	
	public void setMaxErrores(int MaxErrores) ;	public int getMaxErrores() ;

	public void setRutaJar(String rutaJar);	public String getRutaJar();	

	public void setRutaDatosAdicionales (String rutaFicheroDatosAuxiliares);	public String getRutaDatosAdicionales();	

	/**
	 * Asigna el nombre con el mapa de traducción y sustituye el valor de un posible anterior asignación
	 */
	public void setnombreFicheroTraducciones(String nombreFichero);

	/**
	 * Añade el nombre del fichero con el mapa de traducción al listado de la propiedad 
	 * nombreFicheroTraducciones; si el listado no existe, se crea
	 */
	public void addnombreFicheroTraducciones(String nombreFichero);

	/**
	 * Obtiene los nombres de los ficheros de traducción
	 */
	public String[] getnombreFicheroTraducciones();

	/**
	 * Asigna el nombre de la clase donde residen las validaciones de secuencia e interregistros 
	 * Si se actualiza el valor. La propiedad 'claseValidacionesSecuencia' se marca a nula
	 */
	public void setnombreClaseValidacionesSecuencia(String nombreClaseValidacionesSecuencia);	
	public String getnombreClaseValidacionesSecuencia();

	/**
	 * Asigna el nombre de la clase donde residen las transformaciones
	 * Si se actualiza el valor. La propiedad 'claseTransformaciones' se marca a nula
	 */
	public void setnombreClaseTransformaciones(String nombreClaseTransformaciones);	
	public String getnombreClaseTransformaciones();


	
	

	public HashMap getEstadisticasTotales();

	public HashMap gettotalesLeidos();
	
	public void clearTotales();
	
	public void addProgressListener(IProgressListener p);
	
	public boolean eliminarFicheroVirtual();

	public void cancelar();


}
