/*
 * Loads an XML definition of an import or export layout into in-memory tables, fields, constants,
 * variables, sequences, configuration, table initialisation lists and record and file rules, and
 * later substitutes constants and variables into text. cargarEstructura parses each stream and
 * hands every child of the root to examinarNodo, which picks a branch by node name, ignoring case,
 * and fills the protected collections; the lookup and getter methods then read those collections.
 * The table lists are flat, holding name, attribute map and field list in sequence, so lookups
 * step through them three at a time. The static rule loaders parse their own streams and share no
 * state with instances.
 */
package com.selbezo.GestionFicheros.GestorTraducciones;

import com.selbezo.Utilidades.GestorLog;
import com.selbezo.Utilidades.Validaciones;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Define y mantiene toda la definicion de una Importacion/Exportacion
 *
 */
public class GestorTraducciones
{
    //Variables de clase
  	protected boolean esNumeroAEATSociedades = false;

    /**
     * Flat list filled per Tabla node: each Nombre child adds its text and then a map of its
     * attributes with upper-cased keys, and the node ends with one list of fields, so one Nombre
     * per Tabla gives the triple name, attributes, fields that getTabla and its siblings expect.
     */
    protected ArrayList<Object> ListaTablas            = null;
    /**
     * Same triple layout as ListaTablas, filled from TablaAdicional nodes.
     */
    protected ArrayList<Object> ListaTablasAuxiliares  = null;
    /**
     * Maps each field's text, upper-cased, to its attribute map; a later field with the same text
     * replaces an earlier one, and fields with no text are left out.
     */
    protected HashMap<String, HashMap<String, String>> ListaCampos = null;

    /**
     * Upper-cased element name to element text, used by traduceCadena for #NAME# markers.
     */
    protected HashMap<String, String> Constantes       = null;
    /**
     * Upper-cased element name to an empty value as loaded; these fill %NAME% markers in
     * traduceCadena(String).
     */
    protected HashMap<String, String> Variables       = null;
    /**
     * Flat list of pairs: the upper-cased sequence text, then a map of its upper-cased attribute
     * names to upper-cased values.
     */
    protected ArrayList<Object> Secuencias             = null;
    /**
     * Upper-cased element name to element text, read from Configuracion nodes.
     */
    protected HashMap<String, String> Configuracion    = null;
    /**
     * Upper-cased table name to the texts listed for it under InicializacionTabla.
     */
    protected HashMap<String,ArrayList<String>> AddTabla = null;

    /**
     * Replaced whole by the list built from the last Registro node read.
     */
    protected ArrayList ReglasDeRegistro   = null;
    /**
     * Replaced whole by the list built from the last Fichero node read; same layout as
     * ReglasDeRegistro.
     */
    protected ArrayList ReglasDeFichero    = null;
    /**
     *
     * Constructor por defecto
     *
     */
    public GestorTraducciones()
    {
        // All collections start empty, so the getters return empty collections before any load and
        // cargarEstructura can clear them without null checks.
        ListaTablas              = new ArrayList<Object>();
        ListaTablasAuxiliares    = new ArrayList<Object>();
        ListaCampos              = new HashMap();

        Secuencias               = new ArrayList<Object>();
        AddTabla                 = new HashMap();

        ReglasDeRegistro         = new ArrayList();
        ReglasDeFichero          = new ArrayList();

        Constantes               = new HashMap();
        Variables                = new HashMap();
        Configuracion               = new HashMap();
    }

    /**
     * Prefixes the class and method name so logged errors show where they arose.
     */
    protected void mostrarError(String funcion,String error)
    {
        GestorLog.mostrarERROR("GestorTraducciones::"+ funcion+ " : "+error );
    }

