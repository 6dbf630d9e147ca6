package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.util.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SplitterBySeparator class implements the DataSplitter interface
 * for a trace where multiple test result data-sets are separated by
 * a "separator", which is either a plain string or a line containing the
 * entire separator string.
 */
public class SplitterBySeparator implements DataSplitter {
    /**
     * An enum to specify how the ends of separator lines are handled.
     */
    public enum SeparatorEolStyle {
        /** The separator is followed by a line separator. */
        OUTPUT,
        /** The separator is on its own line, whose line ends are not part of the data. */
        INPUT,
        /** The separator is used as is, without surrounding line ends. */
        INPUT_EOL_SUPPRESSED
    }

    /** The string which ends the test data sets. */
    private String _splittingSeparator;

    /** The string to use to show the separator in output trace. */
    private String _joiningSeparator;

    /**
     * Indicates that the line ends around the separator are dropped from the
     * chunks when splitting.
     */
    private boolean _swallowSeparatorEOLS;

    /**
     * Construct an instance for a given tester instance.
     *
     * The effective separator is obtained and used.
     *
     * @param tester The tester instance to be used.
     */
    public SplitterBySeparator(TraceTester tester) {
        this(tester.getInputDataSeparator(),
                tester.getSuppressSeparatorNewLines() ? SeparatorEolStyle.INPUT_EOL_SUPPRESSED
                        : SeparatorEolStyle.INPUT);
    }

    /**
     * Construct an instance for a given separator string and line end style.
     * If the separator string itself contains newlines, they are used as is.
     *
     * @param separator The string whose occurrence will mark the end of individual
     *             data sets to be processed.
     * @param eolStyle The style of handling the EOL characters on the separator lines.
     */
    public SplitterBySeparator(String separator,
                                SeparatorEolStyle eolStyle) {
        // The three styles differ in what is matched when splitting, what is written when joining,
        // and whether adjacent line ends are trimmed.
        switch (eolStyle) {
            case OUTPUT:
                // In OUTPUT style the line separator is part of the separator itself, so splitting
                // consumes it as well.
                _splittingSeparator = separator + TraceTester.getTestDataLineSeparator();
                _joiningSeparator = _splittingSeparator;
                _swallowSeparatorEOLS = false;
                break;
            case INPUT:
                // A separator that already spans lines is matched literally, as in
                // INPUT_EOL_SUPPRESSED.
                if (separator.indexOf('\n') < 0) {
                    _splittingSeparator = separator;
                    // Joining surrounds the bare separator with line ends so that splitting, which
                    // strips them, gives back the same chunks.
                    _joiningSeparator = TraceTester.getTestDataLineSeparator() + separator +
                            TraceTester.getTestDataLineSeparator();
                    _swallowSeparatorEOLS = true;
                    break;
                } // Fall through to standard case if separator string itself contains EOLs
            case INPUT_EOL_SUPPRESSED:
                _splittingSeparator = separator;
                _joiningSeparator = _splittingSeparator;
                _swallowSeparatorEOLS = false;
                break;
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods implementing computation required by this class:

    /**
     * {@inheritDoc}
     *
     * The separators are <b>not</b> included in the returned arrays of bytes.
     */
    @Override
    public List<byte[]> splitBytes(byte[] data) {
        byte[] separatorBytes = _splittingSeparator.getBytes();
        List<byte[]> splits = new ArrayList<byte[]>();
        int endOfChunk;
        int i = 0;
        int length = data.length;
        // Stops once i reaches the end, so data ending in a separator yields a final empty chunk
        // from the code after the loop.
        while (i < length && (endOfChunk = ByteArrayUtils.nextIdx(data, i, separatorBytes)) > -1) {
            int nextChunkStart = endOfChunk + separatorBytes.length;
            if (_swallowSeparatorEOLS) {
                // At most one CR LF (or lone LF or CR) is removed on each side, and never past the
                // start of the current chunk.
                if (endOfChunk > i && data[endOfChunk-1] == '\n') endOfChunk--;
                if (endOfChunk > i && data[endOfChunk-1] == '\r') endOfChunk--;
                if (nextChunkStart < length && data[nextChunkStart] == '\r') nextChunkStart++;
                if (nextChunkStart < length && data[nextChunkStart] == '\n') nextChunkStart++;
            }
            byte[] chunk = new byte[endOfChunk - i];
            System.arraycopy(data, i, chunk, 0, endOfChunk - i);
            splits.add(chunk);
            i = nextChunkStart;
        }
        // The text after the last separator is always added, so n separators give n + 1 chunks;
        // empty data gives one empty chunk.
        byte[] chunk = new byte[length - i];
        System.arraycopy(data, i, chunk, 0, length - i);
        splits.add(chunk);
        return splits;
    }

    /**
     * {@inheritDoc}
     *
     * The joining separator is placed between consecutive elements of the list.
     */
    @Override
    public byte[] joinBytes(List<byte[]> chunks) {
        byte[] separatorBytes = _joiningSeparator.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean first = true;
        for (byte[] chunk : chunks) {
            try {
                // Separators go only between chunks; a null chunk adds nothing but still counts as
                // a position.
                if (!first) {
                    out.write(separatorBytes);
                }
                if (chunk != null) {
                    out.write(chunk);
                }
                first = false;
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage());
            }
        }
        return out.toByteArray();
    }

    /**
     * {@inheritDoc}
     *
     * The separators are <b>not</b> included in the returned strings.
     */
    @Override
    public List<String> splitString(String data) {
        List<String> splits = new ArrayList<String>();
        int endOfChunk;
        StringRMC rmc = new StringRMC(data);
        char[] separatorChars = _splittingSeparator.toCharArray();
        int i = 0;
        int length = data.length();
        while (i < length && (endOfChunk = rmc.indexOf(separatorChars)) > -1) {
            int nextChunkStart = endOfChunk + separatorChars.length;
            if (_swallowSeparatorEOLS) {
                if (endOfChunk > i && data.charAt(endOfChunk - 1) == '\n') endOfChunk--;
                if (endOfChunk > i && data.charAt(endOfChunk - 1) == '\r') endOfChunk--;
                if (nextChunkStart < length && data.charAt(nextChunkStart) == '\r') nextChunkStart++;
                if (nextChunkStart < length && data.charAt(nextChunkStart) == '\n') nextChunkStart++;
            }
            String chunk = data.substring(i, endOfChunk);
            splits.add(chunk);
            i = nextChunkStart;
            // The search must resume after the swallowed line ends, or the same separator would be
            // found again.
            rmc.setPosition(i);
        }
        String chunk = data.substring(i);
        splits.add(chunk);
        return splits;
    }

    /**
     * {@inheritDoc}
     *
     * The joining separator is placed between consecutive elements of the list.
     */
    @Override
    public String joinString(List<String> chunks) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String chunk : chunks) {
            if (!first) {
                sb.append(_joiningSeparator);
            }
            if (chunk != null) {
                sb.append(chunk);
            }
            first = false;
        }
        return sb.toString();
    }
}
