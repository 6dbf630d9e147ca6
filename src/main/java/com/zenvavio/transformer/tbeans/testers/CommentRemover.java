/*
 * Strips comment lines, meaning lines that start with a delimiter, from data and joins the
 * remaining lines back together. The String overload round-trips through UTF-8 into the byte
 * version. The byte version scans line starts, copies the kept stretches between comments into a
 * list and concatenates them at the end.
 */
package com.zenvavio.transformer.tbeans.testers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CommentRemover {
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  public static String removeComments(String inputData, String commentDelimiter) {
    return new String(CommentRemover.removeComments(
            inputData.getBytes(UTF_8),
            commentDelimiter.getBytes(UTF_8)), UTF_8);
  }


  /**
   * A null or empty delimiter returns the input as is, and null input gives an empty array.
   * Example: input A\n#c\nB with delimiter # keeps A\n, drops #c\n including its newline, then
   * keeps B, giving A\nB.
   */
  public static byte[] removeComments(final byte[] inputData,
                                      final byte[] commentDelimiter) {
    if (null == commentDelimiter || commentDelimiter.length <= 0) {
      return inputData;
    }
    if (null == inputData) {
      return new byte[0];
    }
    int inputDataLength = inputData.length;
    int delimiterLength = commentDelimiter.length;

    int startOfMsg = 0;
    boolean expectingComment = true;
    boolean msgInBuffer = false;
    List<byte[]> msgs = new ArrayList<>();

    for (int i = 0; i < inputDataLength; i++) {
      final byte c = inputData[i];
      if (!expectingComment) {
        msgInBuffer = true;
        if (c == '\n') {
          expectingComment = true;
        }
      }
      else {
        boolean foundComment = true;
        int endOfCommentDelimiter = i + delimiterLength - 1;
        // Too few bytes remain to hold the delimiter, so the rest is treated as plain data.
        if (endOfCommentDelimiter >= inputDataLength) {
          expectingComment = false;
          msgInBuffer = true;
          continue;
        }
        else {
          for (int j = 0; j < delimiterLength; j++) {
            int offset = i + j;
            if (inputData[offset] != commentDelimiter[j]) {
              // A newline here means the next byte starts a line, so a blank line keeps the
              // comment check active.
              expectingComment = c == '\n';
              foundComment = false;
              msgInBuffer = true;
              break;
            }
          }
        }
        if (foundComment) {
          int msgLength = i - startOfMsg;
          if (msgLength > 0) {
            byte[] msg = new byte[msgLength];
            System.arraycopy(inputData, startOfMsg, msg, 0, msgLength);
            msgs.add(msg);
          }
          boolean foundEndOfComment = false;

          while (!foundEndOfComment && endOfCommentDelimiter < inputDataLength) {
            if (inputData[endOfCommentDelimiter] == '\n') {
              expectingComment = true;
              // i lands on the comment's newline so that the loop's increment moves past it, and
              // the next kept stretch starts after that newline.
              i = endOfCommentDelimiter++;
              startOfMsg = endOfCommentDelimiter;
              foundEndOfComment = true;
            }
            else {
              endOfCommentDelimiter++;
            }
          }
          // When no newline closes the comment, the last kept chunk loses its final line
          // separator, so the output does not end with a separator that led into the dropped
          // comment. If nothing was kept, an empty chunk is added.
          if (!foundEndOfComment) {
            // Still inside a comment at the end of the data, so stop scanning
            i = inputDataLength;
            int numSplitMsgs = msgs.size();
            if (--numSplitMsgs >= 0) {
              byte[] msg = msgs.get(numSplitMsgs);
              if (msg != null) {
                msg = TraceTester.stripLastLineSeparator(msg);
              }
              msgs.remove(numSplitMsgs);
              msgs.add(msg);
            }
            else {
              // the input is a comment
              msgs.add(new byte[0]);
            }
          }
          msgInBuffer = false;
        }
      }
    }

    if(msgInBuffer && startOfMsg >= 0) {
      int msgLength = inputDataLength - startOfMsg;
      if (msgLength > 0) {
        byte[] msg = new byte[msgLength];
        System.arraycopy(inputData, startOfMsg, msg, 0, msgLength);
        msgs.add(msg);
      }
    }
    if(!msgs.isEmpty()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      for (byte[] bytes : msgs) {
        try {
          output.write(bytes);
        } catch (IOException e) {
          // The checked IOException declared by OutputStream.write is rethrown unchecked, carrying
          // only its message.
          throw new RuntimeException(e.getMessage());
        }
      }
      return output.toByteArray();
    }
    // Reached only when nothing was kept, e.g. empty input or only comment lines.
    return new byte[0];
  }
}