    /**
     * Reads one child of the root and stores what it holds in the matching collection, choosing
     * the branch by node name, ignoring case. Returns true for Configuracion, Constantes,
     * Variables, Tabla and TablaAdicional; Secuencias, InicializacionTabla, Registro and Fichero
     * fill their data but fall through to the final false, as do unknown names. Failures inside
     * the wrapped branches are rethrown with a prefix, and cargarEstructura stops at the first
     * exception.
     */
    protected boolean examinarNodo(Node nodo) throws Exception
    {
    	//variables de uso local de la función
		int i,j;
		ArrayList vAux            = null;
        ArrayList vAux1           = null;
		HashMap h1               = null;
		HashMap h2               = null;
		NodeList n1              = null;
		NodeList n2              = null;
		NamedNodeMap atributos   = null;
		String NombreNodo        = null;
        boolean v                = false;

        NombreNodo               = nodo.getNodeName();

 		/**
         * Lecturo la configuracion
         */
		if (NombreNodo.compareToIgnoreCase( "Configuracion")==0)
		{
            try
            {
                n1 = nodo.getChildNodes();

                for(i=0;i<n1.getLength();i++)
                {
                    if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        // The value is the first child's node value, the element's text untrimmed;
                        // an empty element has no first child, so the resulting
                        // NullPointerException ends the whole load through the catch below.
                        Configuracion.put(n1.item(i).getNodeName().toUpperCase() , n1.item(i).getChildNodes().item(0).getNodeValue() );
                    }
                }
                return true;
            }catch(Exception ex){throw new Exception("Error formato Constantes : "+ ex.toString());}
		}
        /**
         * Lecturo las constantes
         */
		if (NombreNodo.compareToIgnoreCase( "Constantes")==0)
		{
            try
            {
                n1 = nodo.getChildNodes();

                for(i=0;i<n1.getLength();i++)
                {
                    if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        // Same rule as Configuracion: a later constant with the same upper-cased
                        // name overwrites the earlier one, and an empty element fails the load.
                        Constantes.put(n1.item(i).getNodeName().toUpperCase() , n1.item(i).getChildNodes().item(0).getNodeValue() );
                    }
                }
                return true;
            }catch(Exception ex){throw new Exception("Error formato Constantes : "+ ex.toString());}
		}

        /**
         * Lecturo las variables
         */
		if (NombreNodo.compareToIgnoreCase( "Variables")==0)
		{
            try
            {
                n1 = nodo.getChildNodes();

                for(i=0;i<n1.getLength();i++)
                {
                    if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        // Only names are taken here; any text inside the element is ignored and
                        // the value starts empty.
                        Variables.put(n1.item(i).getNodeName().toUpperCase() , "" );
                    }
                }
                return true;
            }catch(Exception ex){throw new Exception("Error formato Variables : "+ ex.toString());}
		}


		/**
         * Lecturo las Secuencias
         */
		if (NombreNodo.compareToIgnoreCase( "Secuencias")==0)
		{
            try
            {
                n1 = nodo.getChildNodes();
                h2 = null;
                for(i=0;i<n1.getLength();i++)
                {
                    if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        h2 = new HashMap();
                        atributos = n1.item(i).getAttributes();
                        for(j=0; j<atributos.getLength(); j++ )
                        {
                            // Both attribute names and their values are upper-cased, unlike Tabla
                            // attributes, whose values keep their case.
                            h2.put(atributos.item(j).getNodeName().toUpperCase() , atributos.item(j).getNodeValue().toUpperCase() );
                        }
                        // Since names were upper-cased, a NombreFuncion attribute in any case
                        // satisfies this check; without it the load fails.
                        if (h2.get("NOMBREFUNCION")==null) throw new Exception("Error formato Secuencia : No encuentro NombreFuncion");

                        // Text and attribute map are appended as a pair, so even positions hold
                        // texts and odd positions hold maps.
                        Secuencias.add(n1.item(i).getChildNodes().item(0).getNodeValue().toUpperCase());
                        Secuencias.add(h2);
                        h2=null;
                    }
                }
            }
            catch(Exception ex){throw new Exception("Error formato Secuencia : "+ ex.toString());}
		}

        /**
         * Lecturo la inicializacion de tablas
         */
        if (NombreNodo.compareToIgnoreCase( "InicializacionTabla")==0)
		{
            // Current table key for this InicializacionTabla node; elements before any Tabla child
            // are stored under the empty-string key.
            String table = "";
            n1 = nodo.getChildNodes();
            for(i=0;i<n1.getLength();i++)
            {
                if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    if (n1.item(i).getNodeName().compareToIgnoreCase( "Tabla")==0)
                    {
                        table = n1.item(i).getChildNodes().item(0).getNodeValue().trim();
                    }

                	// Every element child, the Tabla one included, puts the texts of its own
                	// element children under the current key, so the last sibling after a Tabla
                	// wins. Example: <Tabla>T</Tabla><Campos><C>a</C></Campos> first stores T with
                	// an empty list, then replaces it with [a].
                	vAux1 = new ArrayList();
                	n2 = n1.item(i).getChildNodes();
            		for(j=0;j<n2.getLength();j++)
            		{
            			if (n2.item(j).getNodeType() == Node.ELEMENT_NODE)
            			{
            				vAux1.add(n2.item(j).getChildNodes().item(0).getNodeValue().trim() );
                        }
            		}
                    AddTabla.put(table.toUpperCase(),vAux1);
                    vAux1 = null;
                }
            }
		}

        /**
         * Lecturo las reglas de fichero y de registro
         */
        if (NombreNodo.compareToIgnoreCase( "Registro")==0 ||
            NombreNodo.compareToIgnoreCase("Fichero")== 0      )
		{
            // Builds one flat list per node: a Nombre element adds its trimmed text and then the
            // list of its own element children's texts, and any other element adds only such a
            // list. Example: <Nombre>R1</Nombre><Lista><V>x</V></Lista> gives [R1, [], [x]].
            vAux = new ArrayList();
            n1 = nodo.getChildNodes();
            for(i=0;i<n1.getLength();i++)
            {
                if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                	if (n1.item(i).getNodeName().compareToIgnoreCase( "Nombre")==0)
                    {
                        vAux.add(n1.item(i).getChildNodes().item(0).getNodeValue().trim());
                    }

                	vAux1 = new ArrayList();
                	n2 = n1.item(i).getChildNodes();
            		for(j=0;j<n2.getLength();j++)
            		{
            			if (n2.item(j).getNodeType() == Node.ELEMENT_NODE)
            			{
            				vAux1.add(n2.item(j).getChildNodes().item(0).getNodeValue().trim() );
                        }
            		}
                    vAux.add(vAux1);
                    vAux1 = null;
                }
            }
            // Each Registro or Fichero node replaces the stored list rather than adding to it, so
            // with several such nodes across the loaded streams only the last remains.
            if (NombreNodo.compareToIgnoreCase("Registro")==0)
            	ReglasDeRegistro = (ArrayList)vAux.clone();
            else
            	ReglasDeFichero  = (ArrayList)vAux.clone();
            vAux = null;
		}

        if ( NombreNodo.compareToIgnoreCase("Tabla")==0 ||
             NombreNodo.compareToIgnoreCase("TablaAdicional")==0 )
        {
            // v is true for Tabla and false for TablaAdicional, and picks which of the two table
            // lists receives the entries.
            v=false;

            if (NombreNodo.compareToIgnoreCase("Tabla")==0) v=true;

			h2 = null;
			vAux = new ArrayList();

            try
            {
    			n1 = nodo.getChildNodes();
    			for(i=0;i<n1.getLength();i++)
    			{
    				if (n1.item(i).getNodeType() == Node.ELEMENT_NODE)
    				{
    					if (n1.item(i).getNodeName().compareToIgnoreCase( "Nombre")==0)
    					{
    						h1 = new HashMap();

    						if (v)
    						{
    							// Name text is stored as read, without trimming, and later matched
    							// ignoring case by the lookups.
    							ListaTablas.add( n1.item(i).getChildNodes().item(0).getNodeValue() );
    			            }
    			            else
    			            {
    			                ListaTablasAuxiliares.add( n1.item(i).getChildNodes().item(0).getNodeValue() );
    			            }

    						atributos = n1.item(i).getAttributes();
    						for(j=0; j<atributos.getLength(); j++ )
    						{
    							h1.put(atributos.item(j).getNodeName().toUpperCase(), atributos.item(j).getNodeValue() );
    						}

    						if (v)
    							ListaTablas.add(h1);
    			            else
    			                ListaTablasAuxiliares.add(h1);
    						h1=null;
    					}

    					if (n1.item(i).getNodeName().compareToIgnoreCase( "Campo")==0)
    					{
    						h1 = new HashMap();
    						atributos = n1.item(i).getAttributes();

                            for(j=0; j<atributos.getLength(); j++ )
    						{
    							h1.put(atributos.item(j).getNodeName().toUpperCase(), atributos.item(j).getNodeValue() );
    						}

                            // A Campo with no content adds an empty text to the table's field list
                            // but is not indexed in ListaCampos.
                            if ((n1.item(i).getChildNodes().item(0))==null)
                            {
                            	vAux.add( "" );
                            }
                            else
                            {
                            	vAux.add( n1.item(i).getChildNodes().item(0).getNodeValue() );
        				        ListaCampos.put(n1.item(i).getChildNodes().item(0).getNodeValue().toUpperCase(),h1);
                            }

                            // The field list alternates text and attribute map, so each Campo
                            // occupies two entries.
                            vAux.add(h1);
    						h1=null;
    					}
    				}
    			}

    			// The field list is appended once, after all children, closing the name,
    			// attributes, fields triple.
    			if (v)
    				ListaTablas.add(vAux);
                else
                    ListaTablasAuxiliares.add(vAux);

    			//Limpiar
    			n1=null;
    			n2=null;
    			h1=null;
    			h2=null;
    			vAux=null;
    			return true;
            }
            catch(Exception ex){throw new Exception("Error formato Tabla : "+ ex.toString());}
        }
		return false;
    }

    /**
     * Carga la estructura de la importacion o exportacion
     *
     * @param f
     * @return
     */
    public boolean cargarEstructura(InputStream f)
    {
        // Wraps the single stream so both overloads share one loading path.
        InputStream f1[] = new InputStream[1];
        f1[0]=f;
        return cargarEstructura(f1);
    }
    
    /**
     * Loads several definition streams in order into the same collections, so later streams add
     * tables and sequences and overwrite constants, variables, configuration and fields of the
     * same name. Returns false after logging on the first failure; anything read before it stays
     * loaded.
     */
    public boolean cargarEstructura(InputStream f[])
    {

		DocumentBuilderFactory factoria = null;
		DocumentBuilder        parser   = null;
		Document               documento= null;
		NodeList               n1       = null;

        int i,j  = 0;


        try
        {
            // Tables, fields, constants, variables, sequences and configuration are reset for each
            // load; AddTabla and the two rule lists are not cleared here, so their entries from an
            // earlier load remain unless replaced.
            ListaTablas.clear();
            ListaTablasAuxiliares.clear();
            ListaCampos.clear();

            Constantes.clear();
            Variables.clear();

            Secuencias.clear();
            Configuracion.clear();

            factoria   = null;
            parser     = null;
    		documento  = null;
    		n1         = null;


            for(j=0;j<f.length;j++)
            {
        		/** Creo el parser y cargo el XML **/
        		factoria  = DocumentBuilderFactory.newInstance();
        		// External general and parameter entities are switched off on the factory before
        		// each parse.
        		factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		parser    = factoria.newDocumentBuilder();
        		documento = parser.parse(f[j]);
                n1        = documento.getChildNodes();
                // The document's first child is taken as the root, and each of its children, text
                // nodes included, is passed on; examinarNodo returns false for names it does not
                // know.
                n1        = n1.item(0).getChildNodes();
                for(i=0;i<n1.getLength();i++)
                {
                    examinarNodo(n1.item(i));
                }

                n1        = null;
                documento = null;
                parser    = null;
                factoria  = null;
            }
            return true;
        }
        catch(Exception ex)
        {
            mostrarError("cargarEstructura",ex.toString());
            return false;
        }
    }

    /**
     * Retorna la tabla/campo pedida
     *
     * @param TableName
     * @return
     */
    public HashMap getTabla(String TableName)
    {
        try
        {
            // Steps by three over the name, attributes, fields triples, comparing names ignoring
            // case; the first match wins and null means no table of that name.
            for(int i=0;i<ListaTablas.size(); i+=3)
            {
                if ( ListaTablas.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    // Returns the attribute map of the table's Nombre element.
                    return (HashMap)ListaTablas.get(i+1);
                }
            }
            return null;
        }
        catch(Exception ex)
        {
            mostrarError("getTabla",ex.toString());
            return null;
        }

    }

    /**
     * Retorna la tabla/campo pedida
     *
     * @param TableName
     * @return
     */
    public ArrayList getTablaEntry(String TableName)
    {
        try
        {
            for(int i=0;i<ListaTablas.size(); i+=3)
            {
                if ( ListaTablas.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    // A new two-entry list: the attribute map, then the field list of alternating
                    // text and attribute map.
                    ArrayList ret = new ArrayList();
                    ret.add(ListaTablas.get(i+1));
                    ret.add(ListaTablas.get(i+2));
                    return ret;
                }
            }
            return null;
        }
        catch(Exception ex)
        {
            mostrarError("getTablaEntry",ex.toString());
            return null;
        }

    }

    /**
     * Retorna el index de la tabla
     *
     * @param TableName
     * @return
     */
    public int getTableIndex(String TableName)
    {
        try
        {
            // The result is the name's position inside ListaTablas, a multiple of three, so adding
            // 1 and 2 reaches its attributes and fields; -1 when absent.
            for(int i=0;i<ListaTablas.size(); i+=3)
            {
                if ( ListaTablas.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    return i;
                }
            }
            return -1;
        }
        catch(Exception ex)
        {
            mostrarError("getTableIndex",ex.toString());
            return -1;
        }

    }

    /**
     * Retorna el index de la tabla auxiliar
     *
     * @param TableName
     * @return
     */
    public int getTableAdicionalIndex(String TableName)
    {
        try
        {
            // Same as getTableIndex, but over ListaTablasAuxiliares.
            for(int i=0;i<ListaTablasAuxiliares.size(); i+=3)
            {
                if ( ListaTablasAuxiliares.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    return i;
                }
            }
            return -1;
        }catch(Exception ex){mostrarError("getTableAdicionalIndex",ex.toString()); return -1;}
    }


    /**
     * Retorna la tabla/campo pedida
     *
     * @param TableName
     * @return
     */
    public ArrayList getTablaAuxiliarEntry(String TableName)
    {
        try
        {
            // Same two-entry result as getTablaEntry, taken from the additional tables.
            for(int i=0;i<ListaTablasAuxiliares.size(); i+=3)
            {
                if ( ListaTablasAuxiliares.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    ArrayList ret = new ArrayList();
                    ret.add(ListaTablasAuxiliares.get(i+1));
                    ret.add(ListaTablasAuxiliares.get(i+2));
                    return ret;
                }
            }
            return null;
        }
        catch(Exception ex)
        {
            mostrarError("getTablaAuxiliarEntry",ex.toString());
            return null;
        }

    }

    /**
     * Retorna todas las tablas
     *
     * @return
     */
    public ArrayList getTablas()
    {
        // Returns the list itself, not a copy, so changes by the caller alter this object's
        // tables.
        try {return ListaTablas;} catch(Exception ex){ mostrarError("getTablas", ex.toString()); return null;}
    }

    /**
     * Retorna la tablas auxiliar pedida
     *
     * @param TableName
     * @return
     */
    public HashMap getTablaAuxiliar(String TableName)
    {
        try
        {
            // Attribute map of the first additional table whose name matches, ignoring case.
            for(int i=0;i<ListaTablasAuxiliares.size(); i+=3)
            {
                if ( ListaTablasAuxiliares.get(i).toString().compareToIgnoreCase(TableName)==0)
                {
                    return (HashMap)ListaTablasAuxiliares.get(i+1);
                }
            }
            return null;
        }
        catch(Exception ex)
        {
            mostrarError("getTablaAuxiliar",ex.toString());
            return null;
        }

    }

    /**
     * Retorna todas las tablasAuxiliares
     *
     * @return
     */
    public ArrayList getTablasAuxiliares()
    {
        try {return ListaTablasAuxiliares;}
        catch(Exception ex){ mostrarError("getTablasAuxiliares", ex.toString()); return null;}
    }

    /**
     * Retorna todos los campos
     *
     * @return
     */
    public HashMap getCampos()
    {
        try {return ListaCampos;} catch(Exception ex){ mostrarError("getCampos",ex.toString()); return null;}
    }

    /**
     * Retorna la definicion del campo indicado
     *
     * @param nombre
     *
     * @return
     */
    public HashMap getCampo(String nombre)
    {
        try
        {
            // A null or empty map returns null, the same as an unknown field.
            if ( ListaCampos==null            ) return null;
            if ( ListaCampos.size()==0        ) return null;

            // Keys were upper-cased on load, so the lookup ignores case; a null name raises an
            // exception that is logged and yields null.
            return ListaCampos.get(nombre.toUpperCase());
        }
        catch(Exception ex){ mostrarError("getCampo",ex.toString());return null;}
    }

    /**
     * Retorna todas las Constantes definidas
     *
     * @return
     */
    public HashMap getConstantes()
    {
        try {return Constantes;}catch(Exception ex){ mostrarError("getConstantes",ex.toString()); return null;}
    }

    /**
     * Retorna la configuracion definida
     *
     * @return
     */
    public HashMap getConfiguracion()
    {
        try {return Configuracion;}catch(Exception ex){ mostrarError("getConfiguracion",ex.toString()); return null;}
    }

    /**
     * Retorna todas las Variables definidas
     *
     * @return
     */
    public HashMap getVariables()
    {
        try {return Variables;}catch(Exception ex){ mostrarError("getVariables",ex.toString()); return null;}
    }

    /**
     * Retorna todas las Secuencias
     *
     * @return
     */
    public ArrayList getSecuencias()
    {
        try {return Secuencias;}catch(Exception ex){ mostrarError("getSecuencias",ex.toString()); return null;}
    }

    /**
     * Extrae texto de entre los caracteres especiales indicados
     *
     * @param Cadena
     * @param cTab
     * @param MapTraducciones
     * @return
     */
    private String extrae(String Cadena, String cTab, HashMap MapTraducciones)
    {
        // Replaces each text enclosed by a pair of cTab markers with its value from
        // MapTraducciones, looked up in upper case. Example with cTab # and X mapped to 1: A#X#B
        // gives A1B. After a replacement the scan restarts at 0, so a value that itself holds
        // markers is expanded again; unknown names are left as they are and the scan resumes after
        // their closing marker, so in #Y#Z# with no entries the second # closes Y and Z is never
        // looked up.
        try
        {
    		/**Variables y parametros de caracteres **/
        	String Linea        = Cadena;
        	Object Dato         = null;
    		int p               = 0;
    		int p1              = 0;
            int p2              = 0;

    		while (true)
    		{
    			p1 = Linea.indexOf(cTab,p);
    			if (p1==-1) break;
    			p2 = Linea.indexOf(cTab,p1 + cTab.length());
    			if (p2==-1) break;

    			Dato = MapTraducciones.get(Linea.substring(p1+cTab.length(),p2).toUpperCase())  ;

    			p=p2+cTab.length();
                if (Dato!=null)
                {
                    Linea = Linea.substring(0,p1) + Dato.toString() + Linea.substring(p);
        			p=0;
                }
                else
                {
                    // When the unmatched pair ends the string, there is nothing left to scan.
                    if (p == Linea.length() )break;
                }
    		}
        return Linea;
        }
        catch(Exception ex)
        {
            // Any failure, such as a null map or text, is logged and the input is returned
            // unchanged.
            mostrarError("extrae",ex.toString());
            return Cadena;
        }
    }

    /**
     * Realiza las traducciones del mapa dado;
     *
     * @param Cadena
     * @return
     */
    public String traduceCadena(String Cadena)
    {
        try
        {
            // Constants are applied before variables, so a constant whose value contains %NAME% is
            // then filled from Variables. Example: constant A = x%V%y with V loaded empty turns
            // #A# into xy.
            Cadena = extrae(Cadena,"#",this.getConstantes());
            Cadena = extrae(Cadena,"%",this.getVariables());

        }
        catch(Exception ex)
        {
            mostrarError("traduceCadena",ex.toString());
        }
        return Cadena;
    }

    /**
     * traduceCadena
     *
     * Realiza las traducciones del mapa dado;
     *
     * @param Cadena
     * @param Traducciones
     * @return
     */
    public String traduceCadena(String Cadena ,HashMap Traducciones)
    {
        try
        {
            Cadena = extrae(Cadena,"#",this.getConstantes());
            // Same two passes, but % markers take their values from the caller's map instead of
            // Variables; a null map makes extrae return its input, so the % markers stay as they
            // are.
            Cadena = extrae(Cadena,"%",Traducciones);
        }
        catch(Exception ex)
        {
            mostrarError("traduceCadena",ex.toString());
        }
        return Cadena;
    }


    protected boolean esAlfabeticoAEAT(char caracter)
    {
        // Delegates to Validaciones; the overloads below do the same for the other character
        // classes.
        return Validaciones.esAlfabeticoAEAT(caracter);
    }

    protected boolean esAlfabeticoAEAT(String campo)
    {
        return Validaciones.esAlfabeticoAEAT(campo);
    }

    protected boolean esAlfanumericaAEAT(String campo)
    {
        return Validaciones.esAlfanumericaAEAT(campo);
    }

    protected boolean esAlfanumericaAEAT(char caracter)
    {
        return Validaciones.esAlfanumericaAEAT(caracter);
    }

    protected boolean esNumericaAEAT(String campo)
    {
        return Validaciones.esNumericaAEAT(campo);
    }

    protected boolean esnumericaConSignoAEAT(String campo)
    {
        return Validaciones.esnumericaConSignoAEAT(campo);
    }


    public HashMap getCamposInicializacionTablas()
    {
        // Returns the live AddTabla map of upper-cased table names to their listed texts.
        try {return AddTabla;} catch(Exception ex){ mostrarError("getCamposInicializacionTablas",ex.toString()); return null;}
    }


    /**
     * Retorna todas las reglas de registro;
     *
     * @return
     */
    public ArrayList getReglasRegistro()
    {
        // Holds the last Registro node's flat list, or the empty list from the constructor if none
        // was read.
        try {return ReglasDeRegistro;}catch(Exception ex){ mostrarError("getReglasRegistro",ex.toString()); return null;}
    }

    /**
     * Retorna todas las reglas de fichero;
     *
     * @return
     */
    public ArrayList getReglasFichero()
    {
        try {return ReglasDeFichero;}catch(Exception ex){mostrarError("getReglasFichero",ex.toString());return null;}
    }

    public static ArrayList cargarEstructuraReglasRegistroReglasFichero( InputStream[] f, String TipoElemento)
    {
        // Loads the rules of every stream without filtering by name.
        return cargarEstructuraReglasRegistroReglasFichero(f,TipoElemento,null);
    }
    
    
    /**
     * Concatenates, stream by stream, either every rule list or, when NombreRegla is given, the
     * contents of the matching rule's list. A stream that fails to parse yields null and is
     * skipped; an exception here, such as a null array, is logged and gives an empty list.
     */
    public static ArrayList cargarEstructuraReglasRegistroReglasFichero( InputStream[] f, String TipoElemento,String NombreRegla )
    {
        ArrayList Reglas   = null;
        ArrayList rRet     = null;

        int i             = 0;
        try
        {

            rRet  = new ArrayList();
            Reglas  = null;

            for(i=0; i< f.length;i++)
            {
                if (NombreRegla!=null)
                {
                    Reglas = cargarEstructuraReglasRegistroReglasFichero(
                                        f[i],
                                        TipoElemento,
                                        NombreRegla);

                }
                else
                {
                    Reglas = cargarEstructuraReglasRegistroReglasFichero(
                                        f[i],
                                        TipoElemento);
                }

                if (Reglas!=null)
                {
                    for(int t=0; t < Reglas.size() ;t++)
                    {
                        // Entries are copied one by one, so the result is flat rather than a list
                        // of per-stream lists.
                        rRet.add(Reglas.get(t));
                    }
                }
            }
            return rRet;
        }
        catch(Exception ex)
        {

            GestorLog.mostrarERROR("GestorTraducciones::cargarEstructuraReglasRegistroReglasFichero : "+ ex.toString());
            return new ArrayList();
        }
    }


    /**
     * Retorna la regla indicada
     *
     * @param f
     * @param TipoElemento
     * @param NombreRegla
     * @return
     */
    public static ArrayList cargarEstructuraReglasRegistroReglasFichero( InputStream f, String TipoElemento,String NombreRegla )
    {
        try
        {
            // Walks the flat list two at a time, treating even positions as names and returning
            // the entry right after the first match, ignoring case; no match, or a failed parse
            // leaving Reglas null, gives an empty list.
            ArrayList Reglas = cargarEstructuraReglasRegistroReglasFichero(f,TipoElemento);

            for(int i=0; i< Reglas.size() ;i+=2)
            {
                if (Reglas.get(i).toString().compareToIgnoreCase(NombreRegla)==0)
                    return (ArrayList)Reglas.get(i+1);
            }
            return  new ArrayList();
        }
        catch(Exception ex)
        {
            GestorLog.mostrarERROR("GestorTraducciones::cargarEstructuraReglasRegistroReglasFichero : "+ ex.toString());
            return new ArrayList();
        }
    }

    /**
     * Retorna todas las reglas
     *
     * @param f
     * @param TipoElemento
     * @return
     */
    public static ArrayList cargarEstructuraReglasRegistroReglasFichero( InputStream f, String TipoElemento)
    {
    	// Parses one stream on its own, touching no instance, and builds the same flat list as
    	// examinarNodo does for Registro and Fichero, but only from root children whose name
    	// equals TipoElemento, ignoring case; several such children add to one list. Returns null
    	// after logging if parsing or reading fails.
    	ArrayList lista        = null;
		DocumentBuilderFactory factoria  = null;
		DocumentBuilder        parser    = null;
		Document               documento = null;
		NodeList               n1        = null;
		NodeList               n2        = null;

        try
        {
        	lista = new ArrayList();


    		/** Creo el parser y cargo el XML **/
    		factoria  = DocumentBuilderFactory.newInstance();
    		factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		parser    = factoria.newDocumentBuilder();
    		documento  = parser.parse(f);

         	// As in cargarEstructura, the document's first child is treated as the root.
         	n1 = documento.getChildNodes();
            n1 = n1.item(0).getChildNodes();


        	for(int i=0; i<n1.getLength(); i++ )
			{
                if (n1.item(i).getNodeName().compareToIgnoreCase(TipoElemento )==0)
                {
    				//Examino el elemento actual;
    		    	n2 = n1.item(i).getChildNodes();

                	for(int j=0; j<n2.getLength(); j++ )
            		{
   			    		if (n2.item(j).getNodeType() == Node.ELEMENT_NODE)
            			{
                            if (n2.item(j).getNodeName().compareToIgnoreCase( "Nombre")==0)
                            {
                        		lista.add(n2.item(j).getChildNodes().item(0).getNodeValue().trim());
                            }

                        	ArrayList vAux1 = new ArrayList();
                        	NodeList n3 = n2.item(j).getChildNodes();
                    		for(int t=0;t<n3.getLength();t++)
                    		{
                    			if (n3.item(t).getNodeType() == Node.ELEMENT_NODE)
                    			{
                    				// An element with no text has no first child, which fails the
                    				// whole stream, and it then returns null.
                    				vAux1.add(n3.item(t).getChildNodes().item(0).getNodeValue().trim() );
                                }
                    		}
                            lista.add(vAux1);
    					}
    				}
                }
            }



        	//Limpiar
        	n1=null;
        	n2=null;
        	return lista;
        }
        catch(Exception ex)
        {
            GestorLog.mostrarERROR("GestorTraducciones::cargarEstructuraReglasRegistroReglasFichero : "+ ex.toString());
            return null;
        }
    }

	/**
	 * @param esNumeroAEATSociedades the esNumeroAEATSociedades to set
	 */
	public void setEsNumeroAEATSociedades(boolean esNumeroAEATSociedades) {
		// Within this class the flag is just stored here and read back by
		// isEsNumeroAEATSociedades.
		this.esNumeroAEATSociedades = esNumeroAEATSociedades;
	}

	/**
	 * @return the esNumeroAEATSociedades
	 */
	public boolean isEsNumeroAEATSociedades() {
		return esNumeroAEATSociedades;
	}
	
}
