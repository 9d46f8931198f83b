package oracle.xquery.exec;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLSQLExprFunction;
import oracle.xquery.func.FunctionDefn;
import oracle.xquery.parser.XQXGen;

/**
 * A call to a function through its symbol-table entry fd. fd must be set, by the two-argument
 * constructor or setFunctionDefn, before any method that reads it runs.
 */
public class FunctionCall extends Expr
{

    /**
     * Null after the Expr[]-only constructor until setFunctionDefn is called.
     */
    FunctionDefn fd; // Pointer to symbol table entry
    private static final boolean debug = false;

    public XMLNode DefinitionToXML()
    {
        XMLElement e = (XMLElement)
            Expr.getDoc().createElement("FunctionCall");
        e.setAttribute("name", fd.getFunctionName());
        toXMLKids(e);
        return e;
    }

    public XMLNode toXML()
    {
        return DefinitionToXML();
    }

    public ConvertXML DefinitionFromXML(XMLElement e)
    {
        return this;
    }

    // Only the name is written, so a restored call names its function but cannot run it.
    public ConvertXML fromXML(XMLElement e)
    {
        fd = new FunctionDefn(e.getAttribute("name"), null);
        fromXMLKids(e);
        return this;
    }

    public void toSqlDefn(XQXGen gen)
    {
    }
    public void toSql(XQXGen gen)
    {
       toSqlDefn(gen);
    }

    protected void toSqlSuper(XQXGen gen)
    {
        super.toSql(gen);
    }

    public void typeCheck()
    {
        // check expression for this function
        fd.getFunctionExpr().typeCheck();
    }

    public void getStrRep(StringBuffer sb)
    {
        sb.append(fd.getFunctionName());

        sb.append("(");
        if ((kids != null) && (kids.length > 0))
        {
            int i = 0;
            // Stops one short so the last argument is appended without a trailing comma, giving
            // f(a,b,c).
            for (i = 0; i < kids.length - 1 ;i++)
            {
                kids[i].getStrRep(sb);
                sb.append(",");
            }
            kids[i].getStrRep(sb);
        }
        sb.append(")");
    }

    public int getDatatype()
    {
        // a library function (getFunctionObj) has no body expression: the default datatype
        if (fd.getFunctionExpr() == null) return super.getDatatype();
        return fd.getFunctionExpr().getDatatype();
    }

    /**
     * Create a new function call given the function definition
     * @param fd  A pointer to the function definition
     */
    public FunctionCall(FunctionDefn fd, Expr[] e)
    {
        super(e);
        this.fd   = fd;
    }

    public FunctionCall(Expr[] e)
    {
    	super(e);
    }
    
    public void setFunctionDefn(FunctionDefn fd)
    {
    	this.fd = fd;
    }
    
    public FunctionDefn getFunctionDefn()
    {
    	return fd;
    }

    public Expr optimize(oracle.xquery.exec.OptimizeContext opc)
    {
      // If a context is already present, that implies this expression
      // occurs within a predicate - so turn off.
      if (opc != null)
        opc.setXqPushdown(false);


      // Now optimize kids
      if (kids != null)
        for( int i = 0; i < kids.length; i++)
          kids[i] = kids[i].optimize(opc);

      // At this point, we can verify the access path pushdown of calling
      // this function. If Pushdown is relevant, then we simply attempt
      // a rewrite of this fExpr into an SQLQuery definition
      //
      if (verifyXpPushdown())
        return pushdownRewrite(null);
      else
        return this;
    }

    /**
     * Verify and return true if access path (using XPath) for this
     * function is a valid pushdown scenario.
     */

