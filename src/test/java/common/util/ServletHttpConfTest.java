/*
 * Runs ServletHttpConf in a child JVM on a chunk file and a config file written to a temporary
 * folder, then checks its standard output and exit code.
 */
package common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import testsupport.ChildJvm;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletHttpConfTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String name, String text) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f.getPath();
  }

  @Test
  public void appliesEnsureAndChangeChunksWithMacrosExpanded() throws Exception
  {
    // The User line already in the config, despite different spacing, changes nothing. The Port
    // line is kept commented out inside marker lines, followed by its replacement, where $LINE
    // becomes the old line. The missing alias is appended in its own marked block, with $BDAROOT
    // taken from the property.
    String chunks = file("chunks",
        "# servlet set-up\n"
      + "EnsureChunk\nhttpd.conf\nAdd the alias\nServletAlias /bda\nServletAlias /bda $BDAROOT/servlet\nEndChunk\n"
      + "ChangeChunk\nhttpd.conf\nChange the port\nPort\nPort 8080 # was $LINE\nEndChunk\n"
      + "EnsureChunk\nhttpd.conf\nKeep the user\nUser nobody\nEndChunk\n");
    String config = file("httpd.conf", "# config\nPort 80\nUser   nobody\n");

    ChildJvm run = ChildJvm.run(tmp.getRoot(), Arrays.asList("-DBDAROOT=/opt/bda"),
      "common.util.ServletHttpConf", chunks, config);

    assertEquals(run.err, 0, run.exitCode);
    assertEquals("# config\n"
      + "# Begin IM4RM Servlets\n# Port 80\nPort 8080 # was Port 80\n# End IM4RM Servlets\n"
      + "User   nobody\n"
      + "# Begin IM4RM Servlets\nServletAlias /bda /opt/bda/servlet\n# End IM4RM Servlets\n", run.out);
  }

  @Test
  public void wrongArgumentCountExitsOneAndMissingChunkFileExitsTwo() throws Exception
  {
    String config = file("httpd.conf", "Port 80\n");
    // A single argument exits with 1. A missing chunk file exits with 2 and prints nothing.
    assertEquals(1, ChildJvm.run(tmp.getRoot(), "common.util.ServletHttpConf", config).exitCode);
    ChildJvm missing = ChildJvm.run(tmp.getRoot(), "common.util.ServletHttpConf", "no-such-chunks", config);
    assertEquals(2, missing.exitCode);
    assertEquals("", missing.out);
  }
}
