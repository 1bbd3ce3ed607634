package common.util;

import java.io.IOException;

/**
 * One request as the pages see it: the CGI, the message catalog and the project type
 * (CGI variable projTypeID: 1 attrition, 2 acquisition, 3 winback, 4 cross-sell).
 */
public class State
{
  private static MsgCatalog catalog;

  private CGI cgi;
  private MsgCatalog msgCat;
  private int projType;

  public State(CGI cgi) throws IOException
  {
    this.cgi = cgi;
    msgCat = getCatalog();
    String type = cgi.getVariableSingleValue("projTypeID");
    projType = (type == null) ? 0 : Integer.parseInt(type.trim());
  }

  private static synchronized MsgCatalog getCatalog() throws IOException
  {
    if (catalog == null) {
      MsgCatalog c = new MsgCatalog();
      c.loadEntry("pages");
      catalog = c;
    }
    return catalog;
  }

  public CGI getCgi() { return cgi; }

  public MsgCatalog getMsgCatalog() { return msgCat; }

  /** The name shown for a project type. */
  public String getReportDisplayName(int type)
  {
    return msgCat.get("common.report" + type);
  }

  /** The report name of this request's project type. */
  public String getReportName()
  {
    return msgCat.get("common.reportName" + projType);
  }

  public boolean isAttrition() { return projType == 1; }

  public boolean isWinback() { return projType == 3; }

  public boolean isCrossSell() { return projType == 4; }

  /** Closes the busy window the submitting page opened. */
  public void clearBusyNote()
  {
    System.out.println("<script language=\"JavaScript\">closeBusyWindow();</script>");
  }
}
