/*
 * Holds the whole content of one test data file as the root of a region tree, and says how that
 * content is split into test regions and joined back. The static makeAssembler picks an input or
 * output assembler. The input assembler strips comments and a trailing line separator before
 * splitting, and adds the separator back when joining. The output assembler sets aside a "Test
 * Aborted:" message as non-content data. The containsComments and testWasAborted flags are set
 * only while splitting, so their getters call split() before reading them. The charset fallbacks,
 * and the decode and encode calls, which must alternate starting with decode, fix whether the data
 * is held as text or bytes.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.tbeans.testers.CommentRemover;
import com.zenvavio.transformer.tbeans.testers.DataSplitter;
import com.zenvavio.transformer.tbeans.testers.SplitterByBanner;
import com.zenvavio.transformer.tbeans.testers.SplitterBySeparator;
import com.zenvavio.transformer.tbeans.testers.TraceTester;
import com.zenvavio.transformer.util.ByteArrayUtils;
import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * A FileRegion is the root/top region of a tree.
 * 
 */
public class FileRegion extends HierarchicalRegion<TestRegion> {
    private final AssemblerProvider _assemblerProvider;
    private final MomNodeSerializationInstruction _mnSerializationInstruction;
    /**
     * Chooses between the input and output behaviour below: getMomNodeSerializer rejects any-nodes
     * when it is true, and MomNodeRegion uses it to decide whether a blank line follows content.
     */
    private final boolean _isInputFile;
    private boolean _alwaysReplace;
    /**
     * When true, the input assembler keeps the trailing line separator on split and addTrailingEOL
     * does not add one on join, so the file content round-trips unchanged.
     */
    protected final boolean _treatWholeFileAsOneMomNode;
    private final String _rootContainerCharsetName;
    /**
     * Starts false, so decode() must be called before encode(); after that the two calls must
     * alternate or an IllegalStateException is thrown.
     */
    protected boolean _isDecoded;
    /**
     * Written only by the InputAssembler during splitting, from whether comment removal shortened
     * the data.
     */
    private boolean _containsComments = false;
    /**
     * Set only by OutputAssembler when the data begins with ABORTED_STRING; there is no way to
     * reset it.
     */
    private boolean _testWasAborted;

    private static final String ABORTED_STRING = "Test Aborted:";

    public FileRegion(AssemblerProvider assemblerProvider, MomNodeSerializationInstruction mnSerializationInstruction, boolean isInputFile, boolean treatWholeFileAsOneMomNode, String rootContainerCharsetName) {
        super();
        _assemblerProvider = assemblerProvider;
        _mnSerializationInstruction = mnSerializationInstruction;
        _isInputFile = isInputFile;
        _treatWholeFileAsOneMomNode = treatWholeFileAsOneMomNode;
        _rootContainerCharsetName = rootContainerCharsetName;
    }

    public MomNodeSerializationInstruction getMomNodeSerializationInstruction() {
        return _mnSerializationInstruction;
    }

    public AssemblerProvider getAssemblerProvider() {
        return _assemblerProvider;
    }

    public boolean isInputFile() {
        return _isInputFile;
    }

    public boolean treatWholeFileAsOneMomNode() {
        return _treatWholeFileAsOneMomNode;
    }

    public String getRootContainerCharsetName() {
        return _rootContainerCharsetName;
    }

    /**
     * Any-nodes are rejected only for input files; for output files every DadNode is passed on to
     * MomNodeSerializer with this file's serialization instruction.
     */
    public MomNodeSerializer getMomNodeSerializer(DadNode dn) {
        if (DadNodeUtils.isAnyNode(dn) && _isInputFile) {
            throw new ForeseenRuntimeException("anyNode cannot be used in an input file");
        }
        return MomNodeSerializer.getSerializer(dn, _mnSerializationInstruction);
    }

    public void setContainsComments(boolean containsComments) {
        _containsComments = containsComments;
    }

    public boolean getAlwaysReplace() {
        return _alwaysReplace;
    }

    public void setAlwaysReplace(boolean alwaysReplace) {
        _alwaysReplace = alwaysReplace;
    }

    public boolean testWasAborted() {
        // The flag is only set during splitting, so split() runs first to make sure the assembler
        // has looked at the current data.
        split();
        return _testWasAborted;
    }

    @Override
    public FileRegion getFileRegion() {
        return this;
    }

    public boolean containsComments() {
        // Calls split() first because the flag is set by
        // InputAssembler.splitOffHierarchicalContent, not when data is assigned.
        split();
        return _containsComments;
    }

    @Override
    protected TestRegion makeChild() {
        return new TestRegion();
    }

    @Override
    protected Charset workoutCharsetForImpliedEncoding() {
        Charset cs = super.workoutCharsetForImpliedEncoding();
        // When the inherited lookup finds no charset, encoding falls back to the platform default
        // charset.
        return cs == null ? Charset.defaultCharset() : cs;
    }

    @Override
    protected Charset workoutCharsetForImpliedDecoding() {
        Charset cs = super.workoutCharsetForImpliedDecoding();
        // Decoding falls back to UTF-8 rather than the platform default, so the two fallbacks can
        // differ.
        return cs == null ? Charset.forName("UTF-8") : cs;
    }

    /**
     * Encode the character data using the encoding scheme for outgoing test
     * data
     */
    public void encode() throws CharacterCodingException {
        if (!_isDecoded) {
            throw new IllegalStateException("Cannot encode when already encoded");
        }
        Charset cs = workoutCharsetForImpliedEncoding();
        encode(cs);
        // Cleared only after encode(cs) returns, so a CharacterCodingException leaves the region
        // marked as decoded.
        _isDecoded = false;
    }

