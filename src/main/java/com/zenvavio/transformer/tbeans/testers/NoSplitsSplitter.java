package com.zenvavio.transformer.tbeans.testers;

import java.util.Collections;
import java.util.List;

/**
 * The NoSplitsSplitter class implements the DataSplitter interface
 * for a trace that has only one data-set.
 */
public class NoSplitsSplitter implements DataSplitter {
    /** An explanation of why this splitter is being used. */
    private String _explanation;

    /**
     * Construct an instance.
     *
     * @param explanation An explanation of why this splitter will be used, to
     *                    be reported if an attempt is made to join several results.
     */
    public NoSplitsSplitter(String explanation) {
        _explanation = explanation;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods implementing computation required by this class:

    /**
     * {@inheritDoc}
     * In the case of this splitter, this method never "splits" - the entire
     * byte array is returned as the single split.
     */
    @Override
    public List<byte[]> splitBytes(byte[] data) {
        // The list is immutable and always has exactly one element, even for empty or null data;
        // callers must not add to it.
        return Collections.singletonList(data);
    }

    /**
     * {@inheritDoc}
     * In the case of this splitter, this method supports joining either
     * no byte arrays, giving null, or one byte array only, in which case the
     * result is that byte array.
     */
    @Override
    public byte[] joinBytes(List<byte[]> chunks) {
        // An empty list joins to null rather than an empty array, so callers must allow for a null
        // result.
        switch (chunks.size()) {
            case 0:
                return null;
            case 1:
                return chunks.get(0);
            default:
                // More than one chunk cannot be merged here, so the explanation given at
                // construction is reported instead.
                throw new CannotJoinException(_explanation);
        }
    }

    /**
     * {@inheritDoc}
     * In the case of this splitter, this method never "splits" - the entire
     * string is returned as the single split.
     */
    @Override
    public List<String> splitString(String data) {
        return Collections.singletonList(data);
    }

    /**
     * {@inheritDoc}
     * In the case of this splitter, this method only supports joining a single
     * string, which is then returned unchanged.
     */
    @Override
    public String joinString(List<String> chunks) {
        // Unlike joinBytes, an empty list is rejected here as well as a list of two or more
        // strings.
        if (chunks.size() != 1) {
            throw new CannotJoinException(_explanation);
        }
        return chunks.get(0);
    }
}
