/*
 * Asks a project provider for a project by key and, while it answers with NoSuchProjectException,
 * sleeps and asks again until a retry count runs out. The wait time is DEFAULT_WAIT_SECONDS unless
 * a system property gives a non-negative integer. Once retries are used up, the last exception is
 * rethrown to the caller. An interrupt during the sleep ends the loop with InterruptedException.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.plugin.IProjectProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingProjectGetter {
   private final static Logger LOGGER = LoggerFactory.getLogger(RetryingProjectGetter.class);
   
   public final static int  DEFAULT_WAIT_SECONDS      = 60;
   public final static int  PROJECT_OPEN_SLEEP_TIME   = 5; // seconds

   
   // --- block construction ---
   private RetryingProjectGetter() {
      throw new UnsupportedOperationException("non-instantiable");
   }


   public static Project getProject(IProjectProvider provider, String projectKey, Object requestor)
         throws NoSuchProjectException, InvalidConfigFileException, InterruptedException
   {
      // the following logic is to repeatedly try to open the project until the wait time runs out
      
      LOGGER.debug("Requesting project for {}", projectKey);
      
      int timeLeft = DEFAULT_WAIT_SECONDS; // seconds;
      String pName = "com.zenvavio.transformer.PROJECT_OPEN_WAIT_SECONDS";
      String s = System.getProperty(pName);
      if (s != null) {
         try {
            int x = Integer.parseInt(s);
            // A negative or non-numeric property value is only logged, and the wait stays at the
            // default.
            if (x < 0) {
               LOGGER.error("Ignoring system property "+pName+" - cannot be a negative number");
            }
            else {
               timeLeft = x;
            }
         }
         catch (NumberFormatException e) {
            LOGGER.error("Ignoring system property "+pName+" not an integer");
         }
      }
      // Retries are the wait divided by the sleep interval, plus one, counted after the first
      // attempt. The default 60 seconds gives 60/5+1 = 13 retries, 3 seconds gives 0+1 = 1 retry,
      // and a wait of 0 gives no retry at all.
      int retries = (timeLeft == 0) ? 0 : (timeLeft / PROJECT_OPEN_SLEEP_TIME) + 1;
      
      while (true) {
         try {
            Project mbp = provider.getProject(projectKey, requestor);
            return mbp;
         }
         catch (NoSuchProjectException nspe) {
            if (retries > 0) {
               LOGGER.debug("Caught NoSuchProjectException: " + nspe.getMessage());
               LOGGER.info("Unable to open project " + projectKey + " - sleeping, " + retries + " retries left");
               // The sleep is given in milliseconds, so 5 seconds becomes 5000.
               Thread.sleep(PROJECT_OPEN_SLEEP_TIME * 1000);
               retries--;
            }
            else {
               throw nspe;
            }
         }
      }
   }
}
