package common.util;

import java.util.Vector;

/**
 * The base of every page: writes HTML to System.out (the Dispatcher hands it back to the
 * browser). The header starts with the CGI Content-type line and includes the page script.
 */
public class Page
{
  public static final String script = "/bda/scripts/bda.js";

  protected State state;
  protected MsgCatalog msgCat;
  /** The language folder of the help pages. */
  protected String lang = System.getProperty("LANG", "en_US");

  public Page() {}

  public Page(State state)
  {
    this.state = state;
    msgCat = state.getMsgCatalog();
  }

  public State getState() { return state; }

  /** The CGI header, then the HTML head with the title and the page script, and the body. */
  public void basicHeader(String title)
  {
    System.out.println("Content-type: text/html");
    System.out.println("");
    System.out.println("<html><head><title>" + html(title) + "</title>");
    System.out.println("<script language=\"JavaScript\" src=\"" + script + "\"></script>");
    System.out.println("</head><body>");
  }

  public void footer()
  {
    System.out.println("</body></html>");
  }

  /** A script that shows msg in a warning box. */
  public void logWarning_js(String msg)
  {
    System.out.println("<script language=\"JavaScript\">alert(" + quoteJavaScriptMsg(msg) + ");</script>");
  }

  public void openForm(String method, String action, String pageClass, String pageMethod, String target)
  {
    openForm(method, action, pageClass, pageMethod, target, null);
  }

  /** Opens the form mainForm that calls pageClass.pageMethod through the Dispatcher. */
  public void openForm(String method, String action, String pageClass, String pageMethod,
                       String target, String onSubmit)
  {
    System.out.println("<form name=\"mainForm\" method=\"" + method + "\" action=\"" + action
      + "\" target=\"" + target + "\"" + (onSubmit == null ? "" : " onSubmit=\"" + onSubmit + "\"") + ">");
    System.out.println(hidden("pageClass", pageClass));
    System.out.println(hidden("pageMethod", pageMethod));
  }

  public void closeForm()
  {
    System.out.println("</form>");
  }

  /** Opens a table and its first row; a report table has borders. */
  public void openTable(boolean report)
  {
    System.out.println(report ? "<table border=1 cellpadding=4><tr>" : "<table border=0 cellpadding=4><tr>");
  }

  public void newTableRow()
  {
    System.out.println("</tr><tr>");
  }

  public void addTableData(String s)
  {
    System.out.println("<td>" + (s == null ? "" : s) + "</td>");
  }

  public void closeTable()
  {
    System.out.println("</tr></table>");
  }

  public String hidden(String name, String value)
  {
    return input("hidden", name, value);
  }

  public String input(String type, String name, String value)
  {
    return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + html(value) + "\">";
  }

  public String input(String type, String name, String value, String onClick)
  {
    return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + html(value)
      + "\" onClick=\"" + onClick + "\">";
  }

  /** A text field; a required one is marked so. */
  public String textInput(String name, int size, int maxLength, boolean required)
  {
    return "<input type=\"text\" name=\"" + name + "\" size=" + size + " maxlength=" + maxLength + ">"
      + (required ? msgCat.get("common.required") : "");
  }

  public String select(String name)
  {
    return "<select name=\"" + name + "\">";
  }

  public String addOption(String label, String value)
  {
    return "<option value=\"" + html(value) + "\">" + html(label);
  }

  public String closeSelect()
  {
    return "</select>";
  }

  public String p(String s) { return "<p>" + s + "</p>"; }

  public String br() { return "<br>"; }

  public String em(String s) { return "<em>" + s + "</em>"; }

  public String ul(Vector items)
  {
    StringBuffer list = new StringBuffer("<ul>");
    for (int i = 0; i < items.size(); i++) list.append("<li>").append(items.elementAt(i));
    return list.append("</ul>").toString();
  }

  /**
   * msg as a JavaScript string literal in single quotes, safe inside a double-quoted
   * HTML attribute and inside a script element.
   */
  public String quoteJavaScriptMsg(String msg)
  {
    StringBuffer q = new StringBuffer("'");
    for (int i = 0; i < msg.length(); i++) {
      char c = msg.charAt(i);
      switch (c) {
        case '\\': q.append("\\\\"); break;
        case '\'': q.append("\\'"); break;
        case '"': q.append("\\x22"); break;
        case '&': q.append("\\x26"); break;
        case '<': q.append("\\x3c"); break;
        case '\n': q.append("\\n"); break;
        case '\r': break;
        default: q.append(c);
      }
    }
    return q.append("'").toString();
  }

  /** A database text ready for the page: null when empty, else trimmed and HTML-escaped. */
  public String checkString(String s)
  {
    if (s == null || s.trim().length() == 0) return null;
    return html(s.trim());
  }

  /** The fly-over text of a page image. */
  public String getFlyOver(String image)
  {
    return msgCat.get("flyover." + image);
  }

  /** An exception caused by an Error (out of memory, a missing class) ends the request. */
  public static void checkException(Exception e)
  {
    if (e.getCause() instanceof Error) throw (Error) e.getCause();
  }

  /** Prints the error page for a failed page. */
  public static void genErrorPage(State state, String title, Exception e)
  {
    Page page = new Page(state);
    if (title == null) title = page.msgCat.get("common.errorTitle");
    page.basicHeader(title);
    System.out.println("<h2>" + html(title) + "</h2>");
    System.out.println(page.p(page.msgCat.get("common.errorText")));
    System.out.println(page.p(html(String.valueOf(e))));
    page.footer();
  }

  protected static String html(String s)
  {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
