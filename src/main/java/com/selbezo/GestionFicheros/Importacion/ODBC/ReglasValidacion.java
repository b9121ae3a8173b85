package com.selbezo.GestionFicheros.Importacion.ODBC;

import com.selbezo.Configuracion.RegError;
import com.selbezo.GestionFicheros.GestorFicheros;
import com.selbezo.GestionFicheros.GestorTraducciones.ODBC.GestorTraduccionesODBC;
import com.selbezo.GestionFicheros.IGestorFicheros;
import com.selbezo.GestionFicheros.Importacion.ComunReglasValidacion;
import com.selbezo.Motor.IMotor;
import com.selbezo.Motor.IMotorGestionFicheros;
import com.selbezo.OrigenDatos.IOrigenDatos;
import com.selbezo.Utilidades.FuncionesUtiles;
import com.selbezo.Utilidades.GestorLog;
import com.selbezo.Utilidades.StringUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**

Las reglas de validación se encargan de estar seguros de que un TransODBC determinado se puede llevar
a cabo sin problemas. El TransODBC llega con 2 secciones: Atributos y Tablas
La Sección de Atributos define ciertos campos para llevar a cabo las conexiones y filtros.
La sección Tablas define el orden de los registro, búsqueda, etc

Las verificaciones propias de BBDD son:

	1. Todos los campos de las tablas están, al menos, informados en el Trans
	2. Todas las tablas intervinientes en el TransODBC están activas en el TIME
	3. Todas las tablas relacionadas en el TransODBC existen en el Trans
	4. Todos los campos obligatorios y que forman clave primaria están relacionados.
	5. Todos los campos que forman la clave primaria de la tabla padre y están en tablas hijas, estarán informados
	   en el TransODBC de cada tabla intermedia correspondiente


	Más tarde se verificará el resto de los campos

*/

public class ReglasValidacion extends ComunReglasValidacion
{

	// Gestor de proyecto (en principio ODBC)
	protected GestorTraduccionesODBC gestorODBC = null;
	// Sustituyen al primario y secundario, cada tabla del TransODBC tendrá sus posibles excepciones

	protected HashMap camposAExcluir = null;
	// Conexión actual
	protected Connection conexion = null;
	// Contendrá los nombres de tablas hijas ya leídas
	protected HashMap tablasHijasYaAgregadas = null;

	protected boolean hacerSaltarEventos = false;
	protected int numRegistros = 0;

	protected String filtro = "";

	public ReglasValidacion(IGestorFicheros GestorFichero, IMotor motor)
	{
		// If a translation manager is already loaded in the file manager it is reused. Otherwise
		// one is loaded and stored there for later instances.
		super((GestorFicheros)GestorFichero);
		try
		{
			if (GestorFichero != null)
			{
				gestorODBC = (GestorTraduccionesODBC)gestorFichero.getGestorTraducciones();
				if (gestorODBC == null)
				{
					gestorODBC = new GestorTraduccionesODBC();
					if (gestorODBC.cargarEstructura(gestorFichero.getFicheroGestorTraducciones()))
						gestorFichero.setGestorTraducciones(gestorODBC);
					else
					{
						// With gestorODBC null, reglasDeValidacion always returns false.
						gestorODBC = null;
						GestorLog.mostrarERROR("Imposible abrir GestorTraducciones");
					}
				}
				Gestor = gestorODBC;
			}

			prvMotor = (IMotorGestionFicheros)motor;
			ArbolDelMotor = prvMotor.getArbolDatos();

			gestorFichero.errClear();
			camposAExcluir = new HashMap();
		}
		catch( Exception Ex )
		{
			mostrarError("Constructor", Ex.toString());
		}
	}

	/**

	Este método devolverá los campos con los datos de Transformación con el Driver ODBC
	Está como método público para poder hacer caso de mostrarlo en la Importación (pasar
	los valores a otra tabla maestra en auditoría, por ejemplo)

	 */

