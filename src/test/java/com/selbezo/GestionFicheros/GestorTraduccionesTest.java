/*
 * Tests how GestorTraducciones loads the translation maps that GestorFicheros opens. The cases
 * cover a map copied from the test resources to a temporary file, a map stored inside a jar, two
 * maps merged, unreadable or missing maps, and the static readers of rule lists. Each case reaches
 * the map in a different way: by file path, by jar entry, or by a name on the test classpath. The
 * assertions record the expected shape of each section: maps from name to value, or flat lists
 * that alternate a table name with its data.
 */
package com.selbezo.GestionFicheros;

import static org.junit.jupiter.api.Assertions.*;

import com.selbezo.GestionFicheros.GestorTraducciones.GestorTraducciones;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GestorTraduccionesTest {

	@TempDir
	Path dir;

	/**
	 * The leading slash makes the name absolute rather than relative to this class's package. The
	 * whole resource is read into memory and the stream is closed afterwards.
	 */
	static byte[] recurso(String nombre) throws Exception {
		try (InputStream in = GestorTraduccionesTest.class.getResourceAsStream("/" + nombre)) {
			return in.readAllBytes();
		}
	}

	/**
	 * cargarEstructura reports success as a boolean, so the helper asserts it before handing back
	 * the loaded manager.
	 */
	static GestorTraducciones cargar(GestorFicheros gf) {
		GestorTraducciones gt = new GestorTraducciones();
		assertTrue(gt.cargarEstructura(gf.getFicheroGestorTraducciones()));
		return gt;
	}

	@Test
	void mapaDeUnFicheroConTodasSusSecciones() throws Exception {
		Path mapa = Files.write(dir.resolve("mapa.xml"), recurso("mapa.xml"));
		GestorFicheros gf = new GestorFicheros(null);
		gf.setnombreFicheroTraducciones(mapa.toString());
		GestorTraducciones gt = cargar(gf);

		// Lookups ignore case, so cliente finds CLIENTE. getTablaEntry holds the table's
		// attributes at index 0 and its field list at index 1, where the expected field names sit
		// at positions 0, 2 and 4.
		assertEquals("CLIENTES", gt.getTabla("cliente").get("TABLAORIGEN"));
		assertEquals(3, gt.getTableIndex("FACTURA"));
		ArrayList entrada = gt.getTablaEntry("FACTURA");
		assertEquals("FACTURAS", ((HashMap) entrada.get(0)).get("TABLAORIGEN"));
		assertEquals(List.of("FAC_NUMERO", "FAC_IMPORTE", "FAC_MARCA"), List.of(((ArrayList) entrada.get(1)).get(0), ((ArrayList) entrada.get(1)).get(2), ((ArrayList) entrada.get(1)).get(4)));
		assertEquals("NOTAS", gt.getTablaAuxiliar("NOTA").get("TABLAORIGEN"));
		assertEquals(0, gt.getTableAdicionalIndex("NOTA"));
		// Auxiliary tables keep an index count of their own, starting at 0. Here the second field
		// of NOTA carries the LITERAL attribute Texto.
		assertEquals("Texto", ((HashMap) ((ArrayList) gt.getTablaAuxiliarEntry("NOTA").get(1)).get(1)).get("LITERAL"));
		assertEquals("0:SIVACIO", gt.getCampo("fac_importe").get("TRANSRV"));
		assertEquals(10, gt.getCampos().size());
		// Constants, variables and configuration come back as maps from name to value. Sequences
		// and rule lists come back as flat lists that alternate a table name and its data, for
		// example FACTURA followed by its two rule names.
		assertEquals(Map.of("PAIS", "ES"), gt.getConstantes());
		assertEquals(Map.of("CLI_CODIGO", ""), gt.getVariables());
		assertEquals(Map.of("SEPARADOR", ";"), gt.getConfiguracion());
		assertEquals(List.of("CLIENTE", Map.of("NOMBREFUNCION", "VALIDARORDEN")), gt.getSecuencias());
		assertEquals(Map.of("CLIENTE", List.of("CLI_PAIS", "ES")), gt.getCamposInicializacionTablas());
		assertEquals(List.of("FACTURA", List.of("R_IMPORTE", "R_AVISO")), gt.getReglasRegistro());
		assertEquals(List.of("CLIENTE", List.of("R_CLIENTES")), gt.getReglasFichero());
		assertNull(gt.getTabla("PROVEEDOR"));

		// #NAME# is replaced by a constant and %NAME% by a variable. With the map's empty
		// CLI_CODIGO the result is ES/, and with C1 passed in it is ES-C1. The unknown #OTRA# is
		// left as written.
		assertEquals("ES/", gt.traduceCadena("#PAIS#/%CLI_CODIGO%"));
		assertEquals("ES-C1 #OTRA#", gt.traduceCadena("#PAIS#-%CLI_CODIGO% #OTRA#", new HashMap(Map.of("CLI_CODIGO", "C1"))));
	}

	@Test
	void mapaDeUnJarYDosMapasJuntos() throws Exception {
		// The map sits in a folder inside the jar, so the name given to GestorFicheros is the full
		// entry path mapas/mapa2.xml.
		Path jar = dir.resolve("mapas.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("mapas/mapa2.xml"));
			out.write(recurso("mapa2.xml"));
		}
		GestorFicheros gf = new GestorFicheros(null);
		gf.setRutaJar(jar.toString());
		gf.setnombreFicheroTraducciones("mapas/mapa2.xml");
		assertEquals("PROVEEDORES", cargar(gf).getTabla("PROVEEDOR").get("TABLAORIGEN"));

		// An empty jar path goes back to the classpath. Maps given with set and then add are
		// merged: tables and constants come from both. The expected rule lists are not joined,
		// though: record rules come only from mapa2.xml and file rules only from mapa.xml.
		gf.setRutaJar("");
		gf.setnombreFicheroTraducciones("mapa.xml");
		gf.addnombreFicheroTraducciones("mapa2.xml");
		GestorTraducciones gt = cargar(gf);
		assertNotNull(gt.getTabla("CLIENTE"));
		assertNotNull(gt.getTabla("PROVEEDOR"));
		assertEquals(Map.of("PAIS", "ES", "MONEDA", "EUR"), gt.getConstantes());
		assertEquals(List.of("CLIENTE", List.of("R_CODIGO")), gt.getReglasRegistro());
		assertEquals(List.of("CLIENTE", List.of("R_CLIENTES")), gt.getReglasFichero());
	}

	@Test
	void unMapaQueNoSePuedeLeer() throws Exception {
		GestorTraducciones gt = new GestorTraducciones();
		// A truncated XML document makes cargarEstructura return false instead of throwing. A
		// missing file makes getFicheroGestorTraducciones return null.
		assertFalse(gt.cargarEstructura(new ByteArrayInputStream("<TransODBC><Tabla>".getBytes())));
		GestorFicheros gf = new GestorFicheros(null);
		gf.setnombreFicheroTraducciones("no-existe.xml");
		assertNull(gf.getFicheroGestorTraducciones());
		// El fichero que sí se abrió antes del que falta queda cerrado
		Path mapa = Files.write(dir.resolve("mapa.xml"), recurso("mapa.xml")).toRealPath();
		gf.setnombreFicheroTraducciones(mapa.toString());
		gf.addnombreFicheroTraducciones("no-existe.xml");
		assertNull(gf.getFicheroGestorTraducciones());
		// Lists the open descriptors of the current process under /proc/self/fd, which is present
		// on Linux, and resolves each one to its target. Because the map path was resolved with
		// toRealPath, the two paths can be compared.
		try (Stream<Path> abiertos = Files.list(Path.of("/proc/self/fd"))) {
			for (Path abierto : abiertos.toList()) assertNotEquals(mapa, abierto.toFile().getCanonicalFile().toPath());
		}
	}

	@Test
	void reglasLeidasDeLosFlujos() throws Exception {
		// The static reader takes a stream and a rule kind, Registro or Fichero. Without a table
		// name it returns the alternating table and rules list. With a table name, matched
		// regardless of case, it returns only that table's rule names. For an array of streams,
		// the results are appended in stream order.
		assertEquals(List.of("FACTURA", List.of("R_IMPORTE", "R_AVISO")),
				GestorTraducciones.cargarEstructuraReglasRegistroReglasFichero(new ByteArrayInputStream(recurso("mapa.xml")), "Registro"));
		assertEquals(List.of("R_CLIENTES"),
				GestorTraducciones.cargarEstructuraReglasRegistroReglasFichero(new ByteArrayInputStream(recurso("mapa.xml")), "Fichero", "cliente"));
		InputStream[] flujos = {new ByteArrayInputStream(recurso("mapa.xml")), new ByteArrayInputStream(recurso("mapa2.xml"))};
		assertEquals(List.of("FACTURA", List.of("R_IMPORTE", "R_AVISO"), "CLIENTE", List.of("R_CODIGO")),
				GestorTraducciones.cargarEstructuraReglasRegistroReglasFichero(flujos, "Registro"));
		// A ByteArrayInputStream is at its end once read, so a new array of streams is built for
		// the second call.
		flujos = new InputStream[] {new ByteArrayInputStream(recurso("mapa.xml")), new ByteArrayInputStream(recurso("mapa2.xml"))};
		assertEquals(List.of("R_CODIGO"), GestorTraducciones.cargarEstructuraReglasRegistroReglasFichero(flujos, "Registro", "CLIENTE"));
	}
}
