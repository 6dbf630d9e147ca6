/*
 * Adds a namespace declaration, a prefix plus a URI, to a wildcard node in the output.
 * validateConfiguration accepts only a Scope whose definition is a wildcard or an attribute
 * wildcard, and setProperties caches the preserve flag. At run time each input is read as a string
 * into a String array. doWork hands that array on unchanged, and updateDestination writes the
 * declaration onto the definition of the destination node.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UndefinedDadNode;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class DeclareNamespace extends AER_Aware_ActionFunction {
    /**
     * Set by setProperties from Preserve_Existing_NSURIs; it is false when the property is unset.
     */
    private boolean _preserveNSURI;

    private static final String SCOPE = "Scope";
    private static final String PRESERVE_NSURI = "Preserve_Existing_NSURIs";
    private static final String ERRMSG = "Output must be Equivalent to an XML Wildcard";

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        Object output = configuration.getPropertyValue(SCOPE);
        // instanceof is also false for null, so a missing Scope takes this branch.
        if (!(output instanceof NodeSpec)) {
            // An unset Scope has no property to mark, so the reference is marked instead.
            configuration.setReferenceUnusable(ERRMSG);
            return;
        }
        NodeSpec nodeSpec = (NodeSpec) output;
        DadNode destinationDad = nodeSpec.dgetDadNode();
        // A Scope that resolves to no definition cannot be checked for wildcard equivalence.
        if (destinationDad == null) {
            configuration.setPropertyUnusable(SCOPE, ERRMSG);
        }
        else {
            // Only the schema equivalents 8 and 9 are accepted as wildcard outputs
            switch (destinationDad.getSchemaEquivalentAsInt()) {
            case SchemaEquivalent.WILDCARD:
            case SchemaEquivalent.ATTRIBUTE_WILDCARD:
                break;
            default:
                configuration.setPropertyUnusable(SCOPE, ERRMSG);
            }
        }
    }
    
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        Boolean booleanP = (Boolean) configuration.getPropertyValue(PRESERVE_NSURI);
        // The flag is passed negated as the last argument of setNamespaceDeclaration, so an unset
        // property leads to true being passed there.
        _preserveNSURI = (booleanP == null) ? false : booleanP.booleanValue();
    }

    protected boolean doWorkAffectsDestination() {
        return false;
    }

    protected Object []makeInputArray(int inputCount) {
        // A String array matches getValidObject, which reads every input as a string, so
        // updateDestination can cast the array back to String[].
        return new String[inputCount];
    }

    protected boolean isSingleDestination() {
        return true;
    }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
    throws ActionException, SkipAction {
        return runtime.getStringFromNodeSpec(mns);
    }

    @Override
    protected Object doWork(Object o, Object destinationNode, ActionRuntime runtime)
            throws MomNodeException, SkipAction, ActionException {
        // The input array passes through unchanged, and all the work is done in updateDestination.
        return o;
    }
    @Override
    protected void updateDestination(Object o, Object destinationNode, Object output,
            ActionRuntime runtime)
    throws MomNodeException {
        if (o == null) {
            throw new IllegalArgumentException("The 'input' argument is null, meaning that would throw later a NullPointerException");
        }
        DadNode dad = ((MomNode) destinationNode).getDadNode();
        // The cast throws ClassCastException if the destination's definition is not an
        // UndefinedDadNode.
        UndefinedDadNode wildDad = (UndefinedDadNode) dad;
        String[] inputs = (String[]) o;
        // Inputs are positional: index 0 is the prefix, where null becomes the empty string, and
        // index 1 is the URI, which is passed on as it is, even when null.
        String prefix = (inputs[0] == null) ? "" : inputs[0];
        String uri = (inputs[1]);
        wildDad.setNamespaceDeclaration(prefix, uri, !_preserveNSURI);
    }
}
