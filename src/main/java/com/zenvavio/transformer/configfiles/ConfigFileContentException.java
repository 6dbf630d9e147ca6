package com.zenvavio.transformer.configfiles;

/**
 * <P>This exception reports errors in the contents of a config file, using the ConfigFile's
 * error report along with the file name.
 * The full error report may be accessed via the getConfigFile() method.</P>
 */
public class ConfigFileContentException extends InvalidConfigFileException {


   /**
    * The message is taken from the file's error report when the exception is created; later
    * changes to the report do not alter it.
    */
   public ConfigFileContentException (ConfigFile configFile) {
      super(configFile.getErrorReport());
      setConfigFile(configFile);
   }


   /**
    * <P>Gets the exception message - this implementation adds the file name to the exception message
    * sometimes provided in super classes.</P>
    * 
    * @return  the full exception message
    */
   @Override
   public String getMessage() {
      ConfigFile cf = getConfigFile();
      // The file name is prefixed on every call, while getMessageNoName gives only the report
      // text.
      return "File " + cf.getName() + " has content errors\n" + getMessageNoName();
   }
   
   
   /**
    * <P>Gets the exception message without the file name - just the super class
    * message.</P>
    * 
    * @return  the exception message
    */
   @Override
   public String getMessageNoName() {
      return super.getMessage();
   }


}
