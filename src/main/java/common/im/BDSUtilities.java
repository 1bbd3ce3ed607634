package common.im;

import com.ibm.bds.core.Log;

/**
 * Helpers of the mining pages.
 */
public class BDSUtilities {

   public static void note(String text) {
      Log.note(BDSUtilities.class, text);
   }
}
