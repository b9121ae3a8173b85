/*
 * Unit tests of the bookkeeping in GestorFicheros, built with a null GestorPrincipal since no
 * engine is needed. They cover the error and warning lists, the per-table read and imported
 * counters, the progress notifications sent to listeners, and how the sequence-validation class is
 * loaded from the classpath or from a jar built during the test. Progreso records each listener
 * callback as text, so the order and number of events can be compared as a list.
 */
package com.selbezo.GestionFicheros;

import static org.junit.jupiter.api.Assertions.*;

import com.selbezo.Configuracion.RegError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GestorFicherosTest {

	/**
	 * Escucha de progreso que anota cada evento.
	 */
	static class Progreso implements IProgressListener {
		/**
		 * One entry per callback, in arrival order. Other tests reuse this class and read the
		 * list's size to act at a given step.
		 */
		List<String> eventos = new ArrayList<String>();
		public void progressPerformed(int progreso) {eventos.add("paso " + progreso);}
		public void progressInit(int inicial, int fin) {eventos.add("inicio " + inicial + "-" + fin);}
		public void progressEnd(int inicial, int fin) {eventos.add("fin " + inicial + "-" + fin);}
	}

	@Test
	void erroresYWarnings() {
		GestorFicheros gf = new GestorFicheros(null);
		gf.addError("L1", "E1");
		gf.addError("L2", "E2", false);
		gf.addWarning("L3", "W1");
		RegError aviso = new RegError();
		aviso.setIdError("W2");
		gf.addWarning("L4", aviso, false);
		// The expected values show that addError with false still raises errCount but is not kept
		// in getListaErrores, while addWarning with false is still listed. The first argument is
		// stored as the Localizacion property.
		assertEquals(2, gf.errCount());
		assertEquals(1, gf.getListaErrores().size());
		RegError error = (RegError) gf.getListaErrores().get(0);
		assertEquals("E1", error.getPropiedad("NUM ERROR"));
		assertEquals("L1", error.getPropiedad("Localizacion"));
		assertEquals(2, gf.getListaWarning().size());

		// After one borraUltimoWarning and one borraUltimoError, the test expects W1 to be the
		// only warning left, an error count of 0 and an empty error list.
		gf.borraUltimoWarning();
		gf.borraUltimoError();
		assertEquals(0, gf.errCount());
		assertEquals(List.of(), gf.getListaErrores());
		assertEquals("W1", ((RegError) gf.getListaWarning().get(0)).getPropiedad("NUM ERROR"));

		gf.addError("L5", "E3");
		// errClear is expected to reset the count and to empty both lists, warnings included.
		gf.errClear();
		assertEquals(0, gf.errCount());
		assertTrue(gf.getListaErrores().isEmpty() && gf.getListaWarning().isEmpty());
	}

	@Test
	void totalesLeidosEImportados() {
		GestorFicheros gf = new GestorFicheros(null);
		// Table names are folded to upper case, so cliente and CLIENTE add to one counter, which
		// reaches 2. The single FACTURA read is taken back by removeRegistroLeido, and the key
		// then disappears from the map instead of staying at 0.
		gf.addRegistroLeido("cliente");
		gf.addRegistroLeido("CLIENTE");
		gf.addRegistroLeido("FACTURA");
		gf.addRegistroImportado("cliente");
		gf.removeRegistroLeido("FACTURA");
		assertEquals(Map.of("LEIDOS", Map.of("CLIENTE", 2), "IMPORTADOS", Map.of("CLIENTE", 1)), gf.getEstadisticasTotales());
		assertEquals(Map.of("CLIENTE", 2), gf.gettotalesLeidos());

		gf.removeRegistroImportado("CLIENTE");
		// Removing the only import leaves an empty IMPORTADOS map. clearRegistrosImportados
		// empties the imports but keeps the read counts, while clearTotales empties both.
		assertEquals(Map.of(), gf.getEstadisticasTotales().get("IMPORTADOS"));
		gf.addRegistroImportado("CLIENTE");
		gf.clearRegistrosImportados();
		assertEquals(Map.of(), gf.getEstadisticasTotales().get("IMPORTADOS"));
		assertEquals(Map.of("CLIENTE", 2), gf.gettotalesLeidos());
		gf.addRegistroImportado("CLIENTE");
		gf.clearTotales();
		assertEquals(Map.of("LEIDOS", Map.of(), "IMPORTADOS", Map.of()), gf.getEstadisticasTotales());
	}

	@Test
	void progresoEnLosEscuchas() {
		GestorFicheros gf = new GestorFicheros(null);
		Progreso uno = new Progreso();
		Progreso otro = new Progreso();
		gf.addProgressListener(uno);
		gf.addProgressListener(otro);
		// (0, 2) sends progressInit and (2, 2) sends progressEnd. The no-argument form reports a
		// step of 1 and the one-argument form passes its value on. Every registered listener
		// receives the same sequence.
		gf.fireProgressEvent(0, 2);
		gf.fireProgressEvent();
		gf.fireProgressEvent(3);
		gf.fireProgressEvent(2, 2);
		assertEquals(List.of("inicio 0-2", "paso 1", "paso 3", "fin 2-2"), uno.eventos);
		assertEquals(uno.eventos, otro.eventos);
	}

	@Test
	void ficheroVirtualYClaseDeValidacionesDeSecuencia() {
		GestorFicheros gf = new GestorFicheros(null);
		// With no class name set the getter returns null. Once a name is set, the same instance
		// comes back on every call. Setting an empty name brings back null.
		assertTrue(gf.eliminarFicheroVirtual());
		assertNull(gf.getClaseValidacionesSecuencia());
		gf.setnombreClaseValidacionesSecuencia("com.selbezo.GestionFicheros.FuncionesDePrueba");
		Object clase = gf.getClaseValidacionesSecuencia();
		assertInstanceOf(FuncionesDePrueba.class, clase);
		assertSame(clase, gf.getClaseValidacionesSecuencia());
		gf.setnombreClaseValidacionesSecuencia("");
		assertNull(gf.getClaseValidacionesSecuencia());
	}

	@Test
	void claseDeUnJar(@TempDir Path dir) throws Exception {
		// Compiles a one-class source with the system Java compiler, where exit code 0 means
		// success, and stores the class file at the root of a jar. The class is therefore
		// reachable only through that jar.
		Files.writeString(dir.resolve("SecuenciasDelJar.java"), "public class SecuenciasDelJar {}");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, dir.resolve("SecuenciasDelJar.java").toString()));
		Path jar = dir.resolve("clases.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("SecuenciasDelJar.class"));
			out.write(Files.readAllBytes(dir.resolve("SecuenciasDelJar.class")));
		}
		GestorFicheros gf = new GestorFicheros(null);
		gf.setnombreClaseValidacionesSecuencia("SecuenciasDelJar");
		// Without a jar path the class is not found on the classpath, so the getter gives null.
		// After setRutaJar the name is set again and the instance is loaded from the jar.
		assertNull(gf.getClaseValidacionesSecuencia());
		gf.setRutaJar(jar.toString());
		gf.setnombreClaseValidacionesSecuencia("SecuenciasDelJar");
		assertEquals("SecuenciasDelJar", gf.getClaseValidacionesSecuencia().getClass().getName());
	}
}
