/*
 * Copies every leaf value of the input node into the output node at the same relative path,
 * creating output nodes as needed. doFunction resolves the input, gets or creates the output, and
 * walks the input tree with a MomRecursion whose leaf callback does the copying. Errors for one
 * leaf are swallowed, so the remaining leaves are still copied.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPath;
import com.zenvavio.transformer.mom.MomRecursion;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class CopyAllByName extends ActionFunction {
  private NodeSpec _output;
  private NodeSpec _input;

  private static final String OUTPUT = "Output";
  private static final String INPUT = "Input";

  public CopyAllByName() {
  }

  /**
   * Reads the Output and Input node specifications from the configuration.
   */
  @Override
  public void setProperties(ConfigObject owner, Map properties,
                            TBeanConfiguration configuration) {
    // Both specs are read from the configuration rather than from the properties map, and
    // doFunction depends on them being set.
    _output = (NodeSpec) configuration.getPropertyValue(OUTPUT);
    _input = (NodeSpec) configuration.getPropertyValue(INPUT);
  }

  /**
   * Copies every leaf value of the input into the output node at the same
   * relative path.
   */
  @Override
  public void doFunction(FunctionCall owner, Map properties,
                         ActionRuntime runtime) throws ActionException,
      SkipAction, MomNodeException {

    MomNode in = _input.rgetNode(runtime);
    MomNode out = _output.rgetOrCreateNode(runtime);
    // A new recursion object is created for each call, holding the destination for the whole walk.
    CopyRecursion rec = new CopyRecursion(out);
    rec.recurse(in);
  }

  private class CopyRecursion extends MomRecursion {
    MomNode _destination;

    CopyRecursion(MomNode destination) {
      _destination = destination;
    }

    @Override
    public void leafCallback(ComplexNode origin, SimpleNode leaf) {
      String pathString = leaf.getPathString();
      // Drops the first path segment, so "Order/Line/Qty" becomes "Line/Qty"; a path without "/"
      // is kept whole because indexOf gives -1 and the substring then starts at 0.
      pathString = pathString.substring(pathString.indexOf("/") + 1);
      // construct a Path Handle based on the leaf Extended BOT
      try {
        MomPath mp = new MomPath(_destination, pathString);
        MomNode newNode = mp.getOrCreateAddressee(ExceptionMask.MaskEverything);

        // Addressees that are not simple nodes are left untouched.
        if ( (newNode instanceof SimpleNode)) {
          SimpleNode sn = (SimpleNode) newNode;
          sn.setObjectValue(leaf.getObjectValue());
        }
      }
      catch (Exception e) {
        //do nothing, don't worry about errors
      }
    }
  }

}