	public ArrayList getCamposTransODBC()
	{
		try
		{
			ArrayList campos = new ArrayList();
			ArrayList tmp = gestorODBC.getTablas();

			ArrayList tmp2 = null;
			HashMap prop = null;

			// getTablas() is a flat list of triples per table: the name at i, a properties HashMap
			// at i+1, and the fields at i+2. The fields are in turn a list of name/properties
			// pairs.
			for (int i = 0; i < tmp.size(); i=  i + 3)
			{
				tmp2 = (ArrayList)tmp.get(i + 2);

				if (tmp2 != null)
				{
					// Como es un i-->j , j=j+2 contendrá en i la posición del nombre del
					// campo y en j+1 las propiedades del mismo

					for (int j = 0; j < tmp2.size(); j=j + 2)
					{
						prop = (HashMap)tmp2.get(j + 1);

						// Each field adds four entries: table, CAMPOORIGEN, LITERAL or else
						// CAMPOORIGEN, and "Si" or "". A field with no CAMPOORIGEN throws, so the
						// whole result becomes an empty list.
						campos.add(tmp.get(i).toString());			// Nombre de Tabla
						if (prop.get("CAMPOORIGEN") != null)
							campos.add(prop.get("CAMPOORIGEN"));		// Campo de Origen
						else
							throw new Exception("Imposible sacar propiedades de campo " + tmp2.get(j).toString());

						if (prop.get("LITERAL") != null)
							campos.add(prop.get("LITERAL"));		// Leyenda
						else
							campos.add(prop.get("CAMPOORIGEN"));		// Campo de Origen

						if (prop.get("OBLIGATORIO") != null)
							campos.add("Si");		// Obligatorio
						else
							campos.add("");		// Optativo
					}
				}
			}
			return campos;
		}
		catch (Exception Ex)
		{
			mostrarError("getCamposTransODBC", Ex.toString());
			return new ArrayList();
		}
	}
	public void excluyeCampoDeTabla(String Tabla, String NombreCampo)
	{
		try
		{
			Tabla = Tabla.toUpperCase();
			String nombreDeCamposAExcluir = "";
			try
			{
				// Missing tables fall into the catch and start with an empty list. Keys are kept
				// in upper case and names are joined with ";". Adding A and then B gives "A;B",
				// and duplicates are appended again.
				nombreDeCamposAExcluir = camposAExcluir.get(Tabla).toString();
			}
			catch(Exception Ex)
			{
				nombreDeCamposAExcluir = "";
			}

			if (nombreDeCamposAExcluir.length() > 0) nombreDeCamposAExcluir += ";";
			nombreDeCamposAExcluir += NombreCampo;

			camposAExcluir.put(Tabla, nombreDeCamposAExcluir);
		}
		catch(Exception Ex)
		{
			mostrarError("excluyeCampoDeTabla", Ex.toString());
		}
	}
	public void excluyeCamposDeTabla(String Tabla, String Campos[])
	{
		try
		{
			Tabla = Tabla.toUpperCase();
			String nombreDeCamposAExcluir = "";
			try
			{
				nombreDeCamposAExcluir = camposAExcluir.get(Tabla).toString();
			}
			catch(Exception Ex)
			{
				nombreDeCamposAExcluir = "";
			}

			for (int i = 0; i < Campos.length; i++)
			{
				if (nombreDeCamposAExcluir.length() > 0) nombreDeCamposAExcluir += ";";
				nombreDeCamposAExcluir += Campos[i];
			}
			camposAExcluir.put(Tabla, nombreDeCamposAExcluir);
		}
		catch(Exception Ex)
		{
			mostrarError("excluyeCamposDeTabla", Ex.toString());
		}
	}
	/**

	Este método determina si un campo de una tabla debe o no añadirse al registro que
	se está creando.

	@param Tabla Tabla que se está leyendo
	@param Campo Campo de la tabla que se está leyendo

	@return true si el campo se debe incluir, false si no se debe añadir

	 */
	protected boolean incluirCampo( String Tabla, String Campo )
	{
		try
		{

			String campos = "";
			try
			{
				campos = camposAExcluir.get(Tabla.toUpperCase()).toString();
			}
			catch (Exception Ex)
			{
				// A table with no exclusions keeps every field. Field names are compared ignoring
				// case, and an unexpected error excludes the field.
				return true;		// No tengo la tabla en la lista
			}

			String[] listacampos = campos.split(";");
			for (int i = 0; i <listacampos.length; i=i + 1)
			{
				if (listacampos[i].compareToIgnoreCase(Campo) == 0) return false;
			}
			return true;
		}
		catch (Exception Ex)
		{
			mostrarError("incluirCampo", Ex.toString());
			return false;
		}
	}
	public boolean reglasDeValidacion(Connection conexion)
	{
		return reglasDeValidacion(conexion,false);
	}
	public boolean reglasDeValidacion(Connection conexion, boolean hacerSaltarEventos)
	{
		try
		{

			this.hacerSaltarEventos = hacerSaltarEventos;

			if (gestorODBC == null)
				throw new Exception("No dispongo de gestor de traducciones, llame primero a establecerGestor");

			this.conexion = conexion;

			tablasHijasYaAgregadas = new HashMap();
			ListaTablasParaRegRegistro = new ArrayList();

			// With events on, a first pass only sums count(*) per table so that the progress total
			// is known before the real read.
			if (hacerSaltarEventos)
			{
				numRegistros = 0;
				recorridoFicheroReglasValidacion(true);
				gestorFichero.fireProgressEvent(0, numRegistros);
			}
			// ahora dejo los arrays como nuevos
			tablasHijasYaAgregadas = new HashMap();
			ListaTablasParaRegRegistro = new ArrayList();

			gestorFichero.clearRegistrosImportados();
			gestorFichero.clearTotales();

			return reglasDeValidacion( );			// El resto es el mismo Orden que para FIFs
		}
		catch (Exception Ex)
		{
			mostrarError("reglasDeValidacion", Ex.toString());
			return false;
		}
	}
	protected String getLineaFichero()
	{
		// An ODBC source has no file lines, so the line reference is always "0".
		return "0";
	}
	
