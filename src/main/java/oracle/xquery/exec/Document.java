/*
 * Evaluates fn:doc and fn:collection. The child expression gives a URI string, which is resolved
 * against the optional base URI. The content is then loaded either through repository queries on
 * the default database connection or from the local file system. doc returns one parsed document,
 * cached in the query state under its URI string. collection returns every document under a
 * repository path or every regular file in a directory. All parsing goes through the getDocument
 * overloads, and the statement fields are closed and cleared when every evaluation ends.
 */
package oracle.xquery.exec;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.driver.OracleDriver;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.PageManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.ThreadSerialNum;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.parser.XQXGen;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/*
 * Execution Node for fn:doc() and fn:collection()
 */
public class Document extends Expr {
	/**
	 * Selects the branch in Evaluate: "doc" or "collection"; any other value makes Evaluate return
	 * null.
	 */
	private String funcName;
	/**
	 * Set only by the constructor inside the JServer VM; when non-null, both functions read from
	 * the repository instead of the file system.
	 */
	private Connection dconn;
	/**
	 * Shared by getXDBDocument and the collection branch, and cleared with stmt2 in Evaluate's
	 * finally block.
	 */
	private PreparedStatement stmt = null;
	private PreparedStatement stmt2 = null;
	private String baseuri;
	
	/**
	 * The base URI attribute is written only when one exists, so fromXML restores the same state.
	 */
	public XMLNode toXML() {
		XMLElement result = (XMLElement) getDoc().createElement("Document");
		result.setAttribute("functionName", funcName);

	        if(baseuri != null)
        		result.setAttribute("baseuri", baseuri);

		toXMLKids(result);
		return result;
	}
	
	public ConvertXML fromXML(XMLElement elem) {
	 	funcName = elem.getAttribute("functionName");

		String uri = elem.getAttribute("baseuri");

		// A missing attribute leaves the base URI as the constructor or earlier state set it.
		if(uri != null && uri.length() > 0)
			baseuri = uri;

		fromXMLKids(elem);
		return this;
	} 

	/**
	 * Emits the same empty function element whatever funcName or the child expression is.
	 */
	public void toSql(XQXGen generator) {
		generator.startElement("function", XQXGen.createAttrs("name", "document"));
		generator.endElement("function");	
	} 

	public Document(String funcName, String base, Expr kid) {
		super(kid);
		this.funcName = funcName;
		baseuri = base;
		// Any failure to get the connection leaves dconn null, so evaluation falls back to files.
		if(System.getProperty("java.vm.name").equals("JServer VM"))
		{
			try {
				dconn = new oracle.jdbc.driver.OracleDriver().defaultConnection();
			} catch (Exception c) {

			}
		}
	}

	/**
	 * Matches one resource by exact path; no matching row, or a row with no content, gives null,
	 * which Evaluate turns into an empty sequence.
	 */
	private XMLDocument getXDBDocument(String path, XMLSchema schema, PageManager pm) throws Exception {
		stmt = dconn.prepareStatement("select SYS_XQGETCONTENT(res).getclobval()  from resource_view e where equals_path(res,?) = 1");
		stmt.setString(1, path);
		ResultSet rs = stmt.executeQuery();
		Clob clob;
		if (rs.next() && (clob = rs.getClob(1)) != null)
		{
			return getDocument(clob.getCharacterStream(), schema, true, pm);
		}
		return null;

	}


	/**
	 * Picks the registered schema whose URL starts the resource's SchemaElement value (instr equal
	 * to 1). Gives null when no row matches, the CLOB is empty, or any step fails. Schema imports
	 * are resolved over the same connection.
	 */
	private XMLSchema getXDBSchema(String schemaURL)
        	                        throws Exception
	{
		Reader schemastream = null;
		XMLSchema xmlSchema=null;
		try {
			if (stmt2 == null)
				stmt2 = dconn.prepareStatement("select extract(schema, '/').getclobval() from all_xml_schemas s, resource_view e where instr(extractvalue(res, '/Resource/SchemaElement'), s.schema_url) = 1 and equals_path(e.res, ?) = 1");
			stmt2.setString(1,schemaURL);
			ResultSet rs = stmt2.executeQuery();
			if (rs.next())
			{
				Clob clob = rs.getClob(1);
				if (clob.length() != 0L)
				{
					schemastream = clob.getCharacterStream();
				}
			}

			if(schemastream!=null)
			{
				XSDBuilder xsdBuilder = new XSDBuilder();
				xsdBuilder.setEntityResolver( new ServerSchemaResolver(dconn));
				xmlSchema = xsdBuilder.build(schemastream, null);
			}
		} 
		catch (Exception e)
		{
		}
		return xmlSchema;
	}

	public Document() {}
	
	public Expr optimize (OptimizeContext ctx) {
		// Disable xquery pushdown for doc/collection
		if (ctx != null) ctx.setXqPushdown(false);
		return super.optimize(ctx);
	}

