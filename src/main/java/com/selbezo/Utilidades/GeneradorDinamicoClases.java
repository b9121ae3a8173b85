package com.selbezo.Utilidades;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class GeneradorDinamicoClases {

	/**
	 * Crea una instancia nueva de la clase indicada, tomada del jar si rutaJar no está vacía
	 * o del classpath en caso contrario.
	 * @return la instancia, o null si no se puede obtener
	 */
	public static Object loadClassFromJarFile(String rutaJar, String clase) {
		try {
			ClassLoader cargador = Thread.currentThread().getContextClassLoader();
			if (rutaJar != null && rutaJar.length() > 0) {
				cargador = new URLClassLoader(new URL[] {new File(rutaJar).toURI().toURL()}, cargador);
			}
			return Class.forName(clase, true, cargador).getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			GestorLog.mostrarERROR("GeneradorDinamicoClases::loadClassFromJarFile " + e.toString());
		return null;
		}
	}
}
