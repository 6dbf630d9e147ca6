/*
 * Copies the components that an input node and an output node have in common.
 * validateConfiguration compares the output's Dad node against the input's and marks Output
 * unusable when the content is unrelated or has an incompatible common ancestor. setProperties
 * stores both node specs, and doFunction must run after it, resolving the input, getting or
 * creating the output and copying the common parts into the output.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class CopyCommonComponents extends ActionFunction
{
  private static final String _incompat = "Input and Output components incompatible";
  private NodeSpec _inputMNS;
  private NodeSpec _outputMNS;

  private static final String INPUT_NAME = "Input";
  private static final String OUTPUT_NAME = "Output";
  
  @Override
  public void validateConfiguration(ConfigObject owner,
                                    TBeanConfiguration configuration) {
                                      
    NodeSpec in = (NodeSpec)configuration.getPropertyValue(INPUT_NAME);
    NodeSpec out = (NodeSpec)configuration.getPropertyValue(OUTPUT_NAME);
    
    // The output's Dad node is passed first and the input's second, with the COMPAT_2_TO_1 mode;
    // any other result keeps the configuration usable.
    short s = DadNodeUtils.compareContent(out.dgetDadNode(),in.dgetDadNode(),DadNodeUtils.COMPAT_2_TO_1);
    if (s == DadNodeUtils.CONTENT_UNRELATED||
        s == DadNodeUtils.CONTENT_COMMONANCESTOR_INCOMPATIBLE) {
      configuration.setPropertyUnusable(OUTPUT_NAME,_incompat);
    }
  }
  
  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    _inputMNS = (NodeSpec)properties.get(INPUT_NAME);
    _outputMNS = (NodeSpec)properties.get(OUTPUT_NAME);
  }
  

  /**
   * Copies the components the input and output nodes have in common
   * from the input to the output.
   */
  @Override
  public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) 
  throws MomNodeException, ActionException
  {
    MomNode inputNode = _inputMNS.rgetNode(runtime);
    // The output is created if absent, so it may exist even when no copy follows.
    MomNode outputNode = _outputMNS.rgetOrCreateNode(runtime);
    
    // When the input cannot be resolved, nothing is copied and no error is raised.
    if (inputNode != null  &&  outputNode != null)
    {
    	outputNode.copyCommonComponents(inputNode, false);
    }
  }
  
}
