package common.admin;

import com.ibm.bds.core.Log;

import common.util.CGI;
import common.util.State;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The signed-in user of a request.
 */
public class User {

   private final CGI cgi;

   public User(State state) {
      cgi = state.getCgi();
   }

   /** The name the web server signed the user in with. */
   public String getUserName() {
      return cgi.getPropertyValue("REMOTE_USER");
   }

   /**
    * Writes the ACL file of the project folder BDADATAROOT/user/owner/projName:
    * the one user given access to it. 0 when written.
    */
   public int createACLFile(String owner, String projName) {
      File acl = new File(cgi.getPropertyValue("BDADATAROOT") + "/user/" + owner + "/" + projName, ".acl");
      try (FileWriter w = new FileWriter(acl)) {
         w.write("owner=" + owner + "\n");
         return 0;
      } catch (IOException e) {
         Log.ex(this, 8, "createACLFile " + acl, e);
         return -1;
      }
   }
}
