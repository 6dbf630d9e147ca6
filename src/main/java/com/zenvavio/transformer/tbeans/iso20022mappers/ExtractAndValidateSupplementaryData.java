/*
 * Extracts supplementary data from an input message node and validates it against a configured ISO
 * 20022 supplementary-data Document type, handing the work to ExtractSupplementaryDataWorker.
 * validateConfiguration checks that the referenced named component is a namespaced Document whose
 * defining type passes the worker's library check. setProperties then stores that component and an
 * optional default place-and-name node spec. At run time doWork builds a worker from the first
 * input and marks the result false when the worker added exceptions; it produces no output and
 * leaves the destination alone.
 */
package com.zenvavio.transformer.tbeans.iso20022mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class ExtractAndValidateSupplementaryData extends AER_Aware_ActionFunction
{
    
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner,configuration);
        
        // Assumes the property holds a NamedComponentReference.
        NamedComponentReference ncr = (NamedComponentReference)
                configuration.getPropertyValue(NAME_SUPP_DOC_REFERENCE);
        
        
        NamedComponent nc = (NamedComponent) ncr.getObject();
        
        nc.instantiateAllReferences();
                
        NamedComponentType nct = nc.dgetDefiningNamedComponentType();
                
        // Checks run in order: the name and namespace, then the presence of a defining type, then
        // the ISO 20022 check; only the first failure is reported.
        if (!"Document".equals(nc.getXMLName()) || nc.getNamespace() == null)
        {            
            configuration.setPropertyUnusable(NAME_SUPP_DOC_REFERENCE, "Must be a supplementary data Document definition");
        }            
        else if (nct == null)
        {
            configuration.setPropertyUnusable(NAME_SUPP_DOC_REFERENCE, "Must use a supplementary data Document type definition");            
        }
        else
        {
            try
            {
                ExtractSupplementaryDataWorker.validateIsISO20022DocType(nct);
            }
            catch (ExtractSupplementaryDataWorker.BadLibraryException e)
            {
                // The library check's message becomes the reason the property is unusable.
                configuration.setPropertyUnusable(NAME_SUPP_DOC_REFERENCE, e.getMessage());
            }
        }            
    }
    
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        
        NamedComponentReference ncr = (NamedComponentReference)
                configuration.getPropertyValue(NAME_SUPP_DOC_REFERENCE);
        
        supplementaryDoc = (NamedComponent) ncr.getObject();
        
        // This property is optional; when it is not configured the field is null, and
        // getValidObject then yields no node.
        defaultPlcAndNmNS = (NodeSpec) properties.get(DEFAULT_PLACE_AND_NAME_PROP);
    }
    
    /**
     * Tells the base class that no destination is affected, which matches the empty
     * updateDestination.
     */
    protected boolean doWorkAffectsDestination() { return false; }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException, SkipAction
    {
        
        // A null spec returns null instead of failing, so a missing default place-and-name is
        // tolerated.
        return (mns == null)? null : mns.rgetSource(runtime);
    }

    protected Object doWork(Object input, Object destination, ActionRuntime runtime)
                throws MomNodeException, SkipAction, ActionException
    {

        // Only the first input slot is used; any further inputs are ignored.
        Object[] inputArray = (Object[]) input;
        
        MomNode inputMN = (MomNode) inputArray[0];
        
        // Resolved on each run against the current runtime.
        MomNode defaultPlcAndNmMN = (MomNode) getValidObject(defaultPlcAndNmNS, runtime); 

        ExtractSupplementaryDataWorker worker = new ExtractSupplementaryDataWorker(inputMN,
                runtime,
                supplementaryDoc.dgetDefiningNamedComponentType(),
                defaultPlcAndNmMN);
        
        worker.extractSupplementaryData();
        
        if (worker.exceptionsWereAdded())
        {
            // The result is only set on failure; on success the runtime's existing result is kept.
            runtime.setResult(Boolean.FALSE); // NACK
        }
        
        // The action has no output value; its effect is the worker's extraction and the result
        // flag.
        return null;
    }
    
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime)
            throws MomNodeException, DataStateException
    {
         // no destination to update
    }
    
    protected final Object[] makeInputArray (int inputCount)
    {
        // Creates one empty slot per input; doWork reads slot 0.
        return new Object[inputCount];
    }
    
    // properties
    
    public static final String NAME_SUPP_DOC_REFERENCE = "SupplementaryDataDocument";
    
    /**
     * The key under which setProperties looks up the optional default node spec.
     */
    private static final String DEFAULT_PLACE_AND_NAME_PROP = "DefaultPlaceAndName";

    // instance variables
   
    private NamedComponent supplementaryDoc;
    
    private NodeSpec defaultPlcAndNmNS;
}
