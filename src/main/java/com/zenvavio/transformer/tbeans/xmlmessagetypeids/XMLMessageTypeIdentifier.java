/*
 * Finds the message-definition config file that matches an incoming XML message. Subclasses choose
 * what to read from the document through getDecoderClient and how definitions are keyed through
 * getCacheKeyProducer. String and byte input become an InputSource and are decoded with a
 * namespace-aware decoder that feeds the client. The client's cache key is then looked up across
 * the candidate message definition groups in order. A failed lookup becomes an
 * UnrecognizedMessageException built from the client's own error text and id.
 */
package com.zenvavio.transformer.tbeans.xmlmessagetypeids;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class XMLMessageTypeIdentifier extends MessageTypeIdentifier {
    public abstract MTIDecoderClient getDecoderClient();

    public abstract TopLevelDadNodes.CacheKeyProducer getCacheKeyProducer();

    public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, String content) throws UnrecognizedMessageException {
        return getMessageDef(owner, properties, XMLDecoder.inputSourceFromString(content));
    }

    public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, byte[] bytesIn) throws UnrecognizedMessageException {
        return getMessageDef(owner, properties, XMLDecoder.inputSourceFromBytes(bytesIn));
    }

    public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, InputSource source) throws UnrecognizedMessageException {
        // The client is fetched once and kept, because the error text and id on failure must come
        // from the same client that captured the document.
        MTIDecoderClient decoderClient = getDecoderClient();
        ConfigFile cf = getDefiningConfigFile(owner.getProject(), source, decoderClient, GroupName.MESSAGE_DEFINITIONS.toString(), getCacheKeyProducer(), _candidateGroupNames);
        if (null == cf) {
            throw new UnrecognizedMessageException("There is no MessageDefinition " + decoderClient.getUnrecognizedErrorMessage("MessageDefinition"), decoderClient.getUnrecognizedId());
        }
        return cf;
    }

    /**
     * Skips parsing: the caller passes a client that has already decoded the message, and only its
     * cache key is looked up.
     */
    public ConfigFile getMessageDef(MessageDefinitionGroup owner, MTIDecoderClient decoderClient) throws UnrecognizedMessageException {
        ConfigFile cf = getDefiningConfigFile(owner.getProject(), GroupName.MESSAGE_DEFINITIONS.toString(), _candidateGroupNames, getCacheKeyProducer(), decoderClient.getCacheKey());
        if (null == cf) {
            throw new UnrecognizedMessageException("There is no MessageDefinition " + decoderClient.getUnrecognizedErrorMessage("MessageDefinition"), decoderClient.getUnrecognizedId());
        }
        return cf;
    }

    public static ConfigFile getDefiningConfigFile(
            Project project,
            InputSource source,
            MTIDecoderClient decoderClient,
            String folderName,
            TopLevelDadNodes.CacheKeyProducer ckp,
            String[] candidateGroupNames
    ) throws UnrecognizedMessageException {
        XMLDecoder xmld = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);
        try {
            xmld.decode(null, decoderClient, source);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (SAXParseException e) {
            throw new UnrecognizedMessageException(e.getMessage() + " at line " + e.getLineNumber());
        } catch (SAXException e) {
            throw new UnrecognizedMessageException(e.getMessage(), e);
        }
        // The cache key is read only after decode returns, once the client has captured the
        // element.
        return getDefiningConfigFile(
                project,
                folderName,
                candidateGroupNames,
                ckp,
                decoderClient.getCacheKey()
        );
    }

    /**
     * Searches the candidate groups in array order and returns the first config file whose folder
     * maps the key, or null if none does. Names with no matching group are skipped; e.g. with
     * candidates {"A", "B"} where A is absent and B holds the key, B's file is returned.
     */
    public static ConfigFile getDefiningConfigFile(
            Project project,
            String folderName,
            String[] candidateGroupNames,
            TopLevelDadNodes.CacheKeyProducer ckp,
            Object cacheKey
    ) {
        ConfigFileGroup mdgs = (ConfigFileGroup) project.getProjectGroup().get(GroupName.MESSAGE_DEFINITION_GROUPS.toString());
        for (String mdgName : candidateGroupNames) {
            ConfigFileGroup mdg = (ConfigFileGroup) mdgs.get(mdgName);
            if (null != mdg) {
                TopLevelDadNodes dadNodeFolder = (TopLevelDadNodes) mdg.get(folderName);
                ConfigFile cf = dadNodeFolder.getConfigFile(ckp, cacheKey);
                if (null != cf) {
                    return cf;
                }
            }
        }
        return null;
    }
}
