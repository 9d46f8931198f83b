package oracle.xquery.comp;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * The compiler's variables: a stack of scopes, each mapping a QName to its variable. Lookups
 * search from the innermost scope outwards; the outermost scope exists from the start.
 */
public class SymbolTable
{
    private ArrayList scopes = new ArrayList();

    public SymbolTable()
    {
        scopes.add(new HashMap());
    }

    public void BeginScope()
    {
        scopes.add(new HashMap());
    }

    public void EndScope()
    {
        scopes.remove(scopes.size() - 1);
    }

    public void AddEntry(QName name, Object value)
    {
        ((HashMap) scopes.get(scopes.size() - 1)).put(name, value);
    }

    public void AddEntryToTopScope(QName name, Object value)
    {
        ((HashMap) scopes.get(0)).put(name, value);
    }

    public Object GetEntry(QName name)
    {
        for (int i = scopes.size() - 1; i >= 0; i--)
        {
            Object v = ((HashMap) scopes.get(i)).get(name);
            if (v != null)
                return v;
        }
        return null;
    }

    public Object GetEntryFromCurrentScope(QName name)
    {
        return ((HashMap) scopes.get(scopes.size() - 1)).get(name);
    }
}
