/*
 * These tests check value transformations. Each formula is applied to a sample and compared with
 * the returned string, such as "1:20241231", "0:CAMION" or a bare "7". Unusable formulas must
 * return null, and GestorFicheros applies a ";"-separated chain one step at a time.
 */
package com.selbezo.GestionFicheros;

import static org.junit.jupiter.api.Assertions.*;

import com.selbezo.GestionFicheros.Importacion.transformaciones;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TransformacionesTest {

	@Test
	void cadaFormulaTransformaElValor() {
		transformaciones t = new transformaciones();
		String[][] casos = {
			{"31-12-2024", "DDMMYYYY:CDATE", "1:20241231"},
			{"2024-12-31", "YYYYMMDD:CDATE", "1:20241231"},
			{"31/12/2024", "YYYYMMDD:CDATE/", "1:20241231"},
			{"", "0:SIVACIO", "1:0"},
			{"", "SIVACIO:0", "1:0"},
			{"7", "0:SIVACIO", "7"},
			{"0", "9:SICERO", "1:9"},
			{"12", "0,5:RELLENAIZQUIERDA", "1:00012"},
			{"ab", "X,4:RELLENADERECHA", "1:abXX"},
			{"abc", "MAYUSCULAS", "1:ABC"},
			{"abc", "LONGITUDREGISTRO", "1:abc"},
			{"  perez   lopez ", "AJUSTARNOMBRE", "1:PEREZ LOPEZ     "},
			{"1234-5.z", "AJUSTARNIF", "1:00012345Z"},
			{"camión ü", "MAYUSCULASACENTUADAS", "1:camiOn U"},
			{"CAMION", "MAYUSCULASACENTUADAS", "0:CAMION"},
			{"A-B.1Ñ", "CARACTERESNOALFANUM", "1:A B 1Ñ"},
			{"A1B", "CARACTERESNOALFABETICOS", "1:A B"},
			{"abc", "X:CTE", "1:X"},
		};
		for (String[] caso : casos) {
			// The formula is the assertion message, so a failing case names itself.
			assertEquals(caso[2], t.ejecutarTransformacion(caso[0], caso[1]), caso[1]);
		}
	}

	@Test
	void formulasQueNoSePuedenAplicar() {
		transformaciones t = new transformaciones();
		assertNull(t.ejecutarTransformacion("abc", "NOEXISTE"));
		assertNull(t.ejecutarTransformacion("abc", "5:RELLENAIZQUIERDA"));
		// The empty fill character runs under a preemptive 5-second timeout, so a loop that never
		// ends fails the test instead of hanging.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> t.ejecutarTransformacion("abc", ",5:RELLENAIZQUIERDA")));
		assertNull(t.ejecutarTransformacion("1234567890", "AJUSTARNIF"));
	}

	@Test
	void cadenaDeTransformacionesConColetilla() {
		GestorFicheros gf = new GestorFicheros(null);
		// The formulas are written in lower case and still apply, as the expected "ABC" shows.
		assertTrue(gf.transfCargaTransformaciones("abc", "mayusculas;x:cte;longitudregistro"));
		assertEquals("ABC", gf.transfDameSiguienteTransformacion());
		assertEquals("1", gf.transfDameColetilla());
		assertEquals("X", gf.transfDameSiguienteTransformacion());
		// setValor replaces the current value, so the next step, longitudregistro, works on "a:b".
		gf.setValor("a:b");
		assertEquals("a:b", gf.transfDameSiguienteTransformacion());
		assertEquals("1", gf.transfDameColetilla());
		// Once the chain is used up, the next call gives null and the tail value becomes empty.
		assertNull(gf.transfDameSiguienteTransformacion());
		assertEquals("", gf.transfDameColetilla());
	}
}
