package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.RuntimeContext;

/**
 * Provides all of the getters and setters for a SATSource, other than start().
 * Every new SATSource should probably extend this class.
 */
public abstract class FundamentalSATSource implements SATSource {
    private SATFlavor[] _supportedFlavors;
    private SATOperator _client;
    private SATExceptionHandler _operationExHandler;
    private SATExceptionHandler _resultExHandler;
    private RuntimeContext _runtimeContext;

    /**
     * Create a FundamentalSATSource with the given list of
     * supported flavors.
     * @param supportedFlavors array of SATFlavors to be supported by this
     *        SATSource.
     */
    FundamentalSATSource(SATFlavor[] supportedFlavors) {
        _supportedFlavors = supportedFlavors;
    }

    /**
     * @see SATOperator#getSupportedFlavors()
     */
    @Override
    public final SATFlavor[] getSupportedFlavors() {
        return _supportedFlavors;
    }

    /** @see SATSource#setClient(SATOperator) */
    @Override
    public final void setClient(SATOperator satOperator) throws IllegalArgumentException {
        // A client is accepted only if it shares at least one flavor with this source; a null
        // client throws NullPointerException.
        if (flavorCompatible(satOperator.getSupportedFlavors())) {
            _client = satOperator;
        } else {
            throw new IllegalArgumentException("Client does not support the same flavors as the source");
        }
    }

    /** @see SATSource#getClient() */
    @Override
    public final SATOperator getClient() {
        return _client;
    }

    /** @see SATSource#setOperationExceptionHandler(SATExceptionHandler) */
    @Override
    public final void setOperationExceptionHandler(SATExceptionHandler satExHandler) {
        _operationExHandler = satExHandler;
    }

    /** @see SATSource#getOperationExceptionHandler() */
    @Override
    public final SATExceptionHandler getOperationExceptionHandler() {
        return _operationExHandler;
    }

    /** @see SATSource#setResultExceptionHandler(SATExceptionHandler) */
    @Override
    public final void setResultExceptionHandler(SATExceptionHandler satExHandler) {
        _resultExHandler = satExHandler;
    }

    /** @see SATSource#getResultExceptionHandler() */
    @Override
    public final SATExceptionHandler getResultExceptionHandler() {
        return _resultExHandler;
    }

    /** @see SATSource#setRuntimeContext(RuntimeContext) */
    @Override
    public final void setRuntimeContext(RuntimeContext context) {
        _runtimeContext = context;
    }

    /** @see SATSource#getRuntimeContext() */
    @Override
    public final RuntimeContext getRuntimeContext() {
        return _runtimeContext;
    }

    /**
     * Sub classes will override this to check setup is as they require
     * @throws SATException if validation fails
     */
    protected void validateSetup() throws SATException {
        // This base check must be called by subclass overrides through super so that flavors and
        // client are still verified.
        if (_supportedFlavors == null) {
            throw new SATSourceException("No Supported Flavours");
        }
        if (_client == null) {
            throw new SATSourceException("No SATClient Specified.");
        }
    }

    /**
     * Check if the requested flavors are compatible with the flavors supported.
     * If any of the requested flavors are found then the operation is allowed.
     * @param opFlavours Requested flavors.
     * @return True if operation allowed.
     */
    private boolean flavorCompatible(SATFlavor[] opFlavours) {
        // A null on either side counts as incompatible, so setClient throws.
        if (_supportedFlavors != null && opFlavours != null) {

            for (SATFlavor supportedFlavor : _supportedFlavors) {
                for (SATFlavor operationFlvor : opFlavours) {
                    // Same flavor in both
                    if (supportedFlavor == operationFlvor) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
