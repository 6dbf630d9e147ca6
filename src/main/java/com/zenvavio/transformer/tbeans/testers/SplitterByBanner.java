package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.util.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SplitterByBanner class implements the DataSplitter interface
 * for a trace where multiple test result data-sets are each introduced by
 * a message label placed between two lines starting with a given "banner"
 * string.
 */
public class SplitterByBanner implements DataSplitter {
    /** The string which starts the multiple test data sets. */
    private final String _banner;

    /** The string which starts the message label describing each test. */
    private final String _title;

    /**
     * Inhibit the inclusion of the message labels when joining bytes.
     */
    private boolean _inhibitMessageLabel = false;

    /**
     * Construct an instance for a given tester instance.
     *
     * The effective message label is obtained and used.
     *
     * @param tester The tester instance to be used.
     */
    public SplitterByBanner(TraceTester tester) {
        // The banner is a fixed run of carets; the same string must be used when the data is
        // written and when it is split.
        this("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^",
                tester.getOutputSplitLabel());
        // Only this constructor reads the inhibit flag; the two-argument constructor always writes
        // labels.
        _inhibitMessageLabel = tester.inhibitMessageLabels();
    }

    /**
     * Construct an instance for a given banner.
     *
     * @param banner The string which starts the multiple test data sets.
     * @param title  The string which starts the message label describing each test.
     */
    public SplitterByBanner(String banner, String title) {
        _banner = banner;
        _title = title;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods implementing computation required by this class:

    /**
     * {@inheritDoc}
     *
     * The data array provided as input must start with a banner;
     * the banner lines are not included in the returned arrays of bytes.
     */
    @Override
    public List<byte[]> splitBytes(byte[] data) {
        // getBytes uses the platform default charset, so data must be encoded the same way for the
        // banner to match.
        return split(data, _banner.getBytes());
    }

    /**
     * {@inheritDoc}
     *
     * Unless message labels are inhibited, a conventional message label will
     * be prepended before the data of each element of the list.
     */
    @Override
    public byte[] joinBytes(List<byte[]> chunks) {
        byte[] titleBytes = _title.getBytes();
        byte[] bannerBytes = _banner.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each label line ends with the tester's line separator; split expects CR LF before a
        // banner, so another separator would stop later banners being found.
        byte[] testDataLineSeparator = TraceTester.getTestDataLineSeparator().getBytes();
        int index = 1;
        for (byte[] chunk : chunks) {
            try {
                if (!_inhibitMessageLabel) {
                    out.write(bannerBytes);
                    out.write(testDataLineSeparator);
                    out.write(titleBytes);
                    // Labels are numbered from 1 in list order, e.g. the third chunk gets the
                    // title followed by "3".
                    out.write(("" + (index++)).getBytes());
                    out.write(testDataLineSeparator);
                    out.write(bannerBytes);
                    out.write(testDataLineSeparator);
                }
                // A null chunk still gets its label, so the chunk count survives a round trip
                // through split.
                if (chunk != null) {
                    out.write(chunk);
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage());
            }
        }
        return out.toByteArray();
    }

    /**
     * Return a list of chunks of data, split by a given banner, each of which
     * begins a chunk.
     * The three label lines (banner, title, banner) of each chunk are skipped.
     *
     * @param data The given data.
     * @param banner The given banner.
     * @return The list of chunks of data, without their label lines.
     */
    public static List<byte[]> split(byte[] data, byte[] banner) {
        List<byte[]> splits = new ArrayList<byte[]>();
        int length = data.length;
        int chunkStart = nextIdxOfBanner(data, 0, banner);
        // Data that does not open with a banner at offset 0 is rejected, so no leading text is
        // ever lost silently.
        if (chunkStart != 0) {
            throw new CannotSplitException("The data does not start with a multiple test banner");
        }
        // Skips the banner, title and closing banner lines; the result is the offset of the third
        // newline, hence the increment below.
        chunkStart = ByteArrayUtils.nextLineStartIdx(data, 0, 3);
        while (true) {
            // A label with nothing after it still yields a chunk, an empty one, so the chunk count
            // matches the label count.
            if (chunkStart < 0 || chunkStart >= length) {
                // Nothing follows the last label
                splits.add(new byte[0]);
                return splits;
            }
            chunkStart++; // To avoid the newline char at the start of the chunk
            int nextBanner = nextIdxOfBanner(data, chunkStart, banner);
            // A banner at offset 0 or 1 cannot follow a CR LF after chunkStart, so this only
            // catches -1, meaning no further banner.
            if (nextBanner <= 1) break;
            // The chunk keeps the CR LF that precedes the next banner.
            byte[] chunk = new byte[nextBanner - chunkStart];
            System.arraycopy(data, chunkStart, chunk, 0, nextBanner - chunkStart);
            splits.add(chunk);
            chunkStart = ByteArrayUtils.nextLineStartIdx(data, nextBanner, 3);
        }
        byte[] chunk = new byte[length - chunkStart];
        System.arraycopy(data, chunkStart, chunk, 0, length - chunkStart);
        splits.add(chunk);
        return splits;
    }

    /**
     * Find and return the offset of the next banner in a given array of bytes
     * starting from a given position. The banner must be at the start of the
     * data or follow a CR LF, and must be repeated two lines down.
     *
     * @param data The given array of bytes.
     * @param pos  The starting position.
     * @param banner The banner string as an array of bytes.
     * @return The offset of the next instance of the banner, or -1.
     */
    public static int nextIdxOfBanner(
            byte[] data, int pos, byte[] banner) {
        int nextBanner = ByteArrayUtils.nextIdx(data, pos, banner);
        // A match counts only at the start of the data or right after CR LF; a bare LF before it
        // is rejected.
        if (nextBanner == 0 || (nextBanner > 1 && data[nextBanner - 1] == '\n' && data[nextBanner - 2] == '\r')) {
            int twoLinesDown = ByteArrayUtils.nextLineStartIdx(data, nextBanner, 2);
            // The closing banner must begin just after the second newline, which tells a real
            // label apart from a lone line of carets.
            if (twoLinesDown > -1 && ByteArrayUtils.contains(data, twoLinesDown + 1, banner)) {
                return nextBanner;
            }
        }
        return -1;
    }

    /**
     * Find and return the offset of the next banner in a given string
     * starting from a given position. The banner must be at the start of the
     * data or follow a CR LF, and must be repeated two lines down.
     *
     * @param data The given string.
     * @param pos  The starting position.
     * @param banner The banner string.
     * @return The offset of the next instance of the banner, or -1.
     */
    public static int nextIdxOfBanner(String data, int pos,
                                      String banner) {
        StringRMC rmc = new StringRMC(data);
        rmc.setPosition(pos);
        char[] bannerChars = banner.toCharArray();
        int nextBannerIdx = rmc.indexOf(bannerChars);
        // Same rule as the byte version: start of data, or preceded by CR LF.
        if (nextBannerIdx == 0 || (nextBannerIdx > 1 && data.charAt(nextBannerIdx - 1) == '\n' && data.charAt(nextBannerIdx - 2) == '\r')) {
            int twoLinesDown = nextLineStartIdxInString(data, nextBannerIdx, 2);
            rmc.setPosition(twoLinesDown);
            // The match two lines down must be at exactly that offset, not anywhere later.
            if (twoLinesDown > -1 && rmc.indexOf(bannerChars) == twoLinesDown + 1) {
                return nextBannerIdx;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     *
     * The data string provided as input must start with a banner;
     * the banner lines are not included in the returned strings.
     */
    @Override
    public List<String> splitString(String data) {
        return split(data, _banner);
    }

    /**
     * {@inheritDoc}
     *
     * At each element of the list a conventional message label will be prepended
     * before the data.
     */
    @Override
    public String joinString(List<String> chunks) {
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (String chunk : chunks) {
            sb.append(_banner);
            sb.append(TraceTester.getTestDataLineSeparator());
            sb.append(_title);
            sb.append(index++);
            sb.append(TraceTester.getTestDataLineSeparator());
            sb.append(_banner);
            sb.append(TraceTester.getTestDataLineSeparator());
            sb.append(chunk);
        }
        return sb.toString();
    }

    /**
     * Return a list of chunks of data, split by a given banner, each of which
     * begins a chunk.
     * The three label lines (banner, title, banner) of each chunk are skipped.
     *
     * @param data     The given data.
     * @param banner The given banner string.
     * @return The list of chunks of data, without their label lines.
     */
    public static List<String> split(String data, String banner) {
        List<String> splits = new ArrayList<String>();
        int length = data.length();
        int chunkStart = nextIdxOfBanner(data, 0, banner);
        if (chunkStart != 0) {
            throw new CannotSplitException("The data does not start with a multiple test banner");
        }
        chunkStart = nextLineStartIdxInString(data, 0, 3);
        while (true) {
            if (chunkStart < 0 || chunkStart >= length) {
                // Nothing follows the last label
                splits.add("");
                return splits;
            }
            chunkStart++; // To avoid the newline char at the start of the chunk
            int nextBanner = nextIdxOfBanner(data, chunkStart, banner);
            // An index of 0 or 1 cannot occur after chunkStart, so this ends the loop when no
            // banner follows.
            if (nextBanner <= 1) break;
            splits.add(data.substring(chunkStart, nextBanner));
            chunkStart = nextLineStartIdxInString(data, nextBanner, 3);
        }
        splits.add(data.substring(chunkStart));
        return splits;
    }

    /**
     * Find and return the index of the newline which ends the given count of
     * lines, counted from a given position in a String.
     *
     * @param data The given data String.
     * @param from The position in the given String from where to start the search
     * @param lineCount The given count of lines.
     * @return The index of that newline, or -1.
     */
    private static int nextLineStartIdxInString(String data, int from,
                                                int lineCount) {
        int pos = from;
        int idx;
        int count = 0;
        // Only LF counts as a line end; a CR before it stays in the preceding line.
        while ((idx = data.indexOf('\n', pos)) >= 0) {
            if (++count == lineCount) return idx;
            pos = idx + 1;
        }
        return -1;
    }

}
