/*
 * Runs ChildJvm with the argument update in a temporary folder and checks the files it writes.
 * tablist.html names pages and literal HTML lines. printall.html must hold printhead.html and then
 * each piece followed by a blank line. Each page must also get a trimmed copy whose name has a p
 * prefix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import testsupport.ChildJvm;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private void write(String name, String text) throws Exception
  {
    Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private String read(String name) throws Exception
  {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void combinesThePagesAndWritesTrimmedCopies() throws Exception
  {
    // The CRLF line ends, the space after two.html and the END line must not reach the output.
    write("tablist.html", "one.html\r\n<h2>Part two</h2>\r\ntwo.html \r\nEND\r\n");
    write("printhead.html", "<html><body>");
    write("one.html", "<html><head><title>1</title></head><!--1--><body class=\"x\">First<!--2--><p>nav</p></body></html>");
    write("two.html", "<html><!--1--><body>Second<!--2--></body></html>");

    ChildJvm run = ChildJvm.run(tmp.getRoot(), "update");

    assertEquals(run.err, 0, run.exitCode);
    assertEquals("<html><body>First\n\n<h2>Part two</h2>\n\nSecond\n\n</body></html>", read("printall.html"));
    String copy = read("pone.html");
    // Only the part between <!--1--> and <!--2--> survives, and the body tag is rewritten.
    assertTrue(copy, copy.startsWith("<html><head><title>1</title></head><body bgcolor=\"#ffffff\" "));
    assertTrue(copy, copy.endsWith(">First</body></html>"));
    assertTrue(read("ptwo.html").contains(">Second</body></html>"));
  }
}
