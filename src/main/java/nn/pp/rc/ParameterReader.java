/*
 * Declares access to the remote host, to named single and array parameters, and to parameter error
 * reporting.
 */
package nn.pp.rc;

public interface ParameterReader
{
  public String getRemoteHost() throws Exception;
  public String readParameter(String name, boolean fatal) throws Exception;
  public String[] readArrayParameter(String name) throws Exception;
  public void parameterError(String message) throws Exception;
}

/*
Local Variables:
c-file-style: "java"
End:
*/
