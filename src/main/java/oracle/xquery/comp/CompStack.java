package oracle.xquery.comp;

import java.util.ArrayList;

import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Variable;

/**
 * The compiler's node stack, in the JJTree style: one stack of nodes and a stack of scope marks
 * (the stack height when the scope was opened). The current scope is the nodes above the
 * innermost mark. Closing or popping returns the nodes in push order, and null when there are none.
 */
public class CompStack
{
    private ArrayList nodes = new ArrayList();
    private int[] marks = new int[16];
    private int nmarks = 0;

    public CompStack()
    {
    }

    public void openNodeScope()
    {
        if (nmarks == marks.length)
        {
            int[] m = new int[marks.length * 2];
            System.arraycopy(marks, 0, m, 0, nmarks);
            marks = m;
        }
        marks[nmarks++] = nodes.size();
    }

    public int nodeArity()
    {
        return nodes.size() - ((nmarks == 0) ? 0 : marks[nmarks - 1]);
    }

    public boolean empty()
    {
        return nodes.isEmpty();
    }

    public void pushNode(Object n)
    {
        nodes.add(n);
    }

    public Object popNode()
    {
        return nodes.remove(nodes.size() - 1);
    }

    public Object peekNode()
    {
        return nodes.get(nodes.size() - 1);
    }

    /* Removes the top n nodes into a, in push order. */
    private Object[] pop(int n, Object[] a)
    {
        int from = nodes.size() - n;
        for (int i = 0; i < n; i++)
            a[i] = nodes.get(from + i);
        nodes.subList(from, nodes.size()).clear();
        return a;
    }

    private int closeScope()
    {
        int n = nodeArity();
        if (nmarks > 0)
            nmarks--;
        return n;
    }

    public Object[] popNodes(int n)
    {
        return (n == 0) ? null : pop(n, new Object[n]);
    }

    public Expr[] popExprNodes(int n)
    {
        return (n == 0) ? null : (Expr[]) pop(n, new Expr[n]);
    }

    public String[] popStrNodes(int n)
    {
        return (n == 0) ? null : (String[]) pop(n, new String[n]);
    }

    public Object[] closeNodeScope()
    {
        return popNodes(closeScope());
    }

    public Expr[] closeExprNodeScope()
    {
        return popExprNodes(closeScope());
    }

    public String[] closeStrNodeScope()
    {
        return popStrNodes(closeScope());
    }

    public Variable[] closeVariableNodeScope()
    {
        int n = closeScope();
        return (n == 0) ? null : (Variable[]) pop(n, new Variable[n]);
    }
}
