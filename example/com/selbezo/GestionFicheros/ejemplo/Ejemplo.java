/*
 * Builds a small engine whose tables, fields, Derby data source and two rules all hang off one
 * GestorPrincipal, then fills an in-memory Derby database with two clients and three invoices. It
 * runs the import, the record rules and the file rules in that order, printing the returned value
 * and the error and warning lists after each step. Finally it lists what ended up in the engine's
 * CLIENTE and FACTURA tables.
 */
package com.selbezo.GestionFicheros.ejemplo;

import com.selbezo.Configuracion.GestorConfiguracion;
import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.Importacion.ODBC.ReglasValidacion;
import com.selbezo.GestionFicheros.Importacion.ReglasDeclaracion;
import com.selbezo.GestionFicheros.Importacion.ReglasRegistro;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.Motor.Motor;
import com.selbezo.OrigenDatos.OrigenDatosDerby;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Ejemplo de uso de la librería, con el motor sustituto de stubs/: importa clientes y facturas de una base
 * de datos Derby, pasa las reglas de registro y de fichero e imprime lo que devuelve cada paso.
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		// El motor: sus tablas y entradas, su origen de datos y sus reglas
		GestorConfiguracion conf = new GestorConfiguracion();
		// Tables are added as DECLARACION, CLIENTE, FACTURA, each later call naming the table
		// added just before as its second argument.
		conf.addTabla("DECLARACION", null);
		conf.addTabla("CLIENTE", "DECLARACION");
		conf.addTabla("FACTURA", "CLIENTE");
		conf.addEntrada("CLI_CODIGO", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_NOMBRE", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("FAC_NUMERO", "FACTURA", "Entero", "0", "F");
		conf.addEntrada("FAC_IMPORTE", "FACTURA", "Doble", "0", "F");
		OrigenDatosDerby origenDatos = new OrigenDatosDerby("motor");
		GestorPrincipal gp = new GestorPrincipal();
		// The same gp is handed to Motor and to GestorFicheros, so both work with this
		// configuration and data source.
		gp.setClass("ClaseGestorConfiguracion", conf);
		gp.setClass("ClaseOrigenDatos", origenDatos);
		Motor motor = new Motor(gp);
		motor.registrarRegla("R_IMPORTE", TipoValidacionReglas.DispararReglasRegistro, "FACTURA", "FAC_IMPORTE > 0", "E10");
		// Client 2 is inserted with an empty name, the case this rule's expression tests.
		motor.registrarRegla("R_NOMBRE", TipoValidacionReglas.DispararReglasFichero, "CLIENTE", "CLI_NOMBRE <> ''", "E20");

		// La base de datos de origen: la factura 1002 no trae importe (lo repara TransRV), la 2001 lo trae mal
		Connection origen = DriverManager.getConnection("jdbc:derby:memory:origen;create=true");
		Statement st = origen.createStatement();
		st.execute("CREATE TABLE CLIENTES (ID INT, CODIGO VARCHAR(10), NOMBRE VARCHAR(40))");
		st.execute("CREATE TABLE FACTURAS (ID INT, IDCLIENTE INT, NUMERO INT, IMPORTE VARCHAR(10))");
		st.execute("INSERT INTO CLIENTES VALUES (1, 'C1', 'Ana'), (2, 'C2', '')");
		st.execute("INSERT INTO FACTURAS VALUES (1, 1, 1001, '150.5'), (2, 1, 1002, ''), (3, 2, 2001, 'abc')");

		GestorFicheros gf = new GestorFicheros(gp);
		gf.setnombreFicheroTraducciones("example/mapa.xml");

		ReglasValidacion importacion = new ReglasValidacion(gf, motor);
		// The import reads from the source connection; its added records feed the record-rule step
		// below, so it must run first.
		System.out.println("Importación: " + importacion.reglasDeValidacion(origen));
		mostrar(gf);
		System.out.println("Totales: " + gf.getEstadisticasTotales());
		// Record rules run only over the records the import just added.
		System.out.println("Reglas de registro: " + new ReglasRegistro(gf, motor).validar(importacion.getRegistrosAgregados()));
		mostrar(gf);
		System.out.println("Reglas de fichero: " + new ReglasDeclaracion(gf, motor).validar(null));
		mostrar(gf);

		System.out.println("Registros del motor:");
		for (String tabla : new String[] {"CLIENTE", "FACTURA"}) {
			ResultSet rs = origenDatos.ejecutaSQL("SELECT * FROM " + tabla + " ORDER BY ID");
			while (rs.next()) {
				String registro = "  " + tabla;
				// JDBC columns are numbered from 1, so the loop runs up to the column count
				// inclusive.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) registro += " " + rs.getMetaData().getColumnName(i) + "=" + rs.getObject(i);
				System.out.println(registro);
			}
		}
	}

	private static void mostrar(GestorFicheros gf) {
		mostrar("Error", gf.getListaErrores());
		mostrar("Warning", gf.getListaWarning());
	}

	/**
	 * The list is raw; every element is cast to RegError, so any other type makes the cast throw.
	 */
	private static void mostrar(String tipo, ArrayList lista) {
		for (Object o : lista) {
			RegError error = (RegError) o;
			// PARTIDA is appended in parentheses only when that property is set.
			System.out.println("  " + tipo + " en '" + error.getPropiedad("Localizacion") + "': NUM ERROR " + error.getPropiedad("NUM ERROR")
					+ (error.getPropiedad("PARTIDA") != null ? " (" + error.getPropiedad("PARTIDA") + ")" : ""));
		}
	}
}
