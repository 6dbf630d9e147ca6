package com.ellaria.translator.configfiles;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.FileStatus;
import com.zenvavio.transformer.configfiles.PhysicalFile;
import com.zenvavio.transformer.configfiles.RootContainer;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.UpgradeAction;

/**
 * Metadata file that acts as its own root container. It is never a library, and its upgrade
 * behaviour starts as IGNORE.
 */
public class MetadataFile extends PhysicalFile implements RootContainer
{
   private VersionNumber    translatorVersionNumber;
   private UpgradeAction    upgradeBehaviour;

   public static final String METADATA_FILENAME = "metadata" + ".xtra";

   public MetadataFile(FileStatus fstat)
   throws ConfigFileIOException
   {
      // IGNORE is the default until setUpgradeBehaviour changes it.
      upgradeBehaviour = UpgradeAction.IGNORE;
      super._isLibrary = false;
      super.setFileStatus(fstat);
      super.setName("Metadata");
   }

   @Override
   public RootContainer getRootContainer()
   {
      return this;
   }

   @Override
   public void finished()
   {
   }

   @Override
   public VersionNumber getTranslatorVersionNumber()
   {
      // The version is cached after the first successful lookup. If no prolog was found, the
      // lookup runs again on the next call.
      if (translatorVersionNumber == null)
      {
         Object o = getContent();
         // Content that is not a ConfigFile leaves the version null.
         if (o instanceof ConfigFile)
         {
            ConfigFile cf = (ConfigFile)o;
            
            // Open temporarily if needed, and restore the closed state afterwards
            boolean closeAfter = false;
            // Only a file that was closed on entry is closed again afterwards, so a caller that
            // already had it open keeps it open.
            if (!cf.isOpen())
            {
               closeAfter = true;
               // Opening without listening keeps this temporary open from notifying listeners.
               cf.openWithoutListening(this);
            }

            Prolog p = cf.getProlog();
            if (p != null)
               translatorVersionNumber = p.getVersionNumber();

            if (closeAfter)
            {
               // Restores the closed state. This is skipped if getProlog throws, which would leave
               // the file open.
               cf.closeWithoutListening(this);
            }
         }
      }

      return translatorVersionNumber;
   }

   /**
    * Return the Upgrade behaviour
    * @return One value out of the Enum UpgradeAction
    */
   @Override
   public UpgradeAction getUpgradeBehaviour()
   {
      return upgradeBehaviour;
   }

   /**
    * Set the upgrade behaviour
    * @param upgradeBehaviour The new upgrade behaviour
    */
   @Override
   public void setUpgradeBehaviour(UpgradeAction upgradeBehaviour)
   {
      this.upgradeBehaviour = upgradeBehaviour;
   }

   @Override
   public String getEncoding()
   {
      // No encoding is declared for this file; callers get null.
      return null;
   }

   /**
    * Get the file status of a resource
    * @param filename The name of the resource
    * @return FileStatus for the resource
    */
   @Override
   public FileStatus getFileStatus(String filename)
   {
      return TransformerEnv.getFileStatus(filename);
   }

   /**
    * Read a binary file into memory
    * @param filename The name of the binary file to read
    * @return File contents as a byte []
    */
   @Override
   public byte[] readBinaryFile(String filename)
   {
      return TransformerEnv.readBinaryFile(filename);
   }

   /**
    * Write a binary file
    * @param filename The name of the binary file to write
    * @param data The file data
    * @return FileStatus for the file written
    */
   @Override
   public FileStatus writeBinaryFile(String filename, byte[] data)
   {
      return TransformerEnv.writeBinaryFile(filename, data);
   }

   @Override
   public void setUnusable(String msg)
   {
      // This file cannot be marked unusable; any attempt throws.
      throw new UnsupportedOperationException();
   }

   @Override
   public String getUnusableErrorMessage()
   {
      // Always null, since setUnusable never records a message.
      return null;
   }

}
