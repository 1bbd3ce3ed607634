/*
 * Builds one combined print page, and a print copy of each page, from a list of HTML pages in
 * tablist.html. main walks the list line by line, starting from the text of printhead.html. A line
 * starting with '<' is appended as it is. Any other line names a page: its content between the
 * <!--1--> and <!--2--> markers is appended, and a reduced copy is written under 'p' plus the
 * name. The walk stops at a line starting with END, and the result goes to printall.html.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class update {
 public static void main(String [] args) {
  String tab = readFile("tablist.html");
  String head = readFile("printhead.html");
  do {
   int p = tab.indexOf("\n");
   // A list without its END line stops at its last full line.
   if (p < 0) break;
   String name = tab.substring(0, p-1).trim();
   tab = tab.substring(p+1);
   if (name.startsWith("<")) head += name + "\n\n";
   else {
    String prog = readFile(name);
    // A page that can't be read or lacks a marker is left out.
    if (prog.indexOf("<!--1-->") < 0 || prog.indexOf("<!--2-->") < 0) {
     System.out.println("Left out " + name + ": it lacks <!--1--> or <!--2-->");
     continue;
    }
    head += parse1(prog)+"\n\n";
    writeFile( "p" + name, parse2(prog));
   }
  }while (!tab.startsWith("END"));
  writeFile("printall.html", head + "</body></html>");
 }

 private static String readFile(String inputFileName) {
  File inputFile = new File(inputFileName);
  if (inputFile.canRead()) {
   // The whole file is read into one buffer sized from its length. An unreadable file gives an
   // empty string, which then fails the marker check.
   byte[] buf = new byte[(int) inputFile.length()];
   try {
    FileInputStream fis = new FileInputStream(inputFile);
    fis.read(buf);
    fis.close();
    return new String(buf);
   }
   catch (Exception e) { e.printStackTrace(); }
  } else System.out.println("Unable to read file named " + inputFileName);
  return "";
 }
 
 private static void writeFile(String outputFileName, String data) {
  File outputFile = new File(outputFileName);
  byte[] buf = data.getBytes();
  try {
   FileOutputStream fos = new FileOutputStream(outputFile);
   fos.write(buf);
   fos.close();
  }
  catch (Exception e) { e.printStackTrace(); System.exit(1); }
 }
 
 private static String parse1(String prog) {
  int p = prog.indexOf("<!--1-->")+8;
  int q = prog.indexOf("<!--2-->");
  // Moves past the next tag after the first marker. For "<!--1--><body x>Hi<!--2-->", p goes from
  // 8 to 16 and the result is "Hi".
  p = prog.indexOf(">", p)+1;
  prog =prog.substring(p, q);
  return prog;
 }
 
 private static String parse2(String prog) {
  int p = prog.indexOf("<!--1-->");
  // Cuts from the first marker through the end of the tag after it, inserts a fixed body tag, and
  // closes the page after the second marker.
  int q = prog.indexOf(">",p+8)+1;
  int r = prog.indexOf("<!--2-->");
  prog = prog.substring(0, p) + "<body bgcolor=\"#ffffff\" " +
	   "onLoad=\"window.focus();\" "+
       "onResize=\"window.focus();\">" + 
   prog.substring(q, r) + "</body></html>";
  return prog;
 }
}
