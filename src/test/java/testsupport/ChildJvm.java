/*
 * Starts a main class in a separate JVM that uses this JVM's java executable and classpath. It
 * waits for the child to end and returns its exit code with its standard output and error, each
 * decoded as UTF-8.
 */
package testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class in its own JVM on the test classpath, in a given working folder. */
public class ChildJvm
{
  public final int exitCode;
  public final String out;
  public final String err;

  private ChildJvm(int exitCode, String out, String err)
  {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  public static ChildJvm run(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>();
    // Taking java.home and java.class.path from the running JVM makes the child use the same Java
    // runtime and see the same compiled classes as the test.
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.addAll(jvmArgs);
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    // Output goes to temporary files instead of pipes, so the child cannot stall on a full pipe
    // buffer while the parent only waits. After 120 seconds the child is killed and the test
    // fails.
    File outFile = File.createTempFile("child", ".out");
    File errFile = File.createTempFile("child", ".err");
    Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(outFile).redirectError(errFile).start();
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("child JVM did not end: " + cmd);
    }
    ChildJvm result = new ChildJvm(p.exitValue(),
      new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8),
      new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8));
    outFile.delete();
    errFile.delete();
    return result;
  }

  public static ChildJvm run(File dir, String mainClass, String... args) throws Exception
  {
    return run(dir, new ArrayList<String>(), mainClass, args);
  }
}
