/*
 * Serializes incoming MOM or BASKET records as XML into one javax Result held from construction.
 * process picks the flavor the record shares with this serializer, fetches that content and hands
 * it to the matching processRecord overload. The basket overload walks the basket's nodes and
 * formats each one through the single-node overload, so every record in the pipeline writes into
 * the same Result. No record is passed on to any further operator.
 */
package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.util.XMLSerializer;

import java.util.ArrayList;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;

/**
 * A SATXMLSerializer receives SATRecord objects in the MOM and BASKET
 * SATFlavors and writes them as XML to a specified javax Result object.
 * 
 */
public class SATXMLSerializer implements SATOperator {
    /**
     * Accepted flavors. getSupportedFlavors and process each copy this list into a new array on
     * every call.
     */
    private ArrayList<SATFlavor> _supportedFlavors;
    
    private Result _result;
    
    public SATXMLSerializer(ContentHandler ch) {
        // Wrapping the handler in a SAXResult makes the formatted XML arrive at it as SAX events.
        this(new SAXResult(ch));
    }
    
    public SATXMLSerializer(Result result) {
        _supportedFlavors = new ArrayList<>();
        _supportedFlavors.add(SATFlavor.MOM);
        _supportedFlavors.add(SATFlavor.BASKET);
        
        
        _result = result;
    }
    
    
    public void process(SATRecord result) throws SATOperationException, SATResultException {
        SATFlavor[] recordFlavs = result.getSupportedFlavors();
        SATFlavor[] favFlavs = 
            _supportedFlavors.toArray(new SATFlavor[_supportedFlavors.size()]);
        // Null means the record offers neither MOM nor BASKET; for example, a record whose only
        // flavor is TEXT fails here with SATResultException.
        SATFlavor commonFlav = SATFlavor.firstMatchedSATFlavor(recordFlavs, favFlavs);
        
        if(commonFlav == null){
            throw new SATResultException("Invalid SATFlavor used for SATFileWriter");
        }
        
        Object obj = result.getContent(commonFlav);
        if(commonFlav == SATFlavor.MOM){
            processRecord((MomNode)obj); 
        } else if(commonFlav == SATFlavor.BASKET){
            
            processRecord((MomNodeBasket)obj);
        }
    }

    /**
     * The handler is ignored because this operator is a pipeline endpoint and produces no record
     * to forward.
     */
    public void setResultHandler(SATOperator handler) {
    }
    
    public SATFlavor[] getSupportedFlavors() {
        return _supportedFlavors.toArray(new SATFlavor[_supportedFlavors.size()]);
    }

    
    private void processRecord(MomNode mom) throws SATResultException{
        
        try {
            // Each node is formatted in fragment mode into the shared Result.
            mom.format(_result, XMLSerializer.SERIALIZE_AS_FRAGMENT, false);
        } catch (WriteMessageContentException e) {
            throw new SATResultException("Error formatting MomNodeBasket. Error was " 
                    + e.getMessage(),e);
        } 
    }
    
    private void processRecord(MomNodeBasket outputBasket) throws SATResultException{
        // A null basket writes nothing and raises no error.
        if(outputBasket == null) return;
        
        // For a repeating definition 0 with 3 repeats and a single definition 1, the output order
        // is (0,0), (0,1), (0,2), then node 1. Null entries are skipped.
        for(int i = 0; i < outputBasket.getDefinitionCount(); i++) {
            if(outputBasket.isNodeRepeating(i)) {
                for(int j = 0; j < outputBasket.getNumberOfRepeats(i); j++) {
                    MomNode mn = outputBasket.getRepeatingNode(i, j);
                    if(mn == null)
                        continue;
                    processRecord(mn);
                }
            } else {
                MomNode mn = outputBasket.getNode(i);
                if(mn == null)
                    continue;
                processRecord(mn);
            }
        }
    }
    
}