    /**
     * Decode the byte data using the encoding scheme for incoming test data
     */
    public void decode() throws CharacterCodingException {
        if (_isDecoded) {
            throw new IllegalStateException("Cannot decode when already decoded");
        }
        Charset cs = workoutCharsetForImpliedDecoding();
        decode(cs);
        _isDecoded = true;
    }

    public byte[] encodeFragment(String s) {
        if (s == null) {
            return null;
        }
        // Uses the charset name given at construction, not the charset chosen by
        // workoutCharsetForImpliedEncoding; null input gives null instead of reaching
        // CharsetHelper.
        return CharsetHelper.encode(s, _rootContainerCharsetName, CharsetHelper.TESTDATA_ENCODE_ORDER).getContent();
    }

    public String decodeFragment(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Mirrors encodeFragment with the decode order list, so a fragment encoded here decodes
        // with the same root container charset name.
        return CharsetHelper.decode(bytes, _rootContainerCharsetName, CharsetHelper.TESTDATA_DECODE_ORDER).getContent();
    }

    /**
     * Input files are split on separators and output files on banners, but only for a multiple
     * tester. Otherwise a null splitter is passed, which HierarchicalAssembler replaces with a
     * NoSplitsSplitter.
     */
    public static RegionAssembler<FileRegion> makeAssembler(TraceTester tester, boolean inputFile) {
        if (inputFile) {
            if (tester.isMultipleTester()) {
                return new InputAssembler(new SplitterBySeparator(tester), tester.getCommentString());
            } else {
                return new InputAssembler(null, tester.getCommentString());
            }
        } else {
            if (tester.isMultipleTester()) {
                return new OutputAssembler(new SplitterByBanner(tester));
            } else {
                return new OutputAssembler(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends CompositeRegion> RegionAssembler<T> getAssembler(T region) {
        RegionAssembler<?> assembler;
        if (region instanceof FileRegion) {
            assembler = _assemblerProvider.getAssembler((FileRegion) region);
        } else if (region instanceof TestRegion) {
            assembler = _assemblerProvider.getAssembler((TestRegion) region);
        } else if (region instanceof DadNodeRegion) {
            assembler = _assemblerProvider.getAssembler((DadNodeRegion) region);
        } else if (region instanceof MomNodeRegion) {
            assembler = new MomNodeRegion.Assembler();
        } else {
            throw new IllegalStateException("Unknown CompositeRegion class " + region.getClass().getName());
        }
        // The cast is unchecked but matches, because each branch picks the assembler for the same
        // class it just tested the region against.
        return (RegionAssembler<T>) assembler;
    }

    public static class InputAssembler extends HierarchicalAssembler<FileRegion> {
        private final String _commentDelimiter;

        public InputAssembler(DataSplitter splitter, String commentDelimiter) {
            super(splitter);
            _commentDelimiter = commentDelimiter;
        }

        @Override
        protected Object splitOffHierarchicalContent(FileRegion region) {
            // The byte and String branches do the same work, so data stays in whichever form the
            // region currently holds.
            if (region.getData() instanceof byte[]) {
                byte[] data = (byte[]) region.getData();
                byte[] noComments = CommentRemover.removeComments(data, _commentDelimiter.getBytes());
                // A length change is the only signal used: if removing comments dropped any bytes,
                // the file is recorded as having comments.
                region.setContainsComments(noComments.length != data.length);
                if (region._treatWholeFileAsOneMomNode) {
                    return noComments;
                } else {
                    // splitting, so remove any blank line at end
                    return TraceTester.stripLastLineSeparator(noComments);
                }
            } else {
                String data = (String) region.getData();
                String noComments = CommentRemover.removeComments(data, _commentDelimiter);
                region.setContainsComments(noComments.length() != data.length());
                if (region._treatWholeFileAsOneMomNode) {
                    return noComments;
                } else {
                    // splitting, so remove any blank line at end
                    return TraceTester.stripLastLineSeparator(noComments);
                }
            }
        }

        @Override
        protected Object combineHierarchicalContent(FileRegion region, Object hierarchicalContent) {
            // Non-content data is placed first by the superclass; the line separator is then
            // appended after everything.
            Object data = super.combineHierarchicalContent(region, hierarchicalContent);
            return addTrailingEOL(region, data);
        }

        protected static Object addTrailingEOL(FileRegion region, Object data) {
            String eol = TraceTester.getTestDataLineSeparator();

            // In whole-file mode nothing was stripped on split, so nothing is appended here.
            if (region._treatWholeFileAsOneMomNode) {
                return data;
            }
            // add the trailing EOL back because we removed previously
            if (data == null) {
                // With no children and no non-content data there is nothing to append to, so the
                // bare separator is returned. It is a String if the file is decoded and bytes
                // otherwise.
                return region._isDecoded ? eol : eol.getBytes();
            }
            if (data instanceof byte[]) {
                // The separator's bytes come from String.getBytes() with the platform default
                // charset, not from encodeFragment.
                return ByteArrayUtils.concatenate((byte[]) data, eol.getBytes());
            }
            return data + eol;
        }
    }

    public static class OutputAssembler extends HierarchicalAssembler<FileRegion> {
        public OutputAssembler(DataSplitter splitter) {
            super(splitter);
        }

        @Override
        protected Object splitOffHierarchicalContent(FileRegion region) {
            Object data = region.getData();
            // An aborted run keeps its whole output as non-content data. Returning null makes
            // splitData create no test children, and combineHierarchicalContent later returns that
            // non-content data unchanged.
            if (ByteArrayUtils.startsWithMagicString(data, ABORTED_STRING)) {
                region.addNonContentRegion(data);
                region._testWasAborted = true;
                return null;
            } else {
                return data;
            }
        }
    }
}
