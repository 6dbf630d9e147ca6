package com.zenvavio.transformer.mom;

/*>
/
/    Facet used in resolution of a premise to a NodeSet.
/<*/
public interface INodeSetPlaceholder extends IMomPathContextPlaceholder<IChildNodeSet> {}