	protected void mostrarError(String Funcion, String Error)
	{
		GestorLog.mostrarERROR("ReglasValidacion::" + Funcion + " : " + Error);
	}
	protected String formateaValor(String Valor,HashMap Propiedades)
	{
		try
		{
			String Res = super.formateaValor(Valor,Propiedades);
			// A value already changed by the base formatter is returned as is. The VALORES mapping
			// applies only when the value was left unchanged.
			if (Res.compareTo(Valor) != 0) return Res;

			String TipoDato = "";
			try
			{
				TipoDato = gestorODBC.traduceCadena(Propiedades.get("TIPODATO").toString());
			}
			catch(Exception Ex)
			{
				// Without TIPODATO the value is returned unformatted.
				return Res;
			}
			
			// TIPODATO is expected as VALORES:code=text:code=text. The leading VALORES token has
			// no "=" and is skipped. The first code that matches once decoded gives its decoded
			// text.
			if (TipoDato.toUpperCase().indexOf("VALORES") == 0)
			{
				 String[] p = StringUtility.split(TipoDato,":");

				 for (int I=0;I < p.length;I++)
				 {
				   String[] q = StringUtility.split(p[I],"=");
				   if (q.length == 2)
					if(Valor.compareTo(FuncionesUtiles.desCodificaCadena(q[0])) == 0)
					{
					 Res = FuncionesUtiles.desCodificaCadena(q[1]);
					 break;
					}
				 }
			}
			return Res;
		}
		catch (Exception E)
		{
			mostrarError("formateaValor",E.toString());
			return Valor;
		}
	}

