/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * una entrada (partida) del motor: su tabla, su tipo de dato (Cadena, Entero, Doble, BigDecimal, Logico),
 * su valor inicial y su tipo de registro (el discriminante).
 */
package com.selbezo.Configuracion;

public class RegEntrada {

	private String partida;
	private String idTabla;
	private String tipoDato;
	private String valorInicial;
	private String tipoRegistro;

	public RegEntrada(String partida, String idTabla, String tipoDato, String valorInicial, String tipoRegistro) {
		this.partida = partida;
		this.idTabla = idTabla;
		this.tipoDato = tipoDato;
		this.valorInicial = valorInicial;
		this.tipoRegistro = tipoRegistro;
	}

	public String getPartida() {return partida;}
	public String getIdTabla() {return idTabla;}
	public String getTipoDato() {return tipoDato;}
	public String getValorInicial() {return valorInicial;}
	public String getTipoRegistro() {return tipoRegistro;}
}
