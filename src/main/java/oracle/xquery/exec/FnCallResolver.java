package oracle.xquery.exec;

/**
 * A call of a user-declared function, recorded while compiling so that QueryState.resolveFnCalls
 * can attach the definition once every declaration is known.
 */
public class FnCallResolver {
  /** The called name as "uri:local"; QueryState appends the arity to look the definition up. */
  public String namespaceName;
  /** The name as written, for messages. */
  public String prefixName;
  public int numargs;
  public FunctionCall fc;

  public FnCallResolver(String namespaceName, String prefixName, int numargs, FunctionCall fc) {
    this.namespaceName = namespaceName;
    this.prefixName = prefixName;
    this.numargs = numargs;
    this.fc = fc;
  }
}