    public boolean verifyXpPushdown()
    {
      // What is the function being requested ?
      OXMLFunction func = fd.getFunctionObj();

      // Could be null if we are processing the overloaded function in
      // the XPath Expr itself
      //
      if (func == null)
        return false;

      // Function is not an SQL function, so return false
      //
      if (!(func instanceof OXMLSQLExprFunction))
        return false;


      // Function is of the OXMLSQLExprFunction type. Now check the
      // capability of the DB. At the same time we need the input
      // types to be supported.
      OXMLSQLExprFunction lfunc = 
        (OXMLSQLExprFunction)func;
      // Any exception from the delegation check or the connection lookup means no pushdown rather
      // than an error.
      Connection con;
      try
      {
        // If the specified SQL Expr occurs within an existing query,
        // then do not pushdown the query. The below method returns true
        // for a standalone SQL Expr.
        //
        if (!lfunc.willDelegateSQL())
          return false;
        
        con = lfunc.getDBConnection();
        
        if (con == null)
          return false;
      } catch (Exception e)
      {
        return false;
      }

      // Failure to read the database metadata is likewise treated as unsupported.
      int major;
      int minor;
      try
      {
        // Verify if DB supports pushdown at all
        DatabaseMetaData dbmd = con.getMetaData();   
        major = dbmd.getDatabaseMajorVersion();
        minor = dbmd.getDatabaseMinorVersion();
      } catch (Exception e)
      {
        return false;
      }
        
      // Only allow 10.1 and above
      if ((major < 10) ||
          ((major == 10) && (minor < 1)))
        return false;
        
      // So far so good, DB version is supported, so now verify the
      // argument types of the function
      //
      int nArgs = 0;
      if ((nArgs = lfunc.getNumberArgs()) > 0)
      {
        // The SQL expression argument is not a bind value, so only the arguments after it are
        // type-checked.
        int startArg = 0;
          
        // If first arg is sql Expr then bypass it
        if (lfunc.isFirstArgSQLExpr())
          startArg = 1;
          
        for (int i = startArg; i < nArgs ; i++)
        {
          OXMLSequenceType arg = lfunc.getArgType(i);
            
          // Every remaining argument must be an optional numeric, an optional string or a
          // datetime, or the call is not pushed down.
          if (!(arg.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) ||
              arg.isOfType(OXMLSequenceType.TSTRING_ZERO_OR_ONE) ||
              arg.isOfType(OXMLSequenceType.TDATETIME)))
            return false;
        }
      }

