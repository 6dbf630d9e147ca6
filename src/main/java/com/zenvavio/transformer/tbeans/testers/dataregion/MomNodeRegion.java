/*
 * Splits one MomNode's text or bytes into a content region and an optional error report region,
 * and joins them back. In between it maps "~EMPTY" and "~NULL" markers to real empty and null
 * content. The error report is recognised only where "Error Report:" directly follows a CR LF. On
 * output files that are not whole-file, a trailing line separator is stripped on split and added
 * back on join. Content is turned into a MomNode, or set from one, through the serializer of the
 * enclosing DadNode region.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.testers.TraceTester;
import com.zenvavio.transformer.util.ByteArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class MomNodeRegion extends CompositeRegion {

    public static final String ERROR_REPORT = "Error Report:";
    public static final byte[] ERROR_REPORT_BYTES = ERROR_REPORT.getBytes();
    /**
     * Optional: present only when an error report was found in the data or set explicitly.
     */
    private NonContentRegion _errorRegion;
    private ContentRegion _contentRegion;

    public void setContentRegion(ContentRegion contentRegion) {
        // Runs the split first, so a pending split cannot later overwrite the region set here.
        split();

        if (_contentRegion != null) {
            _contentRegion.removedFromParent();
        }
        _contentRegion = contentRegion;
        if (_contentRegion != null) {
            _contentRegion.attachedToParent(this);
        }
        makeDataStale();
    }

    public void setContent(Object content) {
        if (content != null) {
            // setContentRegion attaches the new region before its data is set; null content
            // removes the region instead of holding null data.
            setContentRegion(new ContentRegion());
            _contentRegion.setData(content);
        } else {
            setContentRegion(null);
        }
    }

    public ContentRegion getContentRegion() {
        split();

        return _contentRegion;
    }

    public Object getContent() {
        ContentRegion contentRegion = getContentRegion();
        return contentRegion == null ? null : contentRegion.getData();
    }

    public void setErrorRegion(NonContentRegion errorRegion) {
        split();

        if (_errorRegion != null) {
            _errorRegion.removedFromParent();
        }
        _errorRegion = errorRegion;
        if (_errorRegion != null) {
            _errorRegion.attachedToParent(this);
        }
        makeDataStale();
    }

    public void setErrorReport(Object errorReport) {
        if (errorReport != null) {
            setErrorRegion(new NonContentRegion());
            // End of lines are normalised before storing, so the report is kept with whatever line
            // endings normalizeEndOfLines produces.
            _errorRegion.setData(SerializationUtils.normalizeEndOfLines(errorReport));
        } else {
            setErrorRegion(null);
        }
    }

    public NonContentRegion getErrorRegion() {
        split();

        return _errorRegion;
    }

    public boolean hasErrorReport() {
        return getErrorRegion() != null;
    }

    public Object getErrorReport() {
        NonContentRegion errorRegion = getErrorRegion();
        return errorRegion == null ? null : errorRegion.getData();
    }

    public MomNodeSerializer getMomNodeSerializer() {
        DadNodeRegion dnr = getDadNodeRegion();
        return dnr == null ? null : dnr.getMomNodeSerializer();
    }

    @Override
    public List<DataRegion> getSubRegions() {
        split();

        // assemble the content
        List<DataRegion> dataRegions = new ArrayList<DataRegion>();
        // Content comes before the error report, the same order joinData writes them in.
        if (_contentRegion != null) {
            dataRegions.add(_contentRegion);
        }
        if (_errorRegion != null) {
            dataRegions.add(_errorRegion);
        }
        return dataRegions;
    }

    @Override
    protected void doClearSubRegions() {
        if (_errorRegion != null) {
            _errorRegion.removedFromParent();
            _errorRegion = null;
        }
        if (_contentRegion != null) {
            _contentRegion.removedFromParent();
            _contentRegion = null;
        }
    }

    public MomNode createMomNode(boolean useDefaults) throws ParseException {
        MomNodeSerializer mns = getMomNodeSerializer();
        // Parses whatever getContent() returns, which is null when the content was "~NULL" or no
        // content region exists.
        return mns.parseData(getContent(), useDefaults, 0);
    }

    public void setFromMomNode(MomNode mn) throws WriteMessageContentException {
        MomNodeSerializer mns = getMomNodeSerializer();
        setContent(mns.serializeAdjusted(mn));
    }

    /**
     * Only output files that are split into separate nodes carry a blank line after each node's
     * content.
     */
    private boolean blankLineShouldFollowContent() {
        FileRegion fr = getFileRegion();
        return !fr.isInputFile() && !fr.treatWholeFileAsOneMomNode();
    }

    public static class Assembler implements RegionAssembler<MomNodeRegion> {

        @Override
        public void splitData(MomNodeRegion region) {
            Object o = region.getData();
            if (o != null) {
                if (o instanceof String) {
                    String data = (String) o;
                    char[] errorReportChars = ERROR_REPORT.toCharArray();
                    StringRMC rmc = new StringRMC(data);
                    // Finds the first occurrence of the marker; later occurrences stay inside the
                    // error report.
                    int errorReportIndex = rmc.indexOf(errorReportChars);
                    // There might not be an error report; if line before the
                    // error report isnt blank, dont process it
                    String contentData;
                    // For "abc\r\nError Report:\r\nbad", the index is 5 and the characters at 4
                    // and 3 are LF and CR. The content is then data[0..3) = "abc", the next LF
                    // after index 5 is at 19, and the report is "bad". An index of 0 or 1, or a
                    // marker not preceded by CR LF, leaves all of the data as content.
                    if (errorReportIndex > 1 && data.charAt(errorReportIndex - 1) == '\n' && data.charAt(errorReportIndex - 2) == '\r') {
                        int realDataLength = errorReportIndex - 2;
                        contentData = data.substring(0, realDataLength);
                        // need to go just after the next line feed
                        errorReportIndex = data.indexOf('\n', errorReportIndex);
                        String errorReport = data.substring(errorReportIndex + 1);
                        region.setErrorReport(errorReport);
                    } else {
                        contentData = data;
                    }
                    // splitting, so remove any blank line at end
                    if (region.blankLineShouldFollowContent()) {
                        // Runs after the error report is cut off, so it strips the separator at
                        // the end of the content, not one at the end of the report.
                        contentData = TraceTester.stripLastLineSeparator(contentData);
                    }
                    // Check for ~NULL and ~EMPTY
                    region.setContent(replaceMagicWithRealEmptyAndNull(contentData));
                } else {
                    byte[] data = (byte[]) o;
                    // Same rule as the String branch, but it searches from offset 0 for the marker
                    // bytes taken from the platform default charset.
                    int errorReportIndex = ByteArrayUtils.nextIdx(data, 0, ERROR_REPORT_BYTES);
                    // There might not be an error report; if line before the
                    // error report isnt blank, dont process it
                    byte[] contentData;
                    if (errorReportIndex > 1 && data[errorReportIndex - 1] == '\n' && data[errorReportIndex - 2] == '\r') {
                        int realDataLength = errorReportIndex - 2;
                        contentData = new byte[realDataLength];
                        System.arraycopy(data, 0, contentData, 0, realDataLength);
                        // need to go just after the next line feed
                        errorReportIndex = ByteArrayUtils.nextLineStartIdx(data, errorReportIndex) + 1;
                        // cut errorReport off and put it in errorReport
                        int reportLength = data.length - errorReportIndex;
                        byte[] errorReport = new byte[reportLength];
                        System.arraycopy(data, errorReportIndex, errorReport, 0, reportLength);
                        region.setErrorReport(errorReport);
                    } else {
                        contentData = data;
                    }
                    // splitting, so remove any blank line at end
                    if (region.blankLineShouldFollowContent()) {
                        contentData = TraceTester.stripLastLineSeparator(contentData);
                    }
                    // Check for ~NULL and ~EMPTY
                    region.setContent(replaceMagicWithRealEmptyAndNull(contentData));
                }
            }
        }

        @Override
        public void joinData(MomNodeRegion region) {
            // Read before content so both reflect the same split state; the content is already
            // mapped back to a "~NULL" or "~EMPTY" marker.
            Object errorReport = region.getErrorReport();
            Object content = replaceRealEmptyAndNullWithMagic(region);
            String eol = TraceTester.getTestDataLineSeparator();

            // A String result means the region is held as text; null content becomes "~NULL" here
            // only when decoded and not binary, so this choice also follows the encoding state.
            if (content instanceof String) {
                StringBuilder sb = new StringBuilder();
                sb.append(content);
                if (region.blankLineShouldFollowContent()) {
                    sb.append(eol);
                }
                // Blank line before Error Report
                if (errorReport != null) {
                    // One separator ends the content line, then the marker line and the report
                    // follow; splitData relies on the CR LF right before the marker to find it
                    // again.
                    sb.append(eol).append(ERROR_REPORT).append(eol).append(errorReport);
                }
                region._data = sb.toString();
            } else {
                byte[] b = (byte[]) content;

                // add back the originally removed trailing eol
                if (region.blankLineShouldFollowContent()) {
                    b = ByteArrayUtils.concatenate(b, eol.getBytes());
                }

                if (errorReport != null) {
                    // A String report is encoded with the file region's charset name; a report
                    // already in bytes is used as is.
                    byte[] errorReportBytes = errorReport instanceof byte[] ? (byte[]) errorReport : region.getFileRegion().encodeFragment((String) errorReport);
                    b = ByteArrayUtils.concatenate(b, eol.getBytes(), ERROR_REPORT_BYTES, eol.getBytes(), errorReportBytes);
                }
                region._data = b;
            }
        }

        private static String replaceMagicWithRealEmptyAndNull(String content) {
            // The match is on a case-insensitive prefix, so "~empty" or "~EMPTYxyz" also become
            // the empty String; "~EMPTY" is tested before "~NULL".
            if (beginsWithIgnoreCase(content, "~EMPTY")) {
                // EMPTY magic string = empty String
                return "";
            } else if (beginsWithIgnoreCase(content, "~NULL")) {
                // NULL magic string = null String
                return null;
            } else {
                return content;
            }
        }

        private static byte[] replaceMagicWithRealEmptyAndNull(byte[] content) {
            if (beginsWithIgnoreCase(content, "~EMPTY")) {
                // EMPTY magic string = empty byte[]
                return new byte[0];
            } else if (beginsWithIgnoreCase(content, "~NULL")) {
                // NULL magic string = null byte[]
                return null;
            } else {
                return content;
            }
        }

        private static Object replaceRealEmptyAndNullWithMagic(MomNodeRegion region) {
            Object content = region.getContent();
            if (content == null) {
                // The marker's form follows the region's state: text when decoded and not binary,
                // bytes otherwise, so that joinData takes the matching branch.
                return (region.isDecoded() && region.getEncodingBasis() != RegionEncodingBasis.BINARY) ? "~NULL" : "~NULL".getBytes();
            } else {
                if (content instanceof byte[]) {
                    return ((byte[]) content).length == 0 ? "~EMPTY".getBytes() : content;
                } else {
                    return "".equals(content) ? "~EMPTY" : content;
                }
            }
        }

        private static boolean beginsWithIgnoreCase(String data, String what) {
            return data != null && data.length() >= what.length() && data.substring(0, what.length()).equalsIgnoreCase(what);
        }

        private static boolean beginsWithIgnoreCase(byte[] content, String magicString) {
            if (content != null && content.length >= magicString.length()) {
                // Builds a String from the first bytes with the platform default charset before
                // the case-insensitive comparison.
                String s = new String(content, 0, magicString.length());
                return s.equalsIgnoreCase(magicString);
            }
            return false;
        }
    }
}
