/*
 * End-to-end tests of ReglasValidacion, which imports an in-memory Derby source database into the
 * engine fixture from Entorno. Each test checks what ended up in the engine's tables, in the read
 * and imported counters, and in the error and warning lists. Each test builds a fresh source with
 * origen, optionally adding rows, and the mapa.xml variants are written to the temporary folder by
 * string replacement to switch one field's type or one warning attribute. salidaDeErrores captures
 * what the library prints to System.err, because some failures show up only there.
 */
package com.selbezo.GestionFicheros;

import static org.junit.jupiter.api.Assertions.*;

import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.Importacion.ODBC.ReglasValidacion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ImportacionTest {

	/**
	 * Incremented on every call so each source database gets its own in-memory name. create=true
	 * makes Derby create the database when connecting.
	 */
	private static int bases = 0;

	@TempDir
	Path dir;

	/**
	 * La base de datos de origen: dos clientes del ejercicio 2024 y uno del 2023, con sus facturas
	 * (la 1002 no trae importe), y las filas que añade la prueba.
	 */
	static Connection origen(String... filas) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:derby:memory:origen" + (++bases) + ";create=true");
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE CLIENTES (ID INT, CODIGO VARCHAR(10), NOMBRE VARCHAR(40), ACTIVO CHAR(1), ALTA VARCHAR(20), EJERCICIO INT)");
			st.execute("CREATE TABLE FACTURAS (ID INT, IDCLIENTE INT, NUMERO INT, IMPORTE VARCHAR(10))");
			// ALTA stores day, month name and year as fixed-width text, and IMPORTE is text too.
			// The expected engine rows show them turned into integers such as 20241231 and into
			// doubles. Extra rows are given as table plus VALUES and run after the INSERT INTO
			// prefix.
			st.execute("INSERT INTO CLIENTES VALUES (1, 'C1', 'Ana', 'S', '31DICIEMBRE 2024', 2024), (2, 'C2', 'Luis', 'N', '01ENERO     2025', 2024), (3, 'C3', 'Eva', 'S', '15MAYO      2023', 2023)");
			st.execute("INSERT INTO FACTURAS VALUES (1, 1, 1001, '150.5'), (2, 1, 1002, ''), (3, 2, 2001, '80'), (4, 3, 3001, '20')");
			for (String fila : filas) st.execute("INSERT INTO " + fila);
		}
		return conn;
	}

	static List<String> numeros(List lista) {
		List<String> res = new ArrayList<String>();
		// Renders each RegError as NUM ERROR:PARTIDA. A missing PARTIDA prints as null, as in
		// W01:null.
		for (Object error : lista) res.add(((RegError) error).getPropiedad("NUM ERROR") + ":" + ((RegError) error).getPropiedad("PARTIDA"));
		return res;
	}

	/**
	 * Lo que la librería escribe en la salida de errores mientras corre la acción.
	 */
	static String salidaDeErrores(Executable accion) throws Throwable {
		// System.err is swapped for an in-memory stream and restored in finally even if the action
		// throws, so later output goes back to the console. Autoflush and UTF-8 on both sides keep
		// the captured text complete and decodable.
		PrintStream anterior = System.err;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setErr(new PrintStream(salida, true, "UTF-8"));
		try {
			accion.execute();
		} finally {
			System.setErr(anterior);
		}
		return salida.toString("UTF-8");
	}

	/**
	 * Número de factura y código del cliente bajo el que quedó cada factura del motor.
	 */
	static List<List<Object>> facturasPorCliente(Entorno e) throws Exception {
		// FACTURA rows point to their CLIENTE through IDINF, so the join shows which client each
		// invoice was filed under.
		return e.filas("SELECT F.FAC_NUMERO, C.CLI_CODIGO FROM FACTURA F JOIN CLIENTE C ON F.IDINF = C.ID ORDER BY F.ID");
	}

	@Test
	void importaClientesYSusFacturas() throws Exception {
		Entorno e = new Entorno("mapa.xml");
		GestorFicherosTest.Progreso progreso = new GestorFicherosTest.Progreso();
		e.gf.addProgressListener(progreso);
		ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
		Connection conn = origen();
		List<Statement> sentencias = new ArrayList<Statement>();
		// The dynamic proxy forwards every Connection call to the real connection and records each
		// Statement it returns, prepared ones included. This lets the test check afterwards that
		// the import closed all of them.
		Connection vigilada = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (p, m, args) -> {
			Object res = m.invoke(conn, args);
			if (res instanceof Statement) sentencias.add((Statement) res);
			return res;
		});

		assertTrue(rv.reglasDeValidacion(vigilada, true));
		assertFalse(sentencias.isEmpty());
		assertTrue(sentencias.stream().allMatch(st -> {try {return st.isClosed();} catch (Exception ex) {return false;}}));
		// Three clients and four invoices are read and all of them are imported.
		assertEquals(Map.of("LEIDOS", Map.of("CLIENTE", 3, "FACTURA", 4), "IMPORTADOS", Map.of("CLIENTE", 3, "FACTURA", 4)), e.gf.getEstadisticasTotales());
		// The end value 7 is the 3 clients plus the 4 invoices. One step of 1 follows for each
		// record, and no end event is expected.
		assertEquals("inicio 0-7", progreso.eventos.get(0));
		assertEquals(List.of("paso 1", "paso 1", "paso 1", "paso 1", "paso 1", "paso 1", "paso 1"), progreso.eventos.subList(1, progreso.eventos.size()));
		assertEquals(0, e.gf.errCount());

		e.origenDatos.rollBack(true);
		List<List<Object>> clientes = e.filas("SELECT ID, CLI_CODIGO, CLI_NOMBRE, CLI_ACTIVO, CLI_ALTA, CLI_ORIGEN, CLI_PAIS, CLI_TIPO FROM CLIENTE ORDER BY ID");
		// The generated ID is dropped before comparing. The expected rows show ACTIVO rewritten as
		// text, ALTA as a yyyymmdd integer, ORIGEN built from country and code, and PAIS and TIPO
		// filled in.
		assertEquals(List.of(
				List.of("C1", "Ana", "Si", 20241231, "ES-C1", "ES", "PERSONA"),
				List.of("C2", "Luis", "No, nunca", 20250101, "ES-C2", "ES", "PERSONA"),
				List.of("C3", "Eva", "Si", 20230515, "ES-C3", "ES", "PERSONA")),
				clientes.stream().map(f -> f.subList(1, f.size())).toList());
		// Invoice 1002 has an empty IMPORTE and is stored as 0.0, in line with the 0:SIVACIO value
		// that the translation test reads for this field.
		assertEquals(List.of(List.of(1001, 150.5, "F-1001", "C1"), List.of(1002, 0.0, "F-1002", "C1"), List.of(2001, 80.0, "F-2001", "C2"), List.of(3001, 20.0, "F-3001", "C3")),
				e.filas("SELECT F.FAC_NUMERO, F.FAC_IMPORTE, F.FAC_MARCA, C.CLI_CODIGO FROM FACTURA F JOIN CLIENTE C ON F.IDINF = C.ID ORDER BY F.ID"));
		List<Object> idsClientes = clientes.stream().map(f -> f.get(0)).toList();
		// Per table, getRegistrosAgregados is expected to hold the engine IDs of the added rows in
		// insertion order.
		assertEquals(idsClientes, rv.getRegistrosAgregados().get("CLIENTE"));
		assertEquals(e.filas("SELECT ID FROM FACTURA ORDER BY ID").stream().map(f -> f.get(0)).toList(), rv.getRegistrosAgregados().get("FACTURA"));
	}

	@Test
	void camposExcluidosYFiltro() throws Exception {
		Entorno e = new Entorno("mapa.xml");
		ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
		// Tables are named by their source name, in any case. ACTIVO is not a FACTURAS column, so
		// only IMPORTE is left out there. Excluded fields arrive as nulls, which is why the
		// COALESCE is used.
		rv.excluyeCampoDeTabla("clientes", "NOMBRE");
		rv.excluyeCamposDeTabla("FACTURAS", new String[] {"ACTIVO", "IMPORTE"});
		// Filtering on 2024 keeps C1 and C2 and their three invoices, as the expected rows and
		// read counts show.
		rv.setFiltro("2024");
		assertTrue(rv.reglasDeValidacion(origen()));
		assertEquals(List.of(List.of("C1", ""), List.of("C2", "")), e.filas("SELECT CLI_CODIGO, COALESCE(CLI_NOMBRE, '') FROM CLIENTE ORDER BY ID"));
		assertEquals(List.of(List.of(1001, 0.0), List.of(1002, 0.0), List.of(2001, 0.0)), e.filas("SELECT FAC_NUMERO, COALESCE(FAC_IMPORTE, 0) FROM FACTURA ORDER BY ID"));
		assertEquals(Map.of("CLIENTE", 2, "FACTURA", 3), e.gf.gettotalesLeidos());
	}

	@Test
	void valorQueSigueMalYDiscriminanteDeTotales() throws Exception {
		// Each case uses a fresh fixture and a fresh source; only the discriminante setting
		// differs.
		for (boolean discriminante : new boolean[] {false, true}) {
			Entorno e = new Entorno("mapa.xml");
			ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
			if (discriminante) rv.establecerDiscriminanteParaReglasDeTotales();
			// The added client has an ALTA that is not a date, and the added invoice has an
			// IMPORTE that is not a number. Both rows are still stored, the invoice with a null
			// amount. Type errors name the field as PARTIDA. With the discriminante set only the
			// invoice error is listed, and the engine's discriminante is empty again afterwards.
			assertFalse(rv.reglasDeValidacion(origen("CLIENTES VALUES (4, 'C4', 'Mal', 'S', 'sin fecha', 2024)", "FACTURAS VALUES (5, 4, 4001, 'abc')")));
			assertEquals(discriminante ? List.of("TIPO DATO:FAC_IMPORTE") : List.of("TIPO DATO:CLI_ALTA", "TIPO DATO:FAC_IMPORTE"), numeros(e.gf.getListaErrores()));
			assertEquals("", e.motor.getDiscriminante());
			assertEquals(List.of(List.of(4001, "C4")), e.filas("SELECT F.FAC_NUMERO, C.CLI_CODIGO FROM FACTURA F JOIN CLIENTE C ON F.IDINF = C.ID WHERE F.FAC_IMPORTE IS NULL"));
			// Una importación sin errores tras otra con ellos, con el mismo objeto
			assertTrue(rv.reglasDeValidacion(origen()));
		}
	}

	@Test
	void registrosAgregadosPorTodosSusCampos() throws Exception {
		// Runs once with the data source reporting SQL support and once without, and expects the
		// same results both times.
		for (boolean sql : new boolean[] {true, false}) {
			Entorno e = new Entorno("mapa.xml");
			e.origenDatos.setSopportsSQL(sql);
			ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
			// A client that matches an existing one on all listed fields is not added again. The
			// second C1 row with the same name reuses the first, and invoice 4001 is filed under
			// it. C1 with another name gets its own row. One W01 warning is expected for the
			// merged record.
			rv.establecerCamposDeTablaConPosibilidadDeAgregar("cliente", new ArrayList(List.of("cli_codigo", "cli_nombre")));
			assertTrue(rv.reglasDeValidacion(origen("CLIENTES VALUES (4, 'C1', 'Ana', 'N', '01ENERO     2025', 2024), (5, 'C1', 'Otra', 'N', '01ENERO     2025', 2024)",
					"FACTURAS VALUES (5, 4, 4001, '10'), (6, 5, 5001, '10')")));
			assertEquals(List.of(List.of("C1", "Ana"), List.of("C2", "Luis"), List.of("C3", "Eva"), List.of("C1", "Otra")), e.filas("SELECT CLI_CODIGO, CLI_NOMBRE FROM CLIENTE ORDER BY ID"));
			assertEquals(List.of(List.of(1001, "C1"), List.of(1002, "C1"), List.of(2001, "C2"), List.of(3001, "C3"), List.of(4001, "C1"), List.of(5001, "C1")), facturasPorCliente(e));
			assertEquals(List.of(List.of(4001, "Ana")), e.filas("SELECT F.FAC_NUMERO, C.CLI_NOMBRE FROM FACTURA F JOIN CLIENTE C ON F.IDINF = C.ID WHERE F.FAC_NUMERO = 4001"));
			assertEquals(List.of("W01:null"), numeros(e.gf.getListaWarning()));
			// The warning number is matched regardless of case.
			assertTrue(rv.existeWarning("w01"));
			assertFalse(rv.existeWarning("W02"));
			// Five source clients give 4 imported because the merged one is not counted, while all
			// 6 invoices are counted.
			assertEquals(Map.of("CLIENTE", 4, "FACTURA", 6), e.gf.getEstadisticasTotales().get("IMPORTADOS"));
		}
	}

	@Test
	void laBusquedaDelRegistroAgregadoQueFallaNoAñadeOtro() throws Throwable {
		// CLI_ALTA es entera en el motor y la búsqueda la compara con el valor de origen, sin convertir
		Entorno e = new Entorno("mapa.xml");
		ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
		rv.establecerCamposDeTablaConPosibilidadDeAgregar("cliente", new ArrayList(List.of("cli_codigo", "cli_alta")));
		// The import returns false, the SQLSyntaxErrorException is printed to the error output,
		// and CLIENTE stays empty.
		String errores = salidaDeErrores(() -> assertFalse(rv.reglasDeValidacion(origen("CLIENTES VALUES (4, 'C1', 'Ana', 'S', '31DICIEMBRE 2024', 2024)"))));
		assertTrue(errores.contains("SQLSyntaxErrorException"), errores);
		assertEquals(List.of(), e.filas("SELECT ID FROM CLIENTE"));
	}

	@Test
	void funcionesDistintasDeUnaMismaClase() throws Exception {
		// CTE:PERSONA becomes a FUNCION on doblar, so the expected CLI_TIPO is the ACTIVO value
		// written twice: S gives SS and N gives NN. FAC_MARCA is expected to stay F- followed by
		// the number.
		Path mapa = Files.writeString(dir.resolve("funciones.xml"), new String(GestorTraduccionesTest.recurso("mapa.xml"), "UTF-8").replace("CTE:PERSONA", "FUNCION:com.selbezo.GestionFicheros.FuncionesDePrueba,doblar"));
		Entorno e = new Entorno(mapa.toString());
		assertTrue(new ReglasValidacion(e.gf, e.motor).reglasDeValidacion(origen()));
		assertEquals(List.of(List.of("SS", "F-1001"), List.of("SS", "F-1002"), List.of("NN", "F-2001"), List.of("SS", "F-3001")),
				e.filas("SELECT C.CLI_TIPO, F.FAC_MARCA FROM FACTURA F JOIN CLIENTE C ON F.IDINF = C.ID ORDER BY F.ID"));
	}

	@Test
	void funcionQueFallaDejaElError() throws Throwable {
		// marcar sin su parámetro de prefijo
		Path mapa = Files.writeString(dir.resolve("falla.xml"), new String(GestorTraduccionesTest.recurso("mapa.xml"), "UTF-8").replace("CTE:PERSONA", "FUNCION:com.selbezo.GestionFicheros.FuncionesDePrueba,marcar"));
		Entorno e = new Entorno(mapa.toString());
		// marcar reads parametros[0], which this FUNCION spec does not supply. The import still
		// returns without throwing, and the printed error names the class and the method.
		String errores = salidaDeErrores(() -> new ReglasValidacion(e.gf, e.motor).reglasDeValidacion(origen()));
		assertTrue(errores.contains("ejecutaMetodoDeClase : \"com.selbezo.GestionFicheros.FuncionesDePrueba.marcar()\""), errores);
	}

	@Test
	void registroUnico() throws Exception {
		// With WarningRegistroUnico instead of WarningAgregado, CLIENTE keeps a single row, C1.
		// One W02 warning is raised for each of the other two clients, and all four invoices are
		// filed under C1.
		Path mapa = Files.writeString(dir.resolve("unico.xml"), new String(GestorTraduccionesTest.recurso("mapa.xml"), "UTF-8").replace("WarningAgregado=\"W01\"", "WarningRegistroUnico=\"W02\""));
		Entorno e = new Entorno(mapa.toString());
		e.origenDatos.setSopportsSQL(false);
		ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
		assertTrue(rv.reglasDeValidacion(origen()));
		assertEquals(List.of(List.of("C1")), e.filas("SELECT CLI_CODIGO FROM CLIENTE"));
		assertEquals(List.of("W02:null", "W02:null"), numeros(e.gf.getListaWarning()));
		assertEquals(List.of(List.of(1001, "C1"), List.of(1002, "C1"), List.of(2001, "C1"), List.of(3001, "C1")), facturasPorCliente(e));
	}

	@Test
	void reglasDeRegistroAlInsertar() throws Exception {
		Entorno e = new Entorno("mapa.xml");
		ReglasValidacion rv = new ReglasValidacion(e.gf, e.motor);
		// FACTURA's record rules run at insert time. An amount of 5000 fails the W10 rule and -5
		// fails the E10 rule. A further E101 warning is expected, and all six invoices are still
		// stored.
		rv.establecerlistaTablasConReglasRegistroAlInsert("factura");
		assertFalse(rv.reglasDeValidacion(origen("FACTURAS VALUES (5, 2, 2002, '5000'), (6, 2, 2003, '-5')")));
		assertEquals(List.of("E10:null"), numeros(e.gf.getListaErrores()));
		assertEquals(List.of("E101:null", "W10:null"), numeros(e.gf.getListaWarning()));
		assertEquals(6, e.filas("SELECT ID FROM FACTURA").size());
	}

	@Test
	void maximoDeErroresYCancelacionDeshacenLaImportacion() throws Throwable {
		Entorno e = new Entorno("mapa.xml");
		// With a limit of one error, the first bad amount stops the import. One TIPO DATO error is
		// listed, nothing is printed, and both engine tables end up empty, so the rows inserted
		// earlier are undone.
		e.gf.setMaxErrores(1);
		// Cortar a propósito no es un fallo que haya que anotar
		String errores = salidaDeErrores(() -> assertFalse(new ReglasValidacion(e.gf, e.motor).reglasDeValidacion(origen("FACTURAS VALUES (5, 1, 1003, 'abc'), (6, 3, 3002, 'xyz')"))));
		assertEquals("", errores);
		assertEquals(List.of("TIPO DATO:FAC_IMPORTE"), numeros(e.gf.getListaErrores()));
		assertEquals(List.of(), e.filas("SELECT ID FROM CLIENTE UNION SELECT ID FROM FACTURA"));

		Entorno c = new Entorno("mapa.xml");
		GestorFicherosTest.Progreso cancela = new GestorFicherosTest.Progreso() {
			public void progressPerformed(int progreso) {
				super.progressPerformed(progreso);
				// Cancels at the second progress step, which is the third event after inicio. No
				// events follow, nothing is printed, and the engine tables end up empty.
				if (eventos.size() == 3) c.gf.cancelar();
			}
		};
		c.gf.addProgressListener(cancela);
		assertEquals("", salidaDeErrores(() -> assertFalse(new ReglasValidacion(c.gf, c.motor).reglasDeValidacion(origen(), true))));
		assertEquals(3, cancela.eventos.size());
		assertEquals(List.of(), c.filas("SELECT ID FROM CLIENTE UNION SELECT ID FROM FACTURA"));
	}

	@Test
	void camposDelMapaDeImportacion() throws Exception {
		Entorno e = new Entorno("mapa.xml");
		// A flat list with four entries per field: table, source column, label and a fourth value
		// that is Si or empty. The list covers 9 fields.
		ArrayList campos = new ReglasValidacion(e.gf, e.motor).getCamposTransODBC();
		assertEquals(9 * 4, campos.size());
		assertEquals(List.of("CLIENTE", "CODIGO", "Código", "Si", "CLIENTE", "NOMBRE", "Nombre", ""), campos.subList(0, 8));
		assertEquals(List.of("FACTURA", "NUMERO", "Marca", ""), campos.subList(32, 36));
	}
}
