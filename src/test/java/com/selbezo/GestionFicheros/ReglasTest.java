/*
 * These tests check record-rule and file-rule validation against the Derby-backed engine. Each
 * test builds an Entorno from a map resource, fills it with datos and runs ReglasRegistro or
 * ReglasDeclaracion. It then reads the errors back as "number@id" strings and checks the boolean
 * result, the error count and that the engine's rule search type is unchanged afterwards.
 */
package com.selbezo.GestionFicheros;

import static org.junit.jupiter.api.Assertions.*;

import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.Importacion.ReglasDeclaracion;
import com.selbezo.GestionFicheros.Importacion.ReglasRegistro;
import com.selbezo.ProcesadorReglas.GestionReglas.TipoValidacionReglas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReglasTest {

	/**
	 * Tres clientes (el segundo sin nombre) con dos facturas cada uno; la segunda factura de
	 * cada cliente tiene importe 0 y no cumple R_IMPORTE.
	 */
	static List<Long> datos(Entorno e) {
		List<Long> facturas = new ArrayList<Long>();
		for (int c = 1; c <= 3; c++) {
			e.motor.añadirRegistro("CLIENTE");
			// Client 2 never gets CLI_NOMBRE, so its name column stays empty.
			if (c != 2) e.motor.partidaModificada("CLI_NOMBRE", "Cliente " + c);
			for (int f = 0; f < 2; f++) {
				facturas.add(e.motor.añadirRegistro("FACTURA"));
				// The amount is f*100*c, so the first invoice of each client gets "0" and the
				// second gets 100, 200 or 300. The zero-amount invoices therefore sit at list
				// indices 0, 2 and 4.
				e.motor.partidaModificada("FAC_IMPORTE", String.valueOf(f * 100 * c));
			}
		}
		return facturas;
	}

	static List<Object> erroresEnRegistros(GestorFicheros gf) {
		List<Object> res = new ArrayList<Object>();
		// Each error becomes its NUM ERROR and ID joined by "@", for example "E10@5". Any list
		// element that is not a RegError throws ClassCastException.
		for (Object error : gf.getListaErrores()) res.add(((RegError) error).getPropiedad("NUM ERROR") + "@" + ((RegError) error).getPropiedad("ID"));
		return res;
	}

	@Test
	void reglasDeRegistroEnTodosLosRegistrosOEnLosIndicados() throws Exception {
		Entorno e = new Entorno("mapa.xml");
		List<Long> facturas = datos(e);
		ReglasRegistro reglas = new ReglasRegistro(e.gf, e.motor);
		// The search type is set to an arbitrary 7 so the later assertion can prove that validar
		// restores it.
		e.motor.setTipoReglaBusqueda(7);

		assertFalse(reglas.validar(null));
		// With null, every FACTURA record is checked, and E10 appears only for the zero-amount
		// invoices, in record order.
		assertEquals(List.of("E10@" + facturas.get(0), "E10@" + facturas.get(2), "E10@" + facturas.get(4)), erroresEnRegistros(e.gf));
		assertEquals(3, e.gf.errCount());
		assertEquals(7, e.motor.getTipoReglaBusqueda());

		HashMap aValidar = new HashMap();
		// Only the listed ids are checked. Of indices 1, 2 and 3, only index 2 has amount 0, and
		// the errors from the previous call are gone.
		aValidar.put("FACTURA", new ArrayList(List.of(facturas.get(1), facturas.get(2), facturas.get(3))));
		assertFalse(reglas.validar(aValidar));
		assertEquals(List.of("E10@" + facturas.get(2)), erroresEnRegistros(e.gf));

		aValidar.put("FACTURA", new ArrayList(List.of(facturas.get(1))));
		// A single nonzero invoice passes, so validar returns true and the error count is 0.
		assertTrue(reglas.validar(aValidar));
		assertEquals(0, e.gf.errCount());
	}

	@Test
	void reglasDeFicheroYNoLasDeRegistro(@TempDir Path dir) throws Exception {
		Entorno e = new Entorno("mapa.xml");
		List<Long> facturas = datos(e);
		e.motor.setTipoReglaBusqueda(7);
		assertFalse(new ReglasDeclaracion(e.gf, e.motor).validar(null));
		// Ids run 1 for the main record, 2 for client 1, 3 and 4 for its invoices, and 4 for
		// client 2. So facturas.get(2) - 1 = 5 - 1 = 4 is the nameless client, and no record-rule
		// E10 appears.
		assertEquals(List.of("E20@" + (facturas.get(2) - 1)), erroresEnRegistros(e.gf));
		assertEquals(7, e.motor.getTipoReglaBusqueda());

		// Los errores de la primera tabla no cortan la validación de la siguiente
		Path mapa = Files.writeString(dir.resolve("fichero.xml"), new String(GestorTraduccionesTest.recurso("mapa.xml"), "UTF-8")
				.replace("</Nombre></Fichero>", "</Nombre><Nombre>FACTURA<Regla>R_FACTURAS</Regla></Nombre></Fichero>"));
		// The copied map gains a FACTURA name carrying rule R_FACTURAS, so file rules run on two
		// tables.
		Entorno dos = new Entorno(mapa.toString());
		facturas = datos(dos);
		// Registered as a file rule, R_FACTURAS flags each FACTURA whose FAC_IMPORTE is not above
		// 0.
		dos.motor.registrarRegla("R_FACTURAS", TipoValidacionReglas.DispararReglasFichero, "FACTURA", "FAC_IMPORTE > 0", "E21");
		GestorFicherosTest.Progreso progreso = new GestorFicherosTest.Progreso();
		dos.gf.addProgressListener(progreso);
		assertFalse(new ReglasDeclaracion(dos.gf, dos.motor).validar(null));
		// Errors from both tables accumulate, with the CLIENTE error first and then each
		// zero-amount invoice.
		assertEquals(List.of("E20@" + (facturas.get(2) - 1), "E21@" + facturas.get(0), "E21@" + facturas.get(2), "E21@" + facturas.get(4)), erroresEnRegistros(dos.gf));
		assertEquals(List.of("inicio 0-2", "paso 1", "paso 1"), progreso.eventos);
	}

	@Test
	void mapaSinReglasOQueNoSePuedeLeer() throws Exception {
		Entorno e = new Entorno("mapa2.xml");
		datos(e);
		// mapa2.xml yields true with no errors on the same data.
		assertTrue(new ReglasDeclaracion(e.gf, e.motor).validar(null));
		assertEquals(0, e.gf.errCount());

		Entorno roto = new Entorno("no-existe.xml");
		// A map that cannot be read makes validar return false rather than throw.
		assertFalse(new ReglasRegistro(roto.gf, roto.motor).validar(null));
	}
}
