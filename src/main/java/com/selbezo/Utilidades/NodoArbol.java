package com.selbezo.Utilidades;

import java.util.ArrayList;

/**
 * Nodo del árbol de tablas del motor.
 */
public class NodoArbol {

	private String nombreNodo = "";
	private NodoArbol parent = null;
	private ArrayList<NodoArbol> hijos = new ArrayList<NodoArbol>();

	public NodoArbol(String nombreNodo) {
		this.nombreNodo = nombreNodo;
	}

	public void addHijo(NodoArbol hijo) {
		hijo.parent = this;
		hijos.add(hijo);
	}

	public NodoArbol getParent() {return parent;}

	public String getNombreNodo() {return nombreNodo;}

	/**
	 * Busca a cualquier profundidad por debajo el nodo de ese nombre, sin distinguir mayúsculas.
	 * @return el nodo, o null si no existe
	 */
	public NodoArbol buscaHijo(String nombre) {
		for (NodoArbol hijo : hijos) {
			if (hijo.nombreNodo.compareToIgnoreCase(nombre) == 0) return hijo;
			NodoArbol encontrado = hijo.buscaHijo(nombre);
			if (encontrado != null) return encontrado;
		}
		return null;
	}
}
