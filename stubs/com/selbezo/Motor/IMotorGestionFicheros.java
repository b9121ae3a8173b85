/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * los miembros del motor que usa la importación.
 */
package com.selbezo.Motor;

import java.util.ArrayList;
import java.util.HashMap;

public interface IMotorGestionFicheros extends IMotor {

	public void chequear(String regla, boolean conFlush);
	public int getUsarCacheSinEscribirOD();
	public void setUsarCacheSinEscribirOD(int estado);
	public String getDiscriminante();
	public void setDiscriminante(String discriminante);
	public void setflushCacheExcept(ArrayList tablas);
	public void commitDataBase();
	public boolean partidaModificada(String partida, String valor);
	public GestorPrincipal getGestorPrincipal();
	public TablaMotor getNodoPrincipal();
	public void moveIdFisico(long id, String tabla);
	public HashMap obtenerRegistroDatosTabla(String tabla);
	public String obtenerPartidaString(String partida);
	public long añadirRegistro(String tabla);
	public boolean flush(String tabla);
	public boolean flushEstablecerRegistro(HashMap valores, String tabla, long id);
	public boolean flushActualizarRegistro(String tabla);
}
