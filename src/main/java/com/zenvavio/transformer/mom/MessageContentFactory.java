package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.MDGRelated;
import com.zenvavio.transformer.dad.MessageContentFactoryInvocation;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;
import com.zenvavio.transformer.tbeans.messagecontentfactories.SpecificCharacterSet;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Factory to respond to the request for a MessageContent instance associated with an MDG, according to the MCF
 * (a MessageContentFactoryTBean) that may have been nominated within that MDG.
 *
 * @tgInternal
 */
public class MessageContentFactory
{
  private MessageContentFactory()
     {
       // Not supposed to be instantiated
     }

  //---------------------------------------------------------------------------------------------------------------
  // Writable content
  //---------------------------------------------------------------------------------------------------------------

  /*>
  / Get the default MessageContent according to the MessageDefinitionGroup
  / associated with the DadNode of the given MomNode.
  / Allow the MCF (if so configured) to assemble a suitable MessageContent instance.
  /<*/
  public static WritableMessageContent getDefaultWMC(MomNode node)
    {
      // Delegates to the group overload; a node whose DadNode has no defining group gets a
      // StringWMC.
      return getDefaultWMC(node._dadNode.getDefiningGroup());
    }
  //
  /*>
  / Get the default MessageContent according to the specified MessageDefinitionGroup
  / If there is no MessageContentFactory associated with the MDG, return a default String based instance.
  / Allow the MessageContentFactory (if so configured) to assemble a suitable MessageContent instance.
  /<*/
  public static WritableMessageContent getDefaultWMC(MessageDefinitionGroup mdg)
    {
      if (mdg != null)
        {
          MessageContentFactoryInvocation mcfi = mdg.dgetEffectiveMessageContentFactoryInvocation();
          MessageContentFactoryTBean mcf = getEffectiveMessageContentFactory(mdg);
          // Both the invocation and its tbean are required; if either is missing, or the factory
          // returns null, a StringWMC is used.
          if (mcf != null && mcfi != null)
            {
              WritableMessageContent wmc = mcf.makeDefaultWMC(mcfi, mcfi.dgetPropertiesMap());
              if (wmc != null) return wmc;
            }
        }
      return new StringWMC();
    }
 
  //-----------------------------------------------------------------------------------------------------------------
  // Readable content, according to the appropriate MCF found in the associated MDG
  //-----------------------------------------------------------------------------------------------------------------

  /**
   * Get the specified content according to the given MessageDefinitionGroup.
   * <p/>
   * Allow the MessageContentFactory (if so defined) to wrap the String; otherwise a String based
   * instance is returned.
   */
  public static ReadableMessageContent getDefaultRMC(MessageDefinitionGroup mdg, String content)
    {
      if (mdg != null)
        {
          MessageContentFactoryInvocation mcfi = mdg.dgetEffectiveMessageContentFactoryInvocation();
          MessageContentFactoryTBean mcf = getEffectiveMessageContentFactory(mdg);
          if (mcf != null && mcfi != null)
            {
              // A factory returning null falls back to string content, as does a group without a
              // factory.
              ReadableMessageContent rmc = mcf.makeDefaultRMC(content, mcfi, mcfi.dgetPropertiesMap());
              if (rmc != null) return rmc;
            }
        }
      return new StringRMC(content);
    }
  //
  public static ReadableMessageContent getDefaultRMC(MessageDefinitionGroup mdg, byte[] bytes)
    throws CharacterCodingException
    {
      if (mdg != null)
        {
          MessageContentFactoryInvocation mcfi = mdg.dgetEffectiveMessageContentFactoryInvocation();
          MessageContentFactoryTBean mcf = getEffectiveMessageContentFactory(mdg);
          if (mcf != null && mcfi != null)
            {
              ReadableMessageContent rmc = mcf.makeDefaultRMC(bytes, mcfi, mcfi.dgetPropertiesMap());
              if (rmc != null) return rmc;
            }
        }
      // Bytes are decoded with the platform default charset, not any charset named by the group.
      return new StringRMC(new String(bytes));
    }

  /**
   * Supports StringRMC or StringWMC
   * 
   * @tgInternal
   */
  public static boolean supportStringContent(MessageDefinitionGroup mdg)
    {
      if (mdg != null)
        {
          MessageContentFactoryTBean mcf = getEffectiveMessageContentFactory(mdg);
          if (mcf != null)
            {
              // Only a configured factory can refuse string content; without one, strings are
              // always supported.
              return mcf.supportsStringContent();
            }
        }
      return true; // Default handling is String
    }

  /**
   * Returns the charset of the MDG's MCF if it specifies one, otherwise null.
   */
  public static Charset getSpecifiedCharset(MessageDefinitionGroup mdg)
    {
      if (mdg != null)
        {
          MessageContentFactoryTBean mcf = getEffectiveMessageContentFactory(mdg);
          // Only factories implementing SpecificCharacterSet name a charset; others give null.
          if (mcf != null && mcf instanceof SpecificCharacterSet)
            {
              return ((SpecificCharacterSet)mcf).getCharset();
            }
        }
      return null;
    }

  //-----------------------------------------------------------------------------------------------------------------
  // Tells caller if the config owner concerned belongs to an MDG that can have a binary region
  //-----------------------------------------------------------------------------------------------------------------

  /**
   * Returns true if the MDG containing this ConfigObject uses (is prepared for the containing data tree to house) binary data.
   * 
   * @tgInternal
   */
  public static boolean mdgHasBinaryRegions(ConfigObject owner)
    {
      ConfigObject root = owner.getRootObject();
      if (root instanceof MDGRelated)
        {
          MDGRelated related = (MDGRelated)root;
          // Assumes the group reference resolves to a MessageDefinitionGroup; a null result counts
          // as string content, so false.
          MessageDefinitionGroup mdg =
            (MessageDefinitionGroup)related.getGroupReference().getObject();
          // A group whose factory refuses string content is taken to hold binary data.
          return !supportStringContent(mdg);
        }
      else
        {
          return false;
        }
    }

  //---------------------------------------------------------------------------------------------------------------
  // Local implementation stuff
  //---------------------------------------------------------------------------------------------------------------

  /**
   * If the specified MessageDefinitionGroup has a non-null MessageContentFactory, return its associated
   * MCF tbean instance, otherwise return null.
   * @tgInternal
   */
  private static MessageContentFactoryTBean getEffectiveMessageContentFactory(MessageDefinitionGroup mdg)
    {
      // Callers must pass a non-null group; this method does not check.
      MessageContentFactoryTBean result = null;
      MessageContentFactoryInvocation mcf = mdg.dgetEffectiveMessageContentFactoryInvocation();
      if (mcf != null)
        {
              result = mcf.dgetMessageContentFactoryTBean();
        }
      return result;
    }

}
