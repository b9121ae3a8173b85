/*
 * Builds the engine fixture used by the import tests. It sets up a configuration with three nested
 * tables and their fields, a Derby data source, an engine with three registered rules, and a
 * GestorFicheros pointed at the translation map it is given. The configuration and data source are
 * registered in one GestorPrincipal before the Motor and the GestorFicheros are both built from
 * it. filas then reads rows back from the engine's database so tests can compare them as plain
 * lists.
 */
package com.selbezo.GestionFicheros;

import com.selbezo.Configuracion.GestorConfiguracion;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.Motor.Motor;
import com.selbezo.OrigenDatos.OrigenDatosDerby;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * El motor sustituto de las pruebas, como lo prepara quien usa la librería: DECLARACION (principal),
 * CLIENTE bajo ella y FACTURA bajo CLIENTE, con las reglas que nombra mapa.xml.
 */
class Entorno {

	/**
	 * Shared by all instances so that each fixture gets its own database name (motor1, motor2,
	 * ...), and two fixtures in one test, or in one run, never share a name.
	 */
	private static int bases = 0;

	GestorPrincipal gp = new GestorPrincipal();
	OrigenDatosDerby origenDatos;
	Motor motor;
	GestorFicheros gf;

	Entorno(String mapa) throws Exception {
		GestorConfiguracion conf = new GestorConfiguracion();
		conf.addTabla("DECLARACION", null);
		conf.addTabla("CLIENTE", "DECLARACION");
		conf.addTabla("FACTURA", "CLIENTE");
		conf.addEntrada("CLI_CODIGO", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_NOMBRE", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_ACTIVO", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_ALTA", "CLIENTE", "Entero", "0", "C");
		conf.addEntrada("CLI_ORIGEN", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_PAIS", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("CLI_TIPO", "CLIENTE", "Cadena", "", "C");
		conf.addEntrada("FAC_NUMERO", "FACTURA", "Entero", "0", "F");
		conf.addEntrada("FAC_IMPORTE", "FACTURA", "Doble", "0", "T");
		conf.addEntrada("FAC_MARCA", "FACTURA", "Cadena", "", "F");
		origenDatos = new OrigenDatosDerby("motor" + (++bases));
		gp.setClass("ClaseGestorConfiguracion", conf);
		gp.setClass("ClaseOrigenDatos", origenDatos);
		motor = new Motor(gp);
		// Each rule is given a name, a trigger type, the table it applies to, a condition over
		// that table's fields and the number that is reported when it fails.
		motor.registrarRegla("R_IMPORTE", TipoValidacionReglas.DispararReglasRegistro, "FACTURA", "FAC_IMPORTE > 0", "E10");
		motor.registrarRegla("R_AVISO", TipoValidacionReglas.DispararReglasWarning, "FACTURA", "FAC_IMPORTE < 1000", "W10");
		motor.registrarRegla("R_CLIENTES", TipoValidacionReglas.DispararReglasFichero, "CLIENTE", "CLI_NOMBRE IS NOT NULL", "E20");
		gf = new GestorFicheros(gp);
		gf.setnombreFicheroTraducciones(mapa);
	}

	/**
	 * Filas de la consulta sobre la base de datos del motor, cada una como lista de sus columnas.
	 */
	List<List<Object>> filas(String sql) throws Exception {
		List<List<Object>> res = new ArrayList<List<Object>>();
		// try-with-resources closes the ResultSet even if reading a column throws.
		try (ResultSet rs = origenDatos.ejecutaSQL(sql)) {
			while (rs.next()) {
				List<Object> fila = new ArrayList<Object>();
				// JDBC columns are numbered from 1, so the loop runs from 1 to the column count.
				// Values keep their JDBC types, so tests compare against Integer or Double values
				// such as 20241231 or 150.5 directly.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) fila.add(rs.getObject(i));
				res.add(fila);
			}
		}
		return res;
	}
}
