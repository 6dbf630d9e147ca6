package com.zenvavio.transformer.mom;

class MomRoot {
    /**
     * Members are package-private and read directly by nodes in this package.
     */
    MomNodeUpdateService _updateService;
    Object _readOnlyLock;
    ParseContext _parseContext; // may be null
    FormatContext _formatContext;

    /*
     * _structureValidityIsEstablished is initially false because normally the creator of a new MomRoot isn't sure
     * until sometime after they've finished fill their tree that it is valid.
     */
    boolean _structureValidityIsEstablished;
    // if it's true, the mom root won't check child additions for structural validity
    boolean _suppressDynamicStructureValidation;
    IDReconciler _idReconciler = null;


    // when it's "irrevocable", the MoM has to be copied in order to be written to
    static final Object IRREVOCABLE_READ_LOCK = new Object();
    /**
     * Shared by every temporary node, so anything set on it applies to all of them.
     */
    static final MomRoot TEMP_ROOT = new MomRoot(); // root for temporary nodes

    static {
        // Temporary nodes may be built in any order, so child additions are never checked.
        TEMP_ROOT._suppressDynamicStructureValidation = true; // never do any validity checking
    }

}
