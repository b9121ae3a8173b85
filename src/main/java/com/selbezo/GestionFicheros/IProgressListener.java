/*
 * Declares progress callbacks: init and end receive a start–end range, updates a single value.
 */
package com.selbezo.GestionFicheros;

public interface IProgressListener  {
	   public void progressPerformed(int progreso);
	   public void progressInit(int progresoInicial, int progresoFinal);
	   public void progressEnd(int progresoInicial, int progresoFinal);
		
	}