	public OXMLSequence Evaluate(QueryState theState) {
	OXMLSequence result = null;
	OXMLSequence arg = null;
	try {
		// The argument must be empty or a single item; an empty argument gives () for doc but
		// raises FODC0002 for collection.
		arg = kids[0].Evaluate(theState);
		// empty arg return empty sequence
		OXMLItem nodeitem = XQueryUtils.getEmptyOrSingleItem(arg);
		if (nodeitem == null) {
			if (funcName.equals("collection")) {
				throw new XQException(theState.getMesg().getMessage0("FODC0002"));
			}
			return theState.createSequence();							
		}
		OXMLSequence atomized = nodeitem.atomize();
		String uristr = XQueryUtils.getSingleItem(atomized).getString();	
		// Both sequences go back to the state once the URI string has been taken from them.
		theState.returnSequence(arg);
		theState.returnSequence(atomized);
		if(uristr == null || uristr.length() == 0) {
			throw new XQException(
				theState.getMesg().getMessage1("XQE-0231", funcName));
		} 
		URI uri = resolveURI(uristr);
		String scheme = uri.getScheme();
		if(scheme != null && !scheme.equals("file")) {
			return theState.createSequence();
		}

		String ustr = uri.toString();
		File file = (scheme == null)? new File(ustr): new File(uri);
		// /temp/dict, c:/temp/dict, file://c:\temp\dict
		if(funcName.equals("doc")) {
			XMLDocument doc = null;
			// A URI already loaded in this query state returns the cached node, so repeated doc
			// calls give the same document.
			if((doc = theState.getDocument(ustr)) == null) {
				PageManager pm = null;
				String pmgName = null;
				if (theState.getLazyDom()) {
					// The page manager name is the last path segment plus a serial number;
					// "/temp/dict.xml" with separator "/" gives "dict.xml" followed by the next
					// number. With no separator, idx is -1 and the whole string is used.
					int idx = ustr.lastIndexOf(System.getProperty("file.separator"));
					pmgName =  ustr.substring(idx+1) + ThreadSerialNum.getNextNum();
					pm = theState.getPageManagerPool().getPageManager(pmgName);
				}
				if(dconn != null )
				{
					doc = getXDBDocument(ustr, theState.getSchema(), pm);
				} else {
				if(!file.exists()) {
					throw new XQException(
							theState.getMesg().getMessage0("FODC0002"),
									theState.getMesg().getMessage1("XQE-0508", ustr));
				} else if(!file.isFile()) {
					throw new XQException(
							theState.getMesg().getMessage0("FODC0002"),
									theState.getMesg().getMessage1("XQE-0509", ustr));
				}
				doc = getDocument(new FileInputStream(file), theState.getSchema(), false, pm);

				}  
				if(doc == null) {
					return theState.createSequence();
				}
				// The document is cached and its page manager registered only after a non-null
				// parse.
				theState.addToDocumentHT(ustr, doc);
				if (pm != null) {
					theState.addToPgmHT(pmgName,pm);
				}
			}
			OXMLItem resItem = theState.createItem();
			resItem.setNode(doc);
			return theState.createSequence(resItem);
		}
		
		else if(funcName.equals("collection")) {
			result = theState.createSequence();
			if (dconn != null)
			{
				int fcount=0;
				if (stmt == null)
					stmt = dconn.prepareStatement("select SYS_XQGETCONTENT(res).getclobval(),  any_path  from resource_view e where under_path(res, 1, ?) = 1");
				stmt.setString(1, ustr);
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
				{
					Clob clob = rs.getClob(1);
					if (clob != null && clob.length() != 0L)
					{
						Reader thereader = clob.getCharacterStream();
						XMLDocument doc;
						// Without a query-wide schema, each resource looks up its own schema by
						// path, so members can validate against different schemas.
						XMLSchema docSch=theState.getSchema();
						if (docSch == null)
						{
							String anypath = rs.getString(2);
							if (anypath != null && anypath.length() > 0)
							{
								docSch = getXDBSchema(anypath);
							}
						}
						PageManager pm = null;
						String pmgName = null;
						if (theState.getLazyDom()) {
							// File path /temp/dict/file.xml
							int idx = ustr.lastIndexOf(System.getProperty("file.separator"));
							// fcount counts only non-empty resources; the second one under
							// "/temp/dict" is named "dict_file1" plus a serial.
							pmgName =  ustr.substring(idx+1) + "_file" + fcount + ThreadSerialNum.getNextNum();
							pm = theState.getPageManagerPool().getPageManager(pmgName);
							theState.addToPgmHT(pmgName,pm);
						}
						doc = getDocument(thereader, docSch, true, pm);
						OXMLItem resItem = theState.createItem();
						resItem.setNode(doc);
						result.appendItem(resItem);
						fcount++;
					}
				}
				return result;
			} 

			// Missing path and non-directory both raise FODC0004, with different detail messages.
			if(!file.exists()) {
				throw new XQException(
						theState.getMesg().getMessage0("FODC0004"),
								theState.getMesg().getMessage1("XQE-0508", ustr));
			} else if(!file.isDirectory()) {
				throw new XQException(
						theState.getMesg().getMessage0("FODC0004"),
								theState.getMesg().getMessage1("XQE-0510", ustr));
			} else {
				// FileOnlyFilter skips subdirectories; java.io.File gives no order guarantee for
				// the listing.
				File[] files = file.listFiles(new FileOnlyFilter());
				for(int i=0; i < files.length; i++) {
					InputStream instream = new FileInputStream(files[i]);
					PageManager pm = null;
					String pmgName = null;
					if (theState.getLazyDom()) {
						int idx = ustr.lastIndexOf(System.getProperty("file.separator"));
						pmgName =  ustr.substring(idx+1) + "_file" + i + ThreadSerialNum.getNextNum();
						pm = theState.getPageManagerPool().getPageManager(pmgName);
						theState.addToPgmHT(pmgName,pm);
					}
					XMLDocument doc = getDocument(instream, theState.getSchema(), false, pm);
					OXMLItem resItem = theState.createItem();
					resItem.setNode(doc);
					result.appendItem(resItem);
				}	
			}	
			return result;
		}
		else {			
			return null;
		}			
	} catch(XQException e) {
		throw e;
	}catch(Exception e) {
		e.printStackTrace();
		throw new XQException(e, "Document:Evaluate");
	} finally {
		// Runs on every exit, including returns, and nulls both statements so the next evaluation
		// prepares fresh ones.
		try {
		if(stmt != null ) {
			stmt.close();
		}
		if ( stmt2 != null)
		{
			stmt2.close();
		}
		stmt = null;
		stmt2 = null;
		} catch (Exception c) {}
	}

	}
	
