/*
 * Holds what a query needs about one function it calls: a name and namespace, plus either a
 * library function object (second constructor) or the parts that a declaration in the query fills
 * in through the setters, namely the parameter variables, the body expression, the external flag
 * and the declared return type. Nothing is checked here. Each setter overwrites its field, and a
 * getter returns null, or false for the flag, until its field is set.
 */
package oracle.xquery.func;

import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Variable;

/**
 * The definition of a function a query calls: either one declared in the query (parameters, body
 * or external, declared return type) or a library function (functionObj).
 */
public class FunctionDefn
{
    private String name;
    private String namespace;
    private OXMLFunction functionObj;
    private Variable[] parameters;
    private Expr functionExpr;
    private boolean external;
    private OXMLSequenceType returnType;

    public FunctionDefn(String name, String namespace)
    {
        this.name = name;
        this.namespace = namespace;
    }

    /**
     * Chains to the two-argument constructor, so only functionObj is added; the declaration fields
     * stay unset.
     */
    public FunctionDefn(String name, String namespace, OXMLFunction functionObj)
    {
        this(name, namespace);
        this.functionObj = functionObj;
    }

    public String getFunctionName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public OXMLFunction getFunctionObj()
    {
        return functionObj;
    }

    /**
     * Stores the caller's array itself, so later changes to its elements show through
     * getParameters.
     */
    public void setParameters(Variable[] parameters)
    {
        this.parameters = parameters;
    }

    public Variable[] getParameters()
    {
        return parameters;
    }

    public void setFunctionExpr(Expr functionExpr)
    {
        this.functionExpr = functionExpr;
    }

    public Expr getFunctionExpr()
    {
        return functionExpr;
    }

    public void setExternalFunction(boolean external)
    {
        this.external = external;
    }

    public boolean isExternalFunction()
    {
        return external;
    }

    public void setReturnType(OXMLSequenceType returnType)
    {
        this.returnType = returnType;
    }

    public OXMLSequenceType getReturnType()
    {
        return returnType;
    }
}
