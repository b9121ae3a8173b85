package com.selbezo.Utilidades;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class FuncionesUtiles {

	/**
	 * Devuelve el recurso: la entrada del jar rutaJar si no está vacía, si no el recurso del classpath
	 * y, en último lugar, el fichero.
	 */
	public static InputStream getRecurso(String nombre, String rutaJar) throws Exception {
		if (rutaJar != null && rutaJar.length() > 0) {
			JarFile jar = new JarFile(rutaJar);
			try {
				ZipEntry entrada = jar.getEntry(nombre);
				if (entrada == null) throw new Exception("No encuentro " + nombre + " en " + rutaJar);
				return new ByteArrayInputStream(jar.getInputStream(entrada).readAllBytes());
			}
			finally {
				jar.close();
			}
		}
		InputStream res = Thread.currentThread().getContextClassLoader().getResourceAsStream(nombre);
		if (res != null) return res;
		return new FileInputStream(new File(nombre));
	}

	/**
	 * Devuelve una instancia nueva de la clase, del jar rutaJar o del classpath.
	 */
	public static Object getClase(String nombre, String rutaJar) {
		return GeneradorDinamicoClases.loadClassFromJarFile(rutaJar, nombre);
	}

	public static String Object2String(Object objeto) {
		if (objeto == null) return "";
		return objeto.toString();
	}

	/**
	 * Devuelve una lista nueva con los elementos de la primera y después los de la segunda; una lista nula cuenta como vacía.
	 */
	public static ArrayList concatenaArrayList(ArrayList primera, ArrayList segunda) {
		ArrayList res = new ArrayList();
		if (primera != null) res.addAll(primera);
		if (segunda != null) res.addAll(segunda);
		return res;
	}

	/**
	 * Deshace los escapes %XX (%3A, %3D, %2C...) que permiten poner ':' '=' ',' en un valor de TipoDato;
	 * el resto del texto queda igual.
	 */
	public static String desCodificaCadena(String cadena) {
		StringBuilder res = new StringBuilder();
		int i = 0;
		while (i < cadena.length()) {
			char c = cadena.charAt(i);
			if (c == '%' && i + 2 < cadena.length() && esHexadecimal(cadena.charAt(i + 1)) && esHexadecimal(cadena.charAt(i + 2))) {
				res.append((char) Integer.parseInt(cadena.substring(i + 1, i + 3), 16));
				i = i + 3;
			}
			else {
				res.append(c);
				i++;
			}
		}
		return res.toString();
	}

	private static boolean esHexadecimal(char c) {
		return Character.digit(c, 16) != -1;
	}
}