      // Argument types are supported
      return true;
    }

    /**
     * Rewrite this function call into an SQLQuery expression.
     * Use the xpath specified, if any.
     */

    public Expr pushdownRewrite(StringBuffer xpath)
    {
      // What function to work on ?
      OXMLSQLExprFunction lfunc =
        (OXMLSQLExprFunction)fd.getFunctionObj();
      String sql = lfunc.getSQLExprString();
      String finalsql = sql;
      Connection con = lfunc.getDBConnection();
      
      // Should not happen
      if (con == null)
        return this;
       
      // Each node the XPath extracts becomes its own row of the query result.
      if (xpath != null)
      {
      
        // The XPath mode, so we extract the sequence from the serialized
        // instance
        finalsql = 
          "select * from table(xmlsequence(extract((" + sql+ "), '" + 
          xpath.toString() + "')))";
      }

      // Now do the input bind variables
      SQLQuery query;
      
      if (kids != null)
      {
        int  j      = 0;
        int  first  = 0;
        int  nKids  = kids.length;
        // Taken from the function signature, not from the number of kids, and used to size the
        // bind type array.
        int nParams = lfunc.getNumberArgs();

        // If first is sql Expr, then skip it
        if (lfunc.isFirstArgSQLExpr() && (nKids == 1))
          query = new SQLQuery(con, finalsql);
        else
        {
          // type hints should be 1 lower if there is an SQL expr
          OXMLSequenceType[] types;
          Expr[] newKids;
          
          // Kid 0 and argument type 0 are dropped together so bind values and their types line up
          // from index 0. With nParams 3, types has length 2 and types[0] is getArgType(1).
          if (lfunc.isFirstArgSQLExpr())
          {
            types = new OXMLSequenceType[nParams - 1];
            first = 1; // Skip over the SQL expr
            newKids = new Expr[nKids - 1];
            for (int i = 1; i < nKids; i++)
            {
              newKids[i-1] = kids[i];
            }
          } else
          {
            types = new OXMLSequenceType[nParams];
            newKids = kids;
          }

          // Create the SQLQuery Expr
          query = new SQLQuery(con, finalsql, newKids);

          // Collect the bind variable types of the remaining arguments
          for (int i = first; i < nParams; i++)
            types[j++] = lfunc.getArgType(i);
          
          query.setBindVarType(types);
        }
      } else
        query = new SQLQuery(con, finalsql);

      return query;
    }
    
    /**
     * Arguments are evaluated once, in order, before dispatch. Library functions and UDFs (fObj
     * non-null) are invoked directly; otherwise the body runs in a fresh runtime frame.
     */
    public OXMLSequence Evaluate( QueryState qs )
{
 	OXMLSequence fArgs[] = null;

	Expr fExpr = fd.getFunctionExpr();
	Variable parms[] = fd.getParameters();
	OXMLSequence ocs = null;
	OXMLFunction fObj = fd.getFunctionObj();


	if (kids != null)
	{
	   fArgs = new OXMLSequence[kids.length];
	  for( int i = 0; i < kids.length; i++)
	  fArgs[i] = kids[i].Evaluate( qs );
	

	}
	if (fObj != null)
	{ // Handle functions from function library and UDFs
		//apply static casting on the arguments
		//
		OXMLSequenceType expectedParamType;
		if(fArgs != null) {
		for(int i =0; i < fArgs.length ; i++) {
			expectedParamType = fObj.getArgType(i);
			// Every argument sequence must be an OXQuerySequence here, or the cast throws
			// ClassCastException.
			OXQuerySequence oxs = (OXQuerySequence)fArgs[i];
			oxs.setExpectedType(expectedParamType);
		}
		}

		
		try
		{
		ocs = fObj.invoke( qs, fArgs );

	    } 
		catch(XQException e )
		{
			String msgErr = null;

			String errCode = e.getErrorCode();

			// FOTY0011 is reported under the XP0006 message.
			if(errCode.equals("FOTY0011"))
				errCode = "XP0006"; 

			// A code with no message of its own falls back to the generic FOER0000 message with
			// the code appended.
			try
			{
				//get the appropriate message
				//
				msgErr = qs.getMesg().getMessage0(errCode);
			}catch(Exception ex)
			{
				//raise generic error.
				msgErr = qs.getMesg().getMessage0("FOER0000") + " - " + errCode;
			}
			String description = e.getDescription();
			if(description != null)
			{
				throw new oracle.xquery.XQException(msgErr, description);
			}
			else
				throw new oracle.xquery.XQException(msgErr);
		}

		//apply static type-casting to the sequence obtained from function invoke

		OXMLSequenceType fType = fObj.getReturnType();

		// Compared with equals below, so the namespace must be non-null here. Results from the
		// listed namespaces are accepted without the isOfType check. Any other result must match
		// the declared return type, or XP0006 is raised.
		String nameSpace = fd.getNamespace();

		// Functions in the built-in namespaces skip the return type check
		if( (XQueryUtils.fnEquals(nameSpace)) || 
			  (nameSpace.equals("http://www.w3.org/2001/XMLSchema")) || 
				(XQueryUtils.xdtEquals(nameSpace)) ||
				(nameSpace.equals("http://xmlns.oracle.com/xdb")) ||
				(ocs.isOfType(fType))
				 ) {
			ocs.setKnownType(fType);
		} else
			throw new oracle.xquery.XQException(qs.getMesg().getMessage0("XP0006"));	

		return ocs;
	}

	// Not a library function, so get the function argument values
	// Store the argument values along with actual parameter names
	// Execute function IF user defined function
	// Ensure that type of return value meets func Expr Type
	// Return it

	// Save runtime frame
	OXMLSequence oldFrames[] = qs.getRuntimeFrame();
	// Alloc new stack frame
	// Set current function
	// Put args into stack frame
	qs.initializeFunctionFrame();
	if (kids != null)
	{
		// parms is indexed by argument position, so it needs at least as many entries as there are
		// kids. fArgs is non-null here because kids is.
		for( int i = 0; i < kids.length; i++)
		{
            // A declared parameter type converts the argument through normalizeParameter; an
            // undeclared parameter is bound as evaluated.
            OXMLSequenceType type = parms[i].getDefinedType();
            if (type != null) {
				fArgs[i] = XQueryUtils.normalizeParameter(qs,type,fArgs[i]);	
			}
			parms[i].setValue( fArgs[i],qs);
		}
	}

	// Execute function body
	ocs = fExpr.Evaluate( qs );
	// Check return type
	OXMLSequenceType fType = fd.getReturnType();
	// A null return type skips the check, and setKnownType then receives null.
	if (fType != null && !ocs.isOfType(fType))
			throw new oracle.xquery.XQException(qs.getMesg().getMessage0("XP0006"));
	ocs.setKnownType(fType);
	// Pop stack frame
	qs.setRuntimeFrame( oldFrames );
	return ocs;
}


}
