/*
 * Checks rules the pages rest on. Every literal message key in the main sources must exist in the
 * catalog. The project type must come from projTypeID. Messages must be escaped for JavaScript and
 * HTML.
 */
package common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The rules the pages rest on: the catalog, the project type, JavaScript quoting. */
public class PageTest
{
  private static State state(String projTypeID) throws Exception
  {
    CGI cgi = new CGI();
    if (projTypeID != null) cgi.putVariableValue("projTypeID", projTypeID);
    return new State(cgi);
  }

  @Test
  public void catalogHoldsEveryKeyThePagesUse() throws Exception
  {
    MsgCatalog cat = state(null).getMsgCatalog();
    // Captures literal keys passed to get or getWith on msgCat or getMsgCatalog(), e.g. a.b from
    // msgCat.get("a.b"). Keys built at run time are not seen. A key that comes back unchanged
    // counts as missing.
    Pattern use = Pattern.compile("(?:msgCat|getMsgCatalog\\(\\))\\s*\\.\\s*get(?:With)?\\(\\s*\"([^\"]+)\"\\s*[,)]");
    try (Stream<Path> files = Files.walk(new File("src/main/java").toPath())) {
      files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
        try {
          Matcher m = use.matcher(new String(Files.readAllBytes(f)));
          while (m.find()) assertNotEquals(f + ": " + m.group(1), m.group(1), cat.get(m.group(1)));
        } catch (java.io.IOException e) {
          throw new AssertionError(e);
        }
      });
    }
    assertEquals("DEFAULT", cat.get("common.default"));
    assertEquals("These predictors have no matching BDA_SCORE column: [A, B]",
      cat.getWith("admin.checkTable.noScore", "[A, B]"));
  }

  @Test
  public void projectTypeComesFromProjTypeID() throws Exception
  {
    // The id is trimmed, so " 3 " counts as type 3.
    State winback = state(" 3 ");
    assertTrue(winback.isWinback());
    assertFalse(winback.isAttrition() || winback.isCrossSell());
    assertEquals("Winback", winback.getReportName());
    assertTrue(state("1").isAttrition());
    assertTrue(state("4").isCrossSell());
    State none = state(null);
    assertFalse(none.isAttrition() || none.isWinback() || none.isCrossSell());
    // The display name follows the number passed in, not the state's type.
    assertEquals("Cross-sell", none.getReportDisplayName(4));
  }

  @Test
  public void messagesAreQuotedForScriptsAndAttributes() throws Exception
  {
    Page page = new Page(state(null));
    // A single quote gets a backslash; a double quote, < and & become \x escapes; a backslash is
    // doubled; CR LF becomes one \n.
    assertEquals("'it\\'s \\x22a\\x22 \\x3c/script> \\x26 c:\\\\d\\nx'",
      page.quoteJavaScriptMsg("it's \"a\" </script> & c:\\d\r\nx"));
    assertNull(page.checkString("  "));
    // Blank input gives null; other input is trimmed and its angle brackets escaped.
    assertEquals("a &lt;b&gt;", page.checkString(" a <b> "));
  }
}