	/**
	 * Parses with whitespace stripped and external entities emptied; a schema turns on validation
	 * with PSVI, and a page manager turns on partial DOM. The input is closed whether parsing
	 * succeeds or fails.
	 */
	private XMLDocument getDocument(InputStream input, XMLSchema schema, boolean closeStream, PageManager pm) throws Exception 
	{
		try {
			DOMParser p = new DOMParser();
			if(schema != null) {
				p.setXMLSchema(schema);
				p.setValidationMode(3);
				p.setAttribute("oracle.xml.parser.DOMParser.SchemaPSVI", Boolean.TRUE);
			}
			p.setPreserveWhitespace(false);
			ignoreExternalEntities(p);

			if (pm != null) {                                       
				p.setAttribute("oracle.xml.parser.DOMParser.PartialDOM", Boolean.TRUE); 
				p.setAttribute("oracle.xml.parser.DOMParser.PageManager", pm);          
			}  
			
			p.parse(input);
			return p.getDocument();
			
		} finally {
			try  {
				input.close();
			}catch (Exception c) {}
		}
	}

        /**
         * Reader form of the stream overload with the same parser settings, used for CLOB content.
         */
        private XMLDocument getDocument(Reader input, XMLSchema schema, boolean closeStream, PageManager pm) throws Exception
        {
                try {
                        DOMParser p = new DOMParser();
                        if(schema != null) {
                                p.setXMLSchema(schema);
                                p.setValidationMode(3);
                                p.setAttribute("oracle.xml.parser.DOMParser.SchemaPSVI", Boolean.TRUE);
                        }
                        p.setPreserveWhitespace(false);
                        ignoreExternalEntities(p);
                        if (pm != null) {
                                p.setAttribute("oracle.xml.parser.DOMParser.PartialDOM", Boolean.TRUE);
                                p.setAttribute("oracle.xml.parser.DOMParser.PageManager", pm);
                        }
                        p.parse(input);
                        return p.getDocument();

                } finally {
                        try  {
                                input.close();
                        }catch (Exception c) {}
                }
        }


	/**
	 * Every external entity reads as empty text instead of being fetched.
	 */
	private void ignoreExternalEntities(DOMParser p) {
		p.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}

	class FileOnlyFilter implements FileFilter {
		public boolean accept(File f) {
			return f.isFile();
		}
	}
        /**
         * Relative URIs are resolved against the base URI when one exists; base "file:/data/" with
         * "a.xml" gives "file:/data/a.xml". Bad syntax raises FODC0002 for doc and FODC0004
         * otherwise.
         */
        private URI resolveURI(String uristr) {
                try {
                        URI uri = new URI(uristr);
                        if(baseuri == null)
                                return uri;
                        else if (uri.isAbsolute())
                                return uri;
                        else
                                 return new URI(baseuri).resolve(uri);
                } catch(URISyntaxException e) {
			String code = (funcName.equals("doc")? "FODC0002":"FODC0004");
                        throw new XQException(XQMesg.getInstance().getMessage0(code), e);  
                }
        }
}
