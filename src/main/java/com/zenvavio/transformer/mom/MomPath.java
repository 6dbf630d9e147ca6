/*
 * A path evaluator bound to one context node, built from a parsed Path or a string. Each
 * constructor wraps the path in a factory from MomPathFactory and passes the optional runtime
 * variable resolver, which is null when omitted.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mompath.WithSingleNodeContext;

public class MomPath extends WithSingleNodeContext {

    public MomPath(final MomNode contextNode, final Path p) {
        this(contextNode, p, null);
    }

    public MomPath(final MomNode contextNode, final Path p, final RuntimeVariableResolver rvr) {
        super(MomPathFactory.makeFactory(p), contextNode, rvr);
    }

    public MomPath(final MomNode contextNode, final String s) {
        // the Path needs the context node, so the factory is set after super()
        super(null, contextNode, null);
        final Path p = new Path(s);
        p.setContextNode(contextNode._dadNode);
        setFactory(MomPathFactory.makeFactory(p));
    }
}
