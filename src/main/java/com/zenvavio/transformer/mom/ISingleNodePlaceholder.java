package com.zenvavio.transformer.mom;

/*>
/
/    Facet used in resolution of a premise to a single node.
/<*/
public interface ISingleNodePlaceholder extends IMomPathContextPlaceholder<MomNode> {}
