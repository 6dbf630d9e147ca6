/*
 * Command-line runner that calls one operation of a generated service class and writes its result.
 * runOperation reads -n (operation), -i (input file) and optional -o (output file). It checks that
 * the operation exists and uses a single-message performer. It then reads the input as bytes or
 * text depending on the performer's input parameter type. The matching method is invoked
 * reflectively on a new instance, and writeOut sends the result to the file or to standard output.
 * Errors are printed or logged, never thrown to the caller.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.exposedservices.ValidatedBytesMessage;
import com.zenvavio.transformer.exposedservices.ValidatedStringMessage;
import com.zenvavio.transformer.exposedservices.ValidationReport;
import com.zenvavio.transformer.plugin.IProjectProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRunner {
    private static final Logger LOG  = LoggerFactory.getLogger(ServiceRunner.class);
   private ServiceRunner() {
      throw new UnsupportedOperationException("non-instantiable");
   }
   
   
   /**
    * @param p  Project used.
    * @param serviceName  Name of the Exposed Service, which is also (until something better is done) the name of the SDK Class
    * @param serviceClass  Class of the SDK 
    * @param args
    */
   public static void runOperation(Project p, String serviceName, Class serviceClass, String args[]) {
      // Any exception from lookup, file reading, reflection or the invoked method is caught and
      // logged below, so the method only returns normally.
      try {
         
         List<String> arguments = new ArrayList<String>();
         arguments.addAll(Arrays.asList(args));
         
         // An empty argument array prints usage; so does a missing or value-less -n or -i.
         if (arguments.isEmpty()) {
            showUsage(serviceName);
            return;
         }
         
         String opName = getOperationName(arguments);
         if (opName == null){
            showUsage(serviceName);
            return;
         }
         
         String inputFile = getInputFile(arguments);
         if (inputFile == null){
            showUsage(serviceName);
            return;
         }
         
         // May be null, in which case writeOut prints to standard output.
         String outputFile = getOutputFile(arguments);         

         
         // The service name doubles as the config file name within the "ExposedServices" group.
         ExposedServiceOperation eso = (ExposedServiceOperation) p.getRunTimeObject(p.getConfigFile("ExposedServices",serviceName,opName));
         if (eso == null) {
            System.err.println("Could not find Operation " + opName);
            return;
         }
         
         ServicePerformer performer = eso.dgetPerformer();

         // Only SingleMessageService performers are accepted, since only they supply a single
         // input type to choose a method by.
         if (!(performer instanceof SingleMessageService)) {
             System.err.println("Only OneToOne services can be run.");
             return ;
         } 

         Method m;
         Object input;
         // The method name is the operation name with its first letter lower-cased, e.g.
         // "ParseOrder" becomes "parseOrder". An empty name makes substring throw, which the catch
         // logs.
         String methodName = opName.substring(0, 1).toLowerCase() + opName.substring(1);
         // The parameter type picks both how the file is read and the parameter type of the method
         // looked up. Any type other than BYTES or STRING stops the run.
         switch (performer.getInputParameterType()) {
         case BYTES:
            input = TransformerEnv.readBinaryFile(inputFile);
            m = serviceClass.getDeclaredMethod(methodName, byte[].class);
            break;
            
         case STRING:
            input = TransformerEnv.readFile(inputFile);
            m = serviceClass.getDeclaredMethod(methodName, String.class);
            break;
            
         default:
             System.err.println("Input type must be String or Bytes");
             return ;
         }
         
         // The service class needs a public no-argument constructor; the method is invoked on that
         // new instance.
         Object serviceInstance = serviceClass.getConstructor().newInstance();
         Object rtn = m.invoke(serviceInstance,input);
         writeOut(outputFile, rtn);

      }
      catch (Exception ex) {
         /* Log error */
    	  LOG.error("Exception raised!", ex);
      }
   }
   
   /**
    * Writes the result by its runtime type: byte data to a binary file, text to a text file, or
    * either to standard output. A validation report becomes "VALID" or "INVALID" plus the error
    * report. A validated string message becomes its text plus its output error report. A null or
    * other type writes nothing.
    */
   private static void writeOut(String outputFile, Object msg) {
       if (msg instanceof byte[]) {
           if (outputFile != null) {
               TransformerEnv.writeBinaryFile(outputFile, (byte[]) msg);
           } else {
               // Bytes are decoded with the platform default charset only for printing.
               System.out.println(new String((byte[]) msg));
           }
       } else if (msg instanceof String) {
           if (outputFile != null) {
               TransformerEnv.writeFile(outputFile, (String) msg);
           } else {
               System.out.println((String) msg);
           }
       } else if (msg instanceof ValidationReport) {
           ValidationReport vr = (ValidationReport) msg;
           String s;
           if (vr.isValid()) {
               s = "VALID";
           } else {
               s = "INVALID\n\n" + vr.getErrorReport();
           }
           if (outputFile != null) {
               TransformerEnv.writeFile(outputFile, s);
           } else {
               System.out.println(s);
           }
       } else if (msg instanceof ValidatedStringMessage) {
           ValidatedStringMessage vsm = (ValidatedStringMessage) msg;
           String s = vsm.getText() + "\n\n" + ((ValidatedStringMessage) msg).getOutputErrorReport();
           if (outputFile != null) {
               TransformerEnv.writeFile(outputFile, s);
           } else {
               System.out.println(s);
           }
    
    
       } else if (msg instanceof ValidatedBytesMessage) {
           ValidatedBytesMessage vbm = (ValidatedBytesMessage) msg;
           if (outputFile != null) {
               TransformerEnv.writeBinaryFile(outputFile, vbm.getData());
           } else {
               System.out.println(new String(vbm.getData()));
           }
       } else if (msg instanceof Boolean) {
           Boolean b = (Boolean) msg;
           if (outputFile != null) {
               TransformerEnv.writeFile(outputFile, b.toString());
           } else {
               System.out.println(b);
           }
       }
   }

   /**
    * @param projectProvider 
    * @param projectKey 
    * @param serviceClass  Class of the SDK.
    * @param args  Command Line arguments.
    */
   public static void runOperation(IProjectProvider projectProvider, String projectKey, Class<?> serviceClass, String args[]) {
       
       // The class's simple name is used as the service name, so the class must be named after the
       // exposed service.
       String serviceName = serviceClass.getSimpleName();
       Project p;
       Object requestor = new Object();
       try {
           p = projectProvider.getProject(projectKey, requestor);
           runOperation(p, serviceName, serviceClass, args);
       } catch (Exception e) {
           LOG.error("Exception raised!", e);
       } finally {
           // The project is released with the same requestor token even when loading fails or
           // runOperation throws.
           projectProvider.releaseProject(projectKey, requestor);
       }
       
   }
   
   private static void showUsage (String serviceName) {
      System.err.println ("Usage: " + serviceName + " -n NameOfOperation -i InputFileLocation [-o OutputFileLocation]");
   }
   
   /**
    * Returns the value after the first "-n", or null if there is no "-n" or it is the last
    * argument. For example, ["-i","in.txt","-n"] gives null; the other two parsers work the same
    * way.
    */
   private static String getOperationName(List<String> l) {
      int i = l.indexOf("-n");
      if (i > -1 && i < l.size()-1) {
         return l.get(i+1);
      }
      return null;
   }
   
   private static String getInputFile(List<String> l) {
      int i = l.indexOf("-i");
      if (i > -1 && i < l.size()-1) {
         return l.get(i+1);
      }
      return null;
   }

   private static String getOutputFile(List<String> l) {
      int i = l.indexOf("-o");
      if (i > -1 && i < l.size()-1) {
         return l.get(i+1);
      }
      return null;
   }

}
