package common.util;

import com.ibm.bds.core.CoreContext;

import common.admin.dbObject;
import common.admin.dbProject;

import java.sql.SQLException;

/**
 * The user's session: one per application server (one server per user). It keeps
 * the mining base of the project the current request names open.
 */
public class Session {

   private static final Session current = new Session();

   private State state;
   private CoreContext ctx;
   private String ctxProject;

   public static Session currentSession() {
      return current;
   }

   /** The request the pages now work on. */
   public void setState(State state) {
      this.state = state;
   }

   /** The mining base of the project named by the request's projectName, opened on first use. */
   public CoreContext getCoreContext() throws SQLException {
      String projName = state.getCgi().getVariableSingleValue("projectName").trim();
      if (ctx == null || !projName.equals(ctxProject)) {
         clearProjectState();
         ctx = new dbProject(projName, new dbObject(state)).openMiningBase(state.getCgi());
         ctxProject = projName;
      }
      return ctx;
   }

   /** Closes the open project's mining base. */
   public void clearProjectState() {
      if (ctx != null)
         ctx.close();
      ctx = null;
      ctxProject = null;
   }
}
