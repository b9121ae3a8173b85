package com.selbezo.Utilidades;

/**
 * Clases de caracteres de los registros de la AEAT.
 */
public class Validaciones {

	/**
	 * Alfabético: A-Z, Ñ, Ç y blanco.
	 */
	public static boolean esAlfabeticoAEAT(char caracter) {
		return (caracter >= 'A' && caracter <= 'Z') || caracter == 'Ñ' || caracter == 'Ç' || caracter == ' ';
	}

	public static boolean esAlfabeticoAEAT(String campo) {
		for (int i = 0; i < campo.length(); i++) {
			if (!esAlfabeticoAEAT(campo.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * Alfanumérico: los alfabéticos y 0-9.
	 */
	public static boolean esAlfanumericaAEAT(char caracter) {
		return esAlfabeticoAEAT(caracter) || (caracter >= '0' && caracter <= '9');
	}

	public static boolean esAlfanumericaAEAT(String campo) {
		for (int i = 0; i < campo.length(); i++) {
			if (!esAlfanumericaAEAT(campo.charAt(i))) return false;
		}
		return true;
	}

	public static boolean esNumericaAEAT(String campo) {
		for (int i = 0; i < campo.length(); i++) {
			if (campo.charAt(i) < '0' || campo.charAt(i) > '9') return false;
		}
		return true;
	}

	/**
	 * Numérico con signo: dígitos tras un '+', '-' o 'N' inicial opcional.
	 */
	public static boolean esnumericaConSignoAEAT(String campo) {
		if (campo.length() > 0 && "+-N".indexOf(campo.charAt(0)) != -1) campo = campo.substring(1);
		return esNumericaAEAT(campo);
	}
}