	/**

	Este método devuelve el índice de la tabla con nombre <i>Tabla</i>

	@param Tabla Nombre de tabla a buscar.

	@return Índice de ListaTablas. El nombre de la tabla está en esa posición y las propiedades en la más uno

	 */
	private int getIndiceTabla(ArrayList listaTablas, String Tabla)
	{
		try
		{
			for (int i=0;i < listaTablas.size();i=i+3)
			{
				// Names match ignoring case. The result points at the name in the triple, and -1
				// means the table was not found.
				if (listaTablas.get(i).toString().compareToIgnoreCase(Tabla) == 0) return i;
			}
			return -1;
		}
		catch(Exception Ex)
		{
			mostrarError("getIndiceTabla", Ex.toString());
			return -1;
		}
	}
	/**

	Devolverá un ' en el caso de que el campo sea de tipo VARCHAR

	@param Rs ResultSet del que tomaremos el campo para sacar el tipo.

	@param nombreCampo Nombre del campo del que se obtendrá el tipo.

	@return Puede ser un ' o "".

	NOTA: Este método sólo funciona para VARCHAR y algún tipo más, queda pendiente su desarrollo para
		  el resto de los campos.

	 */
	private String getSeparador( ResultSet rs, String nombreCampo )
	{
		try
		{
			Object fld;

			fld = rs.getObject(nombreCampo);
			// Any non-String value gets no quotes. A null column value fails here and is logged,
			// also returning "".
			if (fld.getClass() != String.class) return "";
			return "'";		// Posiblemente varchar
		}
		catch(Exception Ex)
		{
			mostrarError("getSeparador", Ex.toString());
			return "";
		}
	}
	/**

	Este método devuelve un array con las tablas relacionadas (nombre y SQL)

	@param listaTablas Lista de tablas del objeto.
	@param numTabla Número de tabla inicial que se inicia.
	@param Rs Resultset de la tabla.

	@return Array con las tablas relacionadas en la primera posición NumTabla, segunda el nombre de la tabla y
		tercera el SQL de extracción de datos. Tres elementos por cada relación.

	 */
	protected ArrayList getRelacionadasDeTabla(ArrayList listaTablas, int numTabla, ResultSet Rs)
	{
		try
		{
			ArrayList ret = new ArrayList();
			String[] tabCampos;
			int numTablaRelacionada;
			String Sql = "";
			String relacionadas = "";
			// RELACIONADAS has the form TABLA:C1=C2,C3=C4;TABLA2:..., where the left column
			// belongs to the related table and the right column is read from Rs. Any error here
			// returns an empty list, so that row's children are silently not read.
			HashMap propiedades = (HashMap)listaTablas.get(numTabla + 1);

			try
			{
				relacionadas = propiedades.get("RELACIONADAS").toString();
			}
			catch (Exception Ex)
			{
				relacionadas = "";
			}

			if (relacionadas.length() > 0)
			{
				String tablas[] = relacionadas.split(";");

				for (int i = 0; i < tablas.length; i++)
				{
					Sql = "";
					tabCampos = tablas[i].split(":");
					if (tabCampos.length == 2)
					{
						numTablaRelacionada = getIndiceTabla(listaTablas,tabCampos[0]);
						if (numTablaRelacionada == -1)
							throw new Exception("No encuentro la tabla " + tabCampos[0]);
						else						// Tengo la tabla relacionada, pongo el valor si está leido el campo correspondiente
						{
							String nombreTablaOrigen = "";
							String where = "";
							int igual;
							String campos[] = tabCampos[1].split(",");
							String tipoDato = "";

							for (int j = 0; j < campos.length; j++)
							{
								igual = campos[j].indexOf("=");
								if (igual == -1) throw new Exception("Esperado CAMPO1=CAMPO2");

								if (where.length() > 0) where += " and ";

								tipoDato = getSeparador(Rs, campos[j].substring(igual+1));

								// Ahora la sentencia (las comillas del valor se duplican)
								where += campos[j].substring(0, igual) + " = "
									  + tipoDato
									  + Rs.getObject(campos[j].substring(igual+1)).toString().replace("'", "''")
									  + tipoDato;
							}
							// Si llego aquí ya tengo un SQL de extracción para la tabla
							// Pongo el nombre original de la tabla en el caso de que esté acortada
							try
							{
								nombreTablaOrigen = ((HashMap)listaTablas.get(numTablaRelacionada + 1)).get("TABLAORIGEN").toString();
							}
							catch (Exception Ex)
							{
								nombreTablaOrigen = "";
							}
							if (nombreTablaOrigen.length() == 0)
								throw new Exception("No encuentro propiedad TABLAORIGEN de la tabla " + tabCampos[0]);

							// Nótese que Rs posiblemente ha cambiado durante el bucle
							Sql = "Select * from " + nombreTablaOrigen + " where ";

							// The result is a list of triples: the index of the related table in
							// listaTablas, its logical name, and its SELECT.
							ret.add(new Integer(numTablaRelacionada));
							ret.add(tabCampos[0]);
							ret.add(Sql + where);
						}
					}
					else
						throw new Exception("Esperado NOMTABLA:CAMPOS");
				}
				return ret;
			}
			else
				return ret;			// Sin datos relacionados en la tabla
		}
		catch (Exception Ex)
		{
			mostrarError("getRelacionadasDeTabla", Ex.toString());
			return new ArrayList();					// Ni se lo suponga
		}
	}
	protected String sacarTablaOrigenDeTablaDestino(ArrayList listaTablas, String nombreTablaDestino)
	{
		try
		{
			for (int numTabla=0;numTabla < listaTablas.size();numTabla=numTabla + 3)
			{
					if (listaTablas.get(numTabla).toString().compareToIgnoreCase(nombreTablaDestino) == 0)
						try
						{
							// Returns TABLAORIGEN for the logical name; on any failure the logical
							// name itself is used as the table name.
							return ((HashMap)listaTablas.get(numTabla + 1)).get("TABLAORIGEN").toString();
						}
						catch(Exception Ex)
						{
							throw new Exception("No encuentro propiedad TABLAORIGEN para tabla " + nombreTablaDestino);
						}
			}

			throw new Exception("No se encontro la tabla Origen para " + nombreTablaDestino);
		}
		catch(Exception Ex)
		{
			mostrarError("sacarTablaOrigenDeTablaDestino", Ex.toString());
			return nombreTablaDestino;
		}
	}
	/**

	Agregará los registros a la tabla lógica que se está creando. Él solito se encarga de traducir
	y todas esas cosas.

	@param listaTablas Tablas a las que leeremos. NO es una tabla en si, sino un conjunto de
		tablas físicas unidas en una sola

	@param numTabla Número (en listaTablas donde está el nombre) a la actual a leer.

	@param nombreTabla Nombre original de la tabla a leer.

	@param Sql SQL actualmente montado para la tabla, tomaremos el ResultSet de ahí.

	@param conn Conexión ODBC para realizar las consultas.

	@param soloCuenta Si es true sólo se cuentan los registros, sin agregarlos.

	@return true si todo ha ido bien, false si ha cometido algún error o se ha cancelado

	 */
	protected boolean agregarLosRegistros(ArrayList listaTablas, int numTabla, String nombreTabla, String Sql, Connection conn, boolean soloCuenta)
	{
		Statement Consulta=null;
		ResultSet Rs=null;
		ArrayList campos,camposTabla;
		String nombreTablaLogica, valor = "";
		HashMap propCampos;
		ArrayList relacionadas = new ArrayList();

		try
		{
			// Primero debo ver si ya he añadido esta tabla
			nombreTablaLogica = listaTablas.get(numTabla).toString();
			if (tablasHijasYaAgregadas.get(nombreTablaLogica.toUpperCase()) != null) return true;

			// Ahora tomo un array con los campos de la tabla
			campos = (ArrayList)listaTablas.get(numTabla + 2);
			if (campos != null)
			{
				// Primero hago la consulta
				Consulta = conn.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				Rs = Consulta.executeQuery( Sql );

				if (Rs != null)
				{
					boolean hay_registros = false;

					try
					{
						// Failure to position on the first row counts as having no rows.
						hay_registros = Rs.first();
					}
					catch(Exception e)
					{
					}

					while (hay_registros)
					{
						if (gestorFichero.fueCancelado) return false;		// Para salir de todos los bucles

						gestorFichero.addRegistroLeido(listaTablas.get(numTabla).toString().toUpperCase());
						// Me suelto a rodar tablas
						if (hacerSaltarEventos) gestorFichero.fireProgressEvent();

						camposTabla = new ArrayList();
						// Tengo la tabla a copiar, recojo los datos y para dentro
						for (int numCampo = 0; numCampo < campos.size(); numCampo = numCampo + 2)
						{
							propCampos = (HashMap)campos.get(numCampo + 1);

							String nombreCampo;

							try
							{
								nombreCampo = propCampos.get("CAMPOORIGEN").toString();
							}
							catch(Exception Ex)
							{
								throw new Exception("No encuentro propiedad CAMPOORIGEN para campo " + campos.get(numCampo).toString());
							}

							if (incluirCampo(nombreTabla, nombreCampo))
							{

								try
								{
									boolean guardarCampo = false;
									// A field with an empty CAMPOORIGEN has no source column. It
									// is stored only when formateaValor returns non-blank text for
									// it.
									if (nombreCampo.trim().length() == 0)
									{
										valor = formateaValor("",propCampos);
										guardarCampo = (valor.trim().length() > 0);
									}
									else if (Rs.getObject(nombreCampo) != null)
									{
										valor = Rs.getObject(nombreCampo).toString();
										guardarCampo = true;
									}
									// El fallo en el campo actual se salta el campo.
									// El caso en que sea obligatorio se trata en RegistroNuevo. Yo me
									// encargo sólo de leer la tabla y hacer un traspaso de registros
									if (guardarCampo)
									{
										camposTabla.add(campos.get(numCampo).toString());
										camposTabla.add(valor);

										// A variable is updated only if it is already declared in
										// the translation manager, with its key in upper case.
										if (gestorODBC.getVariables().get(campos.get(numCampo).toString().toUpperCase()) != null)
											gestorODBC.getVariables().put(campos.get(numCampo).toString().toUpperCase(), valor);
									}
								}
								catch (Exception e)
								{
								}
							}
						}

						// A row where no field was kept is neither counted nor registered, and its
						// children are not followed.
						if (camposTabla.size() > 0)		// Que no sea tabla vacía
						{
							if (soloCuenta)
								numRegistros++;
							else
								registroNuevo(listaTablas, null, numTabla, camposTabla);
							camposTabla = null;
							// The child SQL takes its values from the current Rs row, so it must
							// be built before Rs moves on.
							relacionadas = getRelacionadasDeTabla(listaTablas, numTabla,Rs);	// Para todas no mato mosca
							for (int sqls=0;sqls < relacionadas.size();sqls=sqls + 3)
							{
								// The child is entered with a null value so that get() still
								// returns null and the recursive call is not stopped by the check
								// at the top; the non-null "" stored after the loop is what makes
								// later reads skip it.
								tablasHijasYaAgregadas.put(listaTablas.get((Integer)relacionadas.get(sqls)).toString().toUpperCase(),null);
								if (!agregarLosRegistros(listaTablas, (Integer)relacionadas.get(sqls), sacarTablaOrigenDeTablaDestino(listaTablas, relacionadas.get(sqls + 1).toString()), relacionadas.get(sqls + 2).toString(),conn,soloCuenta)) return false;
							}
						}

						// Reading stops at the last row or when next() fails.
						if ((Rs.isLast()) || (!(Rs.next()))) break;
					}

					Rs.close();
				}

			}
			Rs = null;
			for (int sqls=0;sqls < relacionadas.size();sqls=sqls + 3)
				tablasHijasYaAgregadas.put(relacionadas.get(sqls + 1).toString().toUpperCase(),"");

			return true;
		}
		catch( Exception E )
		{
			// A cancellation or the "CORTAR EJECUCION SIN MAS" signal returns false without
			// logging, so every nested call unwinds quietly.
			if ((gestorFichero.fueCancelado)||(String.valueOf(E.getMessage()).compareToIgnoreCase("CORTAR EJECUCION SIN MAS")==0)) return false;
			mostrarError("agregarLosRegistros", E.toString());
			return false;
		}
		finally
		{
			// Closing in finally also covers the early return on cancel.
			try { Rs.close(); } catch(Exception Ex){} Rs = null;
			try { Consulta.close(); } catch(Exception Ex){} Consulta = null;
		}
	}
	private int getTableRecordCount(String nombreTabla)
	{
		Statement Consulta = null;
		ResultSet Rs = null;
		try
		{
			Consulta = conexion.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			Rs = Consulta.executeQuery( "Select count(*) from " + nombreTabla );
			Rs.first();
			return new Integer(Rs.getObject(1).toString());
		}
		catch(Exception Ex)
		{
			// Any failure counts as 0, so the progress total can be lower than the number of rows
			// actually read.
			return 0;
		}
		finally
		{
			try{Rs.close(); } catch(Exception Ex){}
				Rs = null;
			try{Consulta.close(); } catch(Exception Ex){}
				Consulta = null;
		}
	}
	protected void recorridoFicheroReglasValidacion(boolean soloCuenta) throws Exception
	{
		ArrayList listaTablas = gestorODBC.getTablas();
		String nombreTabla, sql="";

		for (int numTabla=0;numTabla < listaTablas.size();numTabla=numTabla + 3)
		{
			// On cancel the data source is rolled back before the signal exception is thrown.
			if (gestorFichero.fueCancelado)
			{
				((IOrigenDatos)gp.getClass("ClaseOrigenDatos")).rollBack(true);
				throw new Exception("CORTAR EJECUCION SIN MAS");
			}
			try
			{
				nombreTabla = ((HashMap)listaTablas.get(numTabla + 1)).get("TABLAORIGEN").toString();
			}
			catch(Exception Ex)
			{
				throw new Exception("No encuentro propiedad TABLAORIGEN para tabla " + listaTablas.get(numTabla).toString());
			}

			if (soloCuenta)
				numRegistros += getTableRecordCount(nombreTabla);
			else
			{
				sql = "Select * from " + nombreTabla;
				if (filtro != null)
				{
					if (filtro.length()>0)
					{
						try
						{
							// The filter is added as "<FILTRO attribute> = <filtro>". If the table
							// has no FILTRO attribute, this is logged and the whole table is read.
							sql += " Where "+ ((HashMap)listaTablas.get(numTabla + 1)).get("FILTRO").toString() + " = " + filtro;
						}
						catch(Exception Ex)
						{
							GestorLog.mostrarERROR("ReglasValidacion::recorridoFicheroReglasValidacion: Se pide filtro en la importacion y no encuentro atributo 'Filtro' en la tabla "+ nombreTabla);
						}
					}
				}
				// A false result (error or cancel) is turned into the signal exception so that the
				// whole traversal stops.
				if (!agregarLosRegistros(listaTablas, numTabla, nombreTabla, sql,conexion, soloCuenta)) throw new Exception("CORTAR EJECUCION SIN MAS");
			}
		}
	}
	/**

	Agregará los registros a la tabla lógica que se está creando. Él solito se encarga de traducir
	y todas esas cosas.

	 */
	protected void recorridoFicheroReglasValidacion() throws Exception
	{
		recorridoFicheroReglasValidacion(false);
	}
	public boolean existeWarning(String codigoError)
	{
		RegError r;
		try
		{
			r = null;
			for (int i = 0;i<gestorFichero.getListaWarning().size();i++)
			{
				r = (RegError)gestorFichero.getListaWarning().get(i);
				// Codes are compared ignoring case. Any error, such as a warning with no NUM
				// ERROR, counts as not found.
				if (r.getPropiedad("NUM ERROR").toString().compareToIgnoreCase(codigoError)==0)
				{
					r = null;
					return true;
				}
				r = null;
			}
			return false;
		}
		catch (Exception Ex)
		{
			return false;
		}
	}
	protected boolean hacerSaltaReglasDeRegistro(String NombreTabla, ArrayList Errores)
	{
		// Aquí debo ejecutar si corresponde, el INICIALIZARREG de la primera tabla

		if (ListaTablasParaRegRegistro != null)
		{
			// The initialisation runs only when the list holds exactly three elements. The method
			// always returns true.
			if (ListaTablasParaRegRegistro.size() == 3)
			{
				ejecutarInicializaciones(ListaTablasParaRegRegistro.get(0).toString(), false);
			}
		}

		return true;
	}
	/**
	* Establece el valor del atributo filtro.
	* 
	* @param filtro Valor del filtro a establecer.
	*/
	public void setFiltro(String filtro)
	{
		this.filtro = filtro;
	}
	/**
	* Obtiene el valor del atributo filtro.
	* 
	* @return Devuelve el valor del filtro.
	*/
	public String getFiltro()
	{
		return this.filtro;
	}
	protected String dameAtributoTablaTransODBC(String NombreTabla, String Propiedad)
	{
		try
		{
			ArrayList listaTablas = gestorODBC.getTablas();

			for (int numTabla = 0; numTabla < listaTablas.size(); numTabla += 3)
			{
				try
				{
					// A matching table that lacks the property is passed over and the search goes
					// on. null is returned when nothing is found.
					if (listaTablas.get(numTabla).toString().compareToIgnoreCase(NombreTabla) == 0)
						return ((HashMap)listaTablas.get(numTabla + 1)).get(Propiedad).toString();
				}
				catch(Exception Ex)
				{
					// Simplemente no es la propiedad esperada, para no joderla la evito
				}
			}

			return null;
		}
		catch(Exception Ex)
		{
			return null;
		}
	}
}
