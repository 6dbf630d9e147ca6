package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.PlaceholderStringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a message to the mapper's logger at the configured log level.
 * 
 * 
 */
public class Log extends ActionFunction
{
  private static final String LOG_LABEL = "LogLevel";
  private static final String FORMAT_STRING_PROPERTY_NAME = "Input";
  /**
   * These are the message input and the level property, which TextFormatter.validateReplacements
   * does not check as placeholder sources.
   */
  private static final List<String> PROPERTIES_TO_IGNORE = Collections.unmodifiableList(Arrays.asList(FORMAT_STRING_PROPERTY_NAME, LOG_LABEL));

  private LogLevel _level;
  private String _loggerName;

  /**
   * Validate the configuration by checking that the message format is consistent with the given input.
   * 
   * @param owner
   *             the map entry
   * @param configuration
   *             the TBean details
   */
  @Override
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
  {
    // Standard TBean validation checks basic stuff (eg required and unique properties, ref
    // compatibility)
    super.validateConfiguration(owner, configuration);

    // Check that the message formatter is consistent with the given input
    Object o = configuration.getPropertyValue(FORMAT_STRING_PROPERTY_NAME);
    // Any value that is not a NodeSpec, including null, marks the whole reference unusable.
    if (o instanceof NodeSpec)
    {
      NodeSpec ns = (NodeSpec) o;
      // Take the format string from the literal input, if there is one
      String literalFormatString = (ns.getLiteral() == null) ? null : ns.getLiteral().getInterpolatedString();
      TextFormatter.validateReplacements(owner, configuration, literalFormatString, FORMAT_STRING_PROPERTY_NAME, PROPERTIES_TO_IGNORE);
    } 
    else
    {
      // Pretty strange to get here!
      configuration.setReferenceUnusable("Incompatible tra file - no " + FORMAT_STRING_PROPERTY_NAME);
    }

  }

  /**
   * Allow the Mapper to set properties and otherwise prepare for running.
   * 
   * @param owner
   *             the map entry
   * @param properties
   *             the properties for this DadElement
   * @param configuration
   *             the TBean details
   */
  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    // Standard setting of properties and caches etc
    super.setProperties(owner, properties, configuration);
    
   Object o = properties.get(LOG_LABEL);
 // A missing or non-option level defaults to ALL; forString also maps unknown names to ALL.
 if (o != null && o instanceof OptionPropertyValue)
 {
      _level = LogLevel.forString(o.toString());
    } else
    {
      _level = LogLevel.ALL;
    }
   
   // The logger name is only set when the root is a NamedActionSet; otherwise it stays null and
   // doFunction logs nothing.
   if(owner.getRootObject() instanceof NamedActionSet)
   {
   		_loggerName = ((NamedActionSet)owner.getRootObject()).dgetMapperLoggerName();   
   	}
  }

  /**
   * Method that actually does the work.
   * 
   * @param owner
   *             The underlying function that is performing the actions.
   * @param properties
   *             The run-time properties for the function.
   * @param runtime
   *             The current runtime state of the function processing.
   * @throws ActionException
   *              Generic Action Exceptions
   * @throws SkipAction
   *              A Skip Action Exception
   * @throws MomNodeException
   *              Any exceptions related to the message that stops it from being processed
   */
  @Override
  public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException
  {
    // Runtime state 3 suppresses logging entirely; the meaning of the value is defined by
    // ActionRuntime.
    if (runtime.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE)
    {
      return;
    }

    if(_loggerName==null)
    {
    	return;
    }
    // The logger is looked up on each call, using the name cached in setProperties.
    final Logger mapperLog = LoggerFactory.getLogger(_loggerName);
    // Checking the level first avoids evaluating the inputs when the message would be discarded.
    if (!isLoggingEnabled(mapperLog, _level))
    {
      // Don't even bother to run the code if no-one will see the message!
      return;
    }

    NodeSpec[] inParams = owner.dgetInputMNS();
    // With no inputs an empty message is still written, so the log entry itself is recorded.
    if (inParams == null || inParams.length == 0)
    {
      performLogging(mapperLog, _level, "");
    }
    else
    {
      String log = PlaceholderStringUtils.combineStrings(runtime, inParams);
      performLogging(mapperLog, _level, log);
    }
  }



  /**
   * @param logger
   *          the logger to check
   * @param level
   *          the level of logging
   * @return true if logging is enabled for particular level
   */
  private static boolean isLoggingEnabled(Logger logger, LogLevel level)
  {
    // ALL maps to TRACE and FATAL maps to ERROR, because SLF4J has no levels of its own for them;
    // this switch must match performLogging.
    switch (level)
    {
    case TRACE:
    case ALL:
      return logger.isTraceEnabled();
    case DEBUG:
      return logger.isDebugEnabled();
    case INFO:
      return logger.isInfoEnabled();
    case WARN:
      return logger.isWarnEnabled();
    case FATAL:
    case ERROR:
      return logger.isErrorEnabled();
    default:
      throw new IllegalArgumentException("Unknown Level " + level);
    }
  }

  /**
   * Writes the message to the logger at the given level.
   * 
   * @param logger
   *          the logger to write to
   * @param level
   *          the level of logging
   * @param message
   *          the message to log
   */
  private static void performLogging(Logger logger, LogLevel level, String message)
  {
    // The mapping here must match isLoggingEnabled, otherwise the enabled check would test a
    // different level from the one written.
    switch (level)
    {
    case TRACE:
    case ALL:
      logger.trace(message);
      break;
    case DEBUG:
      logger.debug(message);
      break;
    case INFO:
      logger.info(message);
      break;
    case WARN:
      logger.warn(message);
      break;
    case FATAL:
    case ERROR:
      logger.error(message);
      break;
    default:
      throw new IllegalArgumentException("Unknown Level " + level);
    }
  }
}
