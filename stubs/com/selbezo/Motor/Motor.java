/*
 * Sustituto (stand-in) del motor selbezo, que no forma parte de esta librería y no se reconstruye aquí:
 * guarda los datos en el origen de datos Derby del GestorPrincipal, una tabla SQL por tabla del motor
 * (ID, IDINF y una columna por entrada), con un registro actual por tabla. La tabla sin padre es la
 * principal, raíz del árbol, con un registro (id 1). Las reglas las registra quien lo usa: una
 * condición SQL sobre el registro actual de su tabla.
 */
package com.selbezo.Motor;

import com.selbezo.Configuracion.GestorConfiguracion;
import com.selbezo.Configuracion.RegEntrada;
import com.selbezo.Configuracion.RegError;
import com.selbezo.Configuracion.RegTabla;
import com.selbezo.OrigenDatos.OrigenDatosDerby;
import com.selbezo.Puente.IPuenteOperacionesConDatos;
import com.selbezo.Utilidades.NodoArbol;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class Motor implements IMotorGestionFicheros, IPuenteOperacionesConDatos {

	/**
	 * "NUM ERROR" del error que deja un valor que no es de su tipo de dato.
	 */
	public static final String ERROR_TIPO_DATO = "TIPO DATO";

	private record Regla(int tipo, String tabla, String condicion, String numError) {}

	private GestorPrincipal gp;
	private GestorConfiguracion configuracion;
	private OrigenDatosDerby origenDatos;
	private NodoArbol arbol = null;
	private String principal = null;
	private HashMap<String, Long> actual = new HashMap<String, Long>();
	private long ultimoId = 0;
	private HashMap<String, Regla> reglas = new HashMap<String, Regla>();
	private ArrayList errores = new ArrayList();
	private int tipoReglaBusqueda = 0;
	private int usarCacheSinEscribirOD = 0;
	private String discriminante = "";
	private ArrayList flushCacheExcept = null;

	public Motor(GestorPrincipal gp) {
		this.gp = gp;
		configuracion = (GestorConfiguracion) gp.getClass("ClaseGestorConfiguracion");
		origenDatos = (OrigenDatosDerby) gp.getClass("ClaseOrigenDatos");
		gp.setClass("ClasePuenteOperacionesConDatos", this);
		HashMap<String, NodoArbol> nodos = new HashMap<String, NodoArbol>();
		for (RegTabla t : configuracion.getTablas()) {
			String sql = "CREATE TABLE " + t.getNombre() + " (ID BIGINT PRIMARY KEY, IDINF BIGINT";
			for (RegEntrada e : entradasDeTabla(t.getNombre())) sql += ", " + e.getPartida() + " " + tipoSQL(e.getTipoDato());
			ejecutar(sql + ")");
			nodos.put(t.getNombre(), new NodoArbol(t.getNombre()));
		}
		for (RegTabla t : configuracion.getTablas()) {
			if (t.getPadre() == null) {
				principal = t.getNombre();
				arbol = nodos.get(principal);
			}
			else nodos.get(t.getPadre()).addHijo(nodos.get(t.getNombre()));
		}
		añadirRegistro(principal);
		commitDataBase();
	}

	/**
	 * Registra una regla: su tipo (TipoValidacionReglas), su tabla, la condición SQL que debe cumplir
	 * el registro actual y el número de error que deja si no la cumple.
	 */
	public void registrarRegla(String nombre, int tipo, String tabla, String condicion, String numError) {
		reglas.put(nombre.toUpperCase(), new Regla(tipo, tabla.toUpperCase(), condicion, numError));
	}

	private static String tipoSQL(String tipoDato) {
		switch (tipoDato.toUpperCase()) {
		case "ENTERO": return "INTEGER";
		case "DOBLE": return "DOUBLE";
		case "BIGDECIMAL": return "DECIMAL(31,6)";
		case "LOGICO": return "BOOLEAN";
		default: return "VARCHAR(255)";
		}
	}

	/**
	 * El valor convertido a su tipo de dato; lanza una excepción si no es de ese tipo.
	 */
	private static Object valorSQL(String tipoDato, String valor) {
		switch (tipoDato.toUpperCase()) {
		case "ENTERO": return Integer.valueOf(valor.trim());
		case "DOBLE": return Double.valueOf(valor.trim());
		case "BIGDECIMAL": return new BigDecimal(valor.trim());
		case "LOGICO":
			if (!valor.trim().equalsIgnoreCase("true") && !valor.trim().equalsIgnoreCase("false")) throw new IllegalArgumentException(valor);
			return Boolean.valueOf(valor.trim());
		default:
			if (valor.length() > 255) throw new IllegalArgumentException(valor);
			return valor;
		}
	}

	private ArrayList<RegEntrada> entradasDeTabla(String tabla) {
		ArrayList<RegEntrada> res = new ArrayList<RegEntrada>();
		for (RegEntrada e : configuracion.getEntradas()) {
			if (e.getIdTabla().equalsIgnoreCase(tabla)) res.add(e);
		}
		return res;
	}

	private PreparedStatement sentencia(String sql, Object... parametros) throws SQLException {
		PreparedStatement ps = origenDatos.getConexion().prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) ps.setObject(i + 1, parametros[i]);
		return ps;
	}

	private void ejecutar(String sql, Object... parametros) {
		try (PreparedStatement ps = sentencia(sql, parametros)) {
			ps.executeUpdate();
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * La primera columna de la primera fila de la consulta, o null.
	 */
	private Object consultar(String sql, Object... parametros) {
		try (PreparedStatement ps = sentencia(sql, parametros); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	String padre(String tabla) {return configuracion.getTabla(tabla).getPadre();}

	long actual(String tabla) {
		Long id = actual.get(tabla.toUpperCase());
		return id == null ? 0 : id.longValue();
	}

	private long actualDelPadre(String tabla) {
		String padre = padre(tabla);
		return padre == null ? 0 : actual(padre);
	}

	public NodoArbol getArbolDatos() {return arbol;}
	public GestorPrincipal getGestorPrincipal() {return gp;}
	public TablaMotor getNodoPrincipal() {return new TablaMotor(this, principal);}

	public long recordCount(String tabla) {
		return ((Number) consultar("SELECT COUNT(*) FROM " + tabla + " WHERE IDINF = ?", actualDelPadre(tabla))).longValue();
	}

	public long moveFirst(String tabla) {
		Object id = consultar("SELECT MIN(ID) FROM " + tabla + " WHERE IDINF = ?", actualDelPadre(tabla));
		moveIdFisico(id == null ? 0 : ((Number) id).longValue(), tabla);
		return actual(tabla);
	}

	public long moveNext(String tabla) {
		Object id = consultar("SELECT MIN(ID) FROM " + tabla + " WHERE IDINF = ? AND ID > ?", actualDelPadre(tabla), actual(tabla));
		if (id != null) moveIdFisico(((Number) id).longValue(), tabla);
		return actual(tabla);
	}

	public void moveIdFisico(long id, String tabla) {
		actual.put(tabla.toUpperCase(), id);
	}

	public long añadirRegistro(String tabla) {
		ejecutar("INSERT INTO " + tabla + " (ID, IDINF) VALUES (?, ?)", ++ultimoId, actualDelPadre(tabla));
		moveIdFisico(ultimoId, tabla);
		return ultimoId;
	}

	public boolean partidaModificada(String partida, String valor) {
		errores = new ArrayList();
		RegEntrada entrada = configuracion.getEntrada(partida);
		try {
			establecerPartida(partida, valor);
			return true;
		}
		catch (IllegalArgumentException | NullPointerException e) {
			if (discriminante == null || discriminante.length() == 0 || discriminante.equalsIgnoreCase(entrada.getTipoRegistro())) {
				RegError error = new RegError();
				error.setIdError(ERROR_TIPO_DATO);
				error.setPropiedad("PARTIDA", partida);
				errores.add(error);
			}
			return false;
		}
	}

	public void establecerPartida(String partida, String valor) {
		RegEntrada entrada = configuracion.getEntrada(partida);
		ejecutar("UPDATE " + entrada.getIdTabla() + " SET " + entrada.getPartida() + " = ? WHERE ID = ?",
				valorSQL(entrada.getTipoDato(), valor), actual(entrada.getIdTabla()));
	}

	public String obtenerPartidaString(String partida) {
		RegEntrada entrada = configuracion.getEntrada(partida);
		Object valor = consultar("SELECT " + entrada.getPartida() + " FROM " + entrada.getIdTabla() + " WHERE ID = ?", actual(entrada.getIdTabla()));
		return valor == null ? entrada.getValorInicial() : valor.toString();
	}

	public HashMap obtenerRegistroDatosTabla(String tabla) {
		HashMap res = new HashMap();
		for (RegEntrada e : entradasDeTabla(tabla)) res.put(e.getPartida(), obtenerPartidaString(e.getPartida()));
		return res;
	}

	public boolean flushEstablecerRegistro(HashMap valores, String tabla, long id) {
		moveIdFisico(id, tabla);
		for (Object partida : valores.keySet()) establecerPartida(partida.toString(), valores.get(partida).toString());
		return true;
	}

	/**
	 * El sustituto escribe al momento: no hay nada pendiente.
	 */
	public boolean flush(String tabla) {return true;}
	public boolean flushActualizarRegistro(String tabla) {return true;}

	public void commitDataBase() {
		try {
			origenDatos.getConexion().commit();
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void chequear(String regla) {
		chequear(regla, true);
	}

	/**
	 * Evalúa la regla sobre el registro actual de su tabla si es del tipo de regla de búsqueda vigente.
	 */
	public void chequear(String nombre, boolean conFlush) {
		errores = new ArrayList();
		Regla regla = reglas.get(nombre.toUpperCase());
		if (regla == null || regla.tipo() != tipoReglaBusqueda) return;
		long id = actual(regla.tabla());
		Number cumple = (Number) consultar("SELECT COUNT(*) FROM " + regla.tabla() + " WHERE ID = ? AND (" + regla.condicion() + ")", id);
		if (cumple.intValue() == 0) {
			RegError error = new RegError();
			error.setIdError(regla.numError());
			error.setPropiedad("ID", id);
			errores.add(error);
		}
	}

	public ArrayList getListaErroresEnReglas() {return errores;}

	public int getTipoReglaBusqueda() {return tipoReglaBusqueda;}
	public void setTipoReglaBusqueda(int tipo) {this.tipoReglaBusqueda = tipo;}

	public int getUsarCacheSinEscribirOD() {return usarCacheSinEscribirOD;}
	public void setUsarCacheSinEscribirOD(int estado) {this.usarCacheSinEscribirOD = estado;}

	public String getDiscriminante() {return discriminante;}
	public void setDiscriminante(String discriminante) {this.discriminante = discriminante;}

	public void setflushCacheExcept(ArrayList tablas) {this.flushCacheExcept = tablas;}
}
