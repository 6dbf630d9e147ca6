package com.zenvavio.transformer.splitters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each frame is 0x1F, then six ASCII decimal digits N, then N bytes made of a 24-byte signature
 * and then the content. For 100 content bytes, N is "000124" and the frame is 1+6+124 = 131 bytes.
 */
public class SwiftAllianceXml2Splitter
{
    private static final byte HEX_1F = 0x1f;
    private static final int  LENGTH_ENCODING_SIZE = 6;
    private static final int  SIGNATURE_SIZE = 24;
    
    private static final String LENGTH_ENCODING_FORMAT = "%06d";

    public static List<byte[]> split(byte[] input)
    throws BadFormatException
    {
        int offset = 0;
        // Null input is treated as empty when assertions are off.
        int len = input==null ? 0 : input.length;
        List<byte[]> splits = new ArrayList<>();

        assert input!=null;
        while (offset<len)
        {
            if (input[offset]==HEX_1F)
            {
                // ----------------------------
                // We are in theory past the end, MUST be 6 more bytes after HEX 1F
                // ----------------------------
                if (offset+LENGTH_ENCODING_SIZE>=len)
                {
                    throw new BadFormatException("Expected six bytes of length encoding", offset+1);
                }

                // ----------------------------
                // The 6 bytes that follow HEX 1F are interpreted as a decimal number
                // ----------------------------
                String s = new String(input,offset+1,LENGTH_ENCODING_SIZE);
                int messageLen;

                try
                {
                    messageLen = Integer.parseInt(s);
                }
                catch (NumberFormatException e)
                {
                    throw new BadFormatException("Expected 6 bytes of length encoding", offset+1);
                }

                // Checks that the whole frame lies within the input before any copy.
                if (offset+LENGTH_ENCODING_SIZE+messageLen>=len)
                {
                    throw new BadFormatException("Length " + messageLen + " exceeds input size", offset+1);
                }

                // ----------------------------
                // The message body length that follows the length marker is this messageLen less the 24 byte signature
                // ----------------------------
                int messageContentLen = messageLen - 24;

                if (messageContentLen<=0)
                {
                    throw new BadFormatException("Length " + messageLen + " is not long enough for signature plus message", offset+1);
                }

                // Only the content is kept; the 24 signature bytes are skipped.
                byte[] messageContent = new byte[messageContentLen];

                System.arraycopy(input, offset + 1 + LENGTH_ENCODING_SIZE + SIGNATURE_SIZE, messageContent, 0, messageContentLen);

                // ----------------------------
                // Create the message of the corrected messageContentLen and advance the offset by the total size
                // ----------------------------
                offset += 1 + LENGTH_ENCODING_SIZE + messageLen;
                splits.add(messageContent);
            }
            else if (offset==len-1 && input[offset]==0x0a)
            {
                // reached the end, it is OK, just ignore a single byte LF character at the end
                break; 
            }
            else if (offset==len-2 && input[offset]==0x0d && input[offset+1]==0x0a)
            {
                // reached the end, it is OK, just ignore a CR LF character at the end
                break; 
            }
            else
            {
                // Not a trailing line ending and not a HEX 1F -- we are in trouble
                throw new BadFormatException("Expected hex 1F", offset);
            }
        }
        return splits;
    }

    public static byte[] join(List<byte[]> messageContents)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] emptySignature = new byte[SIGNATURE_SIZE];
            for (byte[] messageContent : messageContents)
            {
                stream.write(HEX_1F);
                // The length written counts the signature as well, matching what split subtracts.
                int len = messageContent.length + SIGNATURE_SIZE;
                String s = String.format(LENGTH_ENCODING_FORMAT, len);
                stream.write(s.getBytes());
                stream.write(emptySignature);
                stream.write(messageContent);
            }
            return stream.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        
    }

    /**
     * Being unchecked, it can escape split without a throws clause. The message includes the byte
     * offset of the fault.
     */
    public static class BadFormatException extends IllegalArgumentException
    {
        BadFormatException(String message, int offset) 
        {
            super(message + " (at offset " + offset + ")");
        }
    }


}
