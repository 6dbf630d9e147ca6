package com.zenvavio.transformer.configfiles;

import com.zenvavio.build.VersionNumber;
import com.zenvavio.interfaces.Finishable;

/**
 * The root of a Container hierarchy.  The difference between a PhysicalContainer
 * and a RootContainer is that the latter exists outside of a Java process
 * and can be in an unusable state if for example a file is absent or garbled.
 */
public interface RootContainer extends PhysicalContainer, Finishable {

   /**
    * Get the version number of the Translator which was used to write this project.
    */
   default VersionNumber getTranslatorVersionNumber() {
      return null;
   }
   
   default VersionNumber getTransformerVersionNumber() {
      return null;
   }
   
   UpgradeAction getUpgradeBehaviour();
   
   void setUpgradeBehaviour(UpgradeAction ua);

   String getEncoding();

   FileStatus getFileStatus(String fileName);
   
   byte[] readBinaryFile(String fileName);
   
   FileStatus writeBinaryFile(String fileName, byte[] contents);
   
   void setUnusable(String message);
   
   String getUnusableErrorMessage();
   
   // may be overridden to alter the behaviour
   default boolean isUsable() {
      // A container counts as usable exactly when no unusable message has been recorded.
      return getUnusableErrorMessage() == null;
   }

   /**
    * Implementing classes may record a warning message if something minor in their
    * construction has gone wrong.
    */
   default void setWarningMessage(String warningMessage) {
      // Implementations that do not override this cannot record warnings, so calling it throws.
      throw new UnsupportedOperationException();
   }


   /**
    * See {@link #setWarningMessage(String)}
    */
   default String getWarningMessage() {
      return null;
   }
}
