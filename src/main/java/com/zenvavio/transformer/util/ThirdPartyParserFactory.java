package com.zenvavio.transformer.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ThirdPartyParserFactory {

   /**
    * Establishes a logger
    */
   private static final Logger LOG = LoggerFactory.getLogger(ThirdPartyParserFactory.class);

   /**
    * Hide constructor
    */
   ThirdPartyParserFactory() {
      }

   /**
    * Parses the input source with a validating Xerces DOM parser, loaded by reflection.
    * 
    * @param is the input source to be parsed
    * @param errorHandler the error handler to use in catching parse errors
    * @throws SAXException If a SAX exception is caught during the parse
    * @throws RuntimeException If a runtime exception occurs during the parse, or the parser
    *            cannot be loaded or invoked
    */
   public static void parse(InputSource is, ErrorHandler errorHandler)
          throws SAXException {

      Exception reflectionException = null;
      try {
         // Xerces is loaded by reflection, so the class is not needed at compile time; if it is
         // missing, the call ends in a RuntimeException.
         Class clazz = Class.forName("org.apache.xerces.parsers.DOMParser");
         Object parser = clazz.newInstance();
         Method setFeatureMethod;
         setFeatureMethod = clazz.getMethod("setFeature", new Class[] { String.class, boolean.class });
         // Turns on DTD and XML Schema validation, with namespaces, before the parse.
         setFeatureMethod.invoke(parser, "http://xml.org/sax/features/validation", Boolean.TRUE);
         setFeatureMethod.invoke(parser, "http://xml.org/sax/features/namespaces", Boolean.TRUE);
         setFeatureMethod.invoke(parser, "http://apache.org/xml/features/validation/schema", Boolean.TRUE);
         setFeatureMethod.invoke(parser, "http://apache.org/xml/features/validation/schema-full-checking", Boolean.TRUE);

         Method setErrorHandlerMethod = clazz.getMethod("setErrorHandler", new Class[] { ErrorHandler.class });
         setErrorHandlerMethod.invoke(parser, errorHandler);

         Method parseMethod = clazz.getMethod("parse", new Class[] { InputSource.class });
         parseMethod.invoke(parser, is);

         }
      catch (InstantiationException
             | SecurityException 
             | ClassNotFoundException 
             | NoSuchMethodException 
             | IllegalArgumentException 
             | IllegalAccessException e) {
         reflectionException = e;
         }
      catch (InvocationTargetException e) {
         Throwable cause = e.getTargetException();
         if      (cause instanceof SAXException)     throw (SAXException) cause;
         else if (cause instanceof RuntimeException) throw (RuntimeException) cause;
         else if (cause instanceof Exception)        reflectionException = (Exception) cause;
         else                                        reflectionException = e;
         }

      if (reflectionException != null) {
         LOG.error("Exception raised!", reflectionException);
         throw new RuntimeException(reflectionException);
         }

      }

   }
