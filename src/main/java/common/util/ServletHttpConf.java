/*
 * Rewrites a configuration file by following edit rules ("chunks") read from a metaconfig file,
 * and prints the result to standard output. main gathers macro values from system properties.
 * readChunks then parses the metaconfig into ChangeChunk and EnsureChunk objects, and process
 * copies the target file line by line. Each non-blank, non-comment line is offered in turn to the
 * chunks whose filename occurs in the target path; the first chunk that claims it writes it or its
 * replacement. Chunks keep a done flag across the whole pass, so each one acts at most once, and
 * readChunks must run before process.
 */
package common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServletHttpConf {

  // CONSTANTS
  private static final int USAGE_EC = 1;
  private static final int ERROR_EC = 2;

  /**
   * Comment lines written around every replaced or added block, so the tool's output is marked off
   * in the result.
   */
  private static final String START_NOTE = "# Begin IM4RM Servlets";
  private static final String END_NOTE = "# End IM4RM Servlets";
  private static final String CONFIG_BASE = "http-config-";

  // FIELDS
  private static boolean debug = Boolean.getBoolean("DEBUG");
  private static String httpdVersion = null;
  /**
   * Macro names mapped to values, filled in by main; every metaconfig line is expanded against all
   * of them.
   */
  private Hashtable macros;
  /**
   * Rules in metaconfig order; null until readChunks runs, and getChunks and process depend on it.
   */
  private Chunk[] chunks;

  public static void main(String[] args) {

    // Exactly two arguments are needed, the metaconfig file and the file to rewrite; usage() exits
    // the JVM, so the args reads below are never reached otherwise.
    if (args.length != 2) {
      usage();
    }

    try {

      // get the BDA_ROOT location and build into a hashtable
      String bdaroot = System.getProperty("BDAROOT", "/usr/bda");
      Hashtable macros = new Hashtable();
      macros.put("BDAROOT", bdaroot);
      macros.put("BDADATAROOT", System.getProperty("BDADATAROOT",
          "/home/bdaadmin/bda-data"));
      macros.put("BDAADMIN", System.getProperty("BDAADMIN", "bdaadmin"));
      macros.put("BDALOGDIR", System.getProperty("BDALOGDIR", "/tmp/bdalogs"));
      macros.put("BDAJAVAHOME", System.getProperty("BDAJAVAHOME",
          "/usr/jdk_base"));
      macros.put("WEBSERVERDIR", System.getProperty("WEBSERVERDIR", "/usr/lib"));
      macros.put("WINDIR", System.getProperty("WINDIR", "WINNT"));
      macros.put("LANG", System.getProperty("LANG", "en_US"));
      macros.put("HOSTNAME", System.getProperty("HOSTNAME", ""));

      ServletHttpConf shc = new ServletHttpConf(macros);

      String chunkFile = args[0];
      try {
        shc.readChunks(chunkFile);
      } catch (FileNotFoundException fnfe) {
        fatalError(ERROR_EC, fnfe);
      }
      // The rewritten text goes to standard output, not back into the file.
      shc.process(args[1]);

    } catch (Throwable e) {
      // Any exception, including reflection failures while building chunks, is printed and ends
      // the run with exit code 2.
      fatalError(ERROR_EC, e);
    }

  }

  private static void usage() {
    System.err.println("Usage: ServletHttpConf <metaconfig-file> <config-file>");
    System.exit(USAGE_EC);
  }

  private static void fatalError(int ec, Throwable e) {
    System.err.println(e);
    System.exit(ec);
  }

  public ServletHttpConf(Hashtable macros) {
    this.macros = macros;
  }

  /**
   * Base rule; consider and ensure do nothing here, so behaviour comes from the subclasses.
   */
  private class Chunk {
    public String filename;
    public String message;
    public String prefix;
    // This can be multiple lines.
    public String[] replacement;
    public boolean done = false;

    public String toString() {
      String answer = "";
      answer = answer + this.getClass().getName() + "\n";
      answer = answer + "\tfilename=" + filename + "\n";
      answer = answer + "\tmessage=" + message + "\n";
      answer = answer + "\tprefix=" + prefix + "\n";
      for (int i = 0; i < replacement.length; i++)
        answer = answer + "\t" + replacement[i] + "\n";
      answer = answer + "\t" + (done ? "Done" : "Not done") + "\n";
      return (answer);
    } // end toString method

    public Chunk(String filename, String message, String prefix,
        String[] replacement) {
      this.filename = filename;
      this.message = message;
      this.prefix = prefix;
      this.replacement = replacement;
    }

    /**
     * Index 0 holds the kind keyword read by makeChunk, then come the filename to match, a message
     * and the prefix; any further lines are replacements with $PREFIX replaced by the prefix. With
     * exactly four lines the prefix itself is the only replacement, and with fewer elementAt
     * throws ArrayIndexOutOfBoundsException.
     */
    public Chunk(Vector chunkLines) {
      this.filename = (String) (chunkLines.elementAt(1));
      this.message = (String) (chunkLines.elementAt(2));
      this.prefix = (String) (chunkLines.elementAt(3));
      int count = chunkLines.size() - 4;
      if (count == 0) {
        // Here we expect that the prefix itself is the replacement string.
        this.replacement = new String[] { prefix };
        return;
      }
      this.replacement = new String[count];
      for (int i = 0; i < replacement.length; i++) {
        replacement[i] = macroexpand((String) (chunkLines.elementAt(i + 4)),
            "PREFIX", this.prefix);
      }
    }

    /**
     * Returns true when the chunk has already written this line or its replacement, telling
     * process not to copy the original.
     */
    public boolean consider(String line, PrintWriter out) {
      return false;
    }

    public void ensure(PrintWriter out) {
    }

    /**
     * Substring test on the path, so filename "httpd.conf" matches "/etc/httpd/httpd.conf".
     */
    public boolean forFile(String file) {
      if (file.indexOf(filename) < 0)
        return (false);
      return (true);
    }

  } // end Chunk Class

  private class ChangeChunk extends Chunk {

    public ChangeChunk(String filename, String message, String prefix,
        String[] replacement) {
      super(filename, message, prefix, replacement);
    }

    public ChangeChunk(Vector chunkLines) {
      super(chunkLines);
    }

    public boolean consider(String line, PrintWriter out) {
      // Only change once.
      if (done) {
        return (false);
      }

      // Whitespace runs collapse to one space before matching, so "Foo\t\tbar" matches prefix "Foo
      // bar"; leading whitespace survives as one space, so an indented line will not match.
      String tmpline = canonicalize(line);

      if (tmpline.startsWith(prefix)) {
        note("Changing '" + line + "'");
        out.println(START_NOTE);
        // The original line is kept as a comment inside the markers.
        out.println("# " + line);
        // For a JavaClassPath prefix, the prefix is written once and only the rest of the line
        // becomes $LINE. Example: "JavaClassPath /a:/b" gives i=0, and the substring from 14 is
        // "/a:/b". Math.min covers a line that ends right after the prefix.
        if (prefix.indexOf("JavaClassPath") >= 0) {
          int i = line.indexOf(prefix);
          tmpline = line.substring(Math.min(i + prefix.length() + 1, line.length()), line.length());
          line = tmpline;
          note("prefix is '" + prefix + "'");
          note("tmpline is '" + tmpline + "'");
          out.print(prefix);
          out.print(" ");
        }
        // Each replacement gets $LINE replaced and whitespace collapsed; for the example above,
        // "$LINE:/x" prints "JavaClassPath /a:/b:/x", because the first println follows the prefix
        // printed without a newline.
        for (int i = 0; i < replacement.length; i++) {
          // Macro Expand the replacement one more.
          String finalLine = macroexpand(replacement[i], "LINE", line);
          finalLine = canonicalize(finalLine);
          note("Adding '" + finalLine + "'");
          out.println(finalLine);
        }
        out.println(END_NOTE);
        // Later lines with the same prefix are copied unchanged.
        done = true;

        return (true);
      }

      return (false);
    }

  } // end ChangeChunk Class

  private class EnsureChunk extends Chunk {

    public EnsureChunk(String filename, String message, String prefix,
        String[] replacement) {
      super(filename, message, prefix, replacement);
    }

    public EnsureChunk(Vector chunkLines) {
      super(chunkLines);
    }

    public boolean consider(String line, PrintWriter out) {
      // Ensure: if line begins prefix ignoring whitespace,
      // then we have nothing to do here.
      if (done) {
        return (false);
      }

      String tmpline = canonicalize(line);
      // A matching line is written unchanged and claimed, so later chunks never see it, and ensure
      // will not add the block.
      done = tmpline.startsWith(prefix);
      if (done) {
        note("Found '" + prefix + "'");
        out.println(line);
      }
      return (done);
    }

    /**
     * Runs only after the whole file has been copied, so a missing block is appended at the end,
     * inside the markers.
     */
    public void ensure(PrintWriter out) {
      if (done) {
        return;
      } else {
        out.println(START_NOTE);
        for (int i = 0; i < replacement.length; i++) {
          note("Adding '" + replacement[i] + "'");
          out.println(replacement[i]);
        }
        out.println(END_NOTE);
        done = true;
      }
    }

  } // end EnsureChunk Class

  /**
   * Applies each macro in turn, in the Hashtable's enumeration order.
   */
  private String macroexpand(String s) {
    for (Enumeration e = macros.keys(); e.hasMoreElements();) {
      String var = (String) e.nextElement();
      s = macroexpand(s, var, (String) (macros.get(var)));
    }
    return (s);
  }

  /**
   * The marker is $NAME, or %NAME% when os.name contains "Windows". Matching is a plain substring
   * search, and the search restarts from the start after each substitution until no marker
   * remains: "$PREFIX x $PREFIX" with PREFIX="Foo" becomes "Foo x $PREFIX", then "Foo x Foo".
   */
  private String macroexpand(String s, String var, String value) {

    String envVar = "$" + var;
    if (System.getProperty("os.name").indexOf("Windows") >= 0) {
      envVar = "%" + var + "%";
    }
    boolean again = true;
    String ret = "";
    String current = s;
    // Replace the first occurrence of envVar with value, one at a time,
    // until no occurrence remains.
    while (again) {
      int i = current.indexOf(envVar);
      if (i < 0) {
        again = false;
        ret = current;
        debug("macroexpand finished" + "('" + s
            + "') => '" + ret + "'");
        continue;
      } else {
        String tmp = current.substring(0, i);
        tmp = tmp + value;
        tmp = tmp + current.substring(i + envVar.length());
        ret = tmp;
        debug("macroexpand in progress" + "('" + s + "') => '"
            + ret + "'");
      }
      current = ret;
    }
    return (ret);

  }

  private static void debug(String s) {
    if (debug) {
      System.err.println(s);
    }
  }

  /**
   * Unlike debug, always prints; it uses stderr, so messages never mix into the rewritten text on
   * stdout.
   */
  private static void note(String s) {
    System.err.println(s);
  }

  private static void note(Throwable e) {
    System.err.println(e + " " + e.getMessage());
    e.printStackTrace(System.err);
  }

  /**
   * Reads one chunk: lines up to EndChunk, trimmed and macro-expanded, skipping blank and # lines.
   * It returns null when input ends before any line is collected, which stops readChunks.
   */
  private Chunk makeChunk(BufferedReader in) throws java.io.IOException,
      NoSuchMethodException, IllegalAccessException,
      java.lang.reflect.InvocationTargetException, InstantiationException{
    Vector chunkLines = new Vector();
    String line = null;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if ((line.length() == 0) || line.startsWith("#")) {
        // Blank line or comment line; never valid within a chunk.
        continue;
      } else if (line.startsWith("EndChunk")) {
        break;
      } else {
        chunkLines.addElement(macroexpand(line));
      }
    }
    if (chunkLines.size() > 0) {
      // A null from an unknown chunk kind also stops readChunks' loop.
      return (makeChunk(chunkLines));
    } else {
      return (null);
    }
  }

  /**
   * The leading word of the first line picks the subclass, and all lines go to its Vector
   * constructor.
   */
  private Chunk makeChunk(Vector chunkLines) throws NoSuchMethodException,
      IllegalAccessException, java.lang.reflect.InvocationTargetException,
      InstantiationException {
    Chunk chunk = null;
    Class chunkClass = null;
    Constructor cons = null;

    String chunkKind = (String) (chunkLines.elementAt(0));
    if (chunkKind.startsWith("EnsureChunk")) {
      chunkClass = EnsureChunk.class;
      // The inner class constructor takes the enclosing instance as its
      // first argument.
      cons = chunkClass.getConstructor(ServletHttpConf.class, Vector.class);
      chunk = (EnsureChunk) cons.newInstance(new Object[] { this, chunkLines });
    } else if (chunkKind.startsWith("ChangeChunk")) {
      chunkClass = ChangeChunk.class;

      cons = chunkClass.getConstructor(ServletHttpConf.class, Vector.class);
          chunk = (ChangeChunk) cons.newInstance(new Object[] { this, chunkLines });
    } else {
      note("Unknown chunk kind: " + chunkKind);
      chunk = null;
    }

    return (chunk);
  }

  public Class getChangeChunkClass(){
    return ChangeChunk.class;
  }

  /**
   * Chunks keep metaconfig order, which is the order process offers each line to them.
   */
  private void readChunks(String fname) throws java.io.IOException,
      NoSuchMethodException, IllegalAccessException,
      java.lang.reflect.InvocationTargetException, InstantiationException {

    BufferedReader in = new BufferedReader(new FileReader(fname));

    Vector chunks = new Vector();
    Chunk chunk = null;
    while ((chunk = makeChunk(in)) != null) {
      chunks.addElement(chunk);
    }

    in.close();

    this.chunks = new Chunk[chunks.size()];
    chunks.copyInto(this.chunks);
  }

  private String classpath() {
    // These are hard-coded strings expected to be
    // relative to the installation root.
    StringBuffer cp = new StringBuffer();
    String fs = File.separator;
    String basedir = (String) (macros.get("BDAROOT"));
    if (basedir == null) {
      basedir = "/usr/bda";
    }
    cp.append(basedir + fs + "lib" + fs + "classes:");
    cp.append(basedir + fs + "lib" + fs + "bda.jar:");
    cp.append(basedir + fs + "lib" + fs + "bds25-core.jar");

    return (new String(cp));
  }

  /**
   * Replaces each run of whitespace with one space, so "a \t b" becomes "a b"; null and empty
   * input come back unchanged.
   */
  private static String canonicalize(String s) {
    if ((s == null) || (s.length() == 0)) {
      return (s);
    }

    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        c = ' ';
        while (i < s.length()) {
          i++;
          if (i >= s.length()) {
            break;
          }
          char cc = s.charAt(i);
          if (!Character.isWhitespace(cc)) {
            break;
          }
        }
        // Get i back to the last whitespace character.
        i--;
      }
      sb.append(c);
    }
    return (new String(sb));
  }

  /**
   * Lazily walks chunks, yielding only those whose forFile accepts name. spin moves i to the next
   * match without passing it, so repeated hasMoreElements calls skip nothing; nextElement past the
   * end throws ArrayIndexOutOfBoundsException.
   */
  private Enumeration getChunks(final String name) {
    return (new Enumeration() {
      int i;

      private void spin() {
        for (; i < chunks.length; i++) {
          if (chunks[i].forFile(name))
            break;
        }
      }

      public boolean hasMoreElements() {
        spin();
        if (i >= chunks.length) {
          return (false);
        }
        return (true);
      }

      public Object nextElement() {
        spin();
        return (chunks[i++]);
      }

    });

  }

  private void process(String filename) throws java.io.IOException {
    PrintWriter out = new PrintWriter(System.out);

    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(filename));
      String line = null;
      while ((line = in.readLine()) != null) {
        String trimmed = line.trim();
        // Blank and comment lines are copied as they are and never offered to chunks, so a
        // commented-out directive cannot satisfy an EnsureChunk.
        if ((trimmed.length() == 0) || trimmed.startsWith("#")) {
          // Cannot make a change
          out.println(line);
          continue;
        }
        boolean changed = false;
        // A fresh enumeration for every line; chunks already done return false at once.
        Enumeration chunkEnum = getChunks(filename);
        while (chunkEnum.hasMoreElements()) {
          Chunk chunk = (Chunk) (chunkEnum.nextElement());
          changed = chunk.consider(line, out);
          if (changed) {
            break;
          }
        }
        if (!changed) {
          out.println(line);
        }
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
      
    // Second pass after the input is exhausted; only EnsureChunk overrides ensure, so only
    // unsatisfied ensure rules write here.
    Enumeration chunkEnum = getChunks(filename);
    while (chunkEnum.hasMoreElements()) {
      Chunk chunk = (Chunk) (chunkEnum.nextElement());
      chunk.ensure(out);
    }
      
      // Closing flushes the buffered PrintWriter, without which output could be lost; it also
      // closes System.out.
      out.close();
  }


}
