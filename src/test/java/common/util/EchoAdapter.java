package common.util;

/** Test adapter for BDSApplicationServer.getPage: the CGI variable "text" and the arguments. */
public class EchoAdapter
{
  public String getPage(CGI cgi, String[] args)
  {
    return cgi.getVariableSingleValue("text") + " " + String.join(",", args);
  }
}
