/*
 * A validated message holding raw bytes, which getBytes renders as a readable report: the data,
 * the validity flag and, only when invalid, the output error report.
 */
package com.zenvavio.transformer.exposedservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ValidatedBytesMessage extends ValidatedMessage {

  private byte[] data;

  public ValidatedBytesMessage() {
    super();
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getBytes() {

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // For data "AB" and valid true the result is "Message:\nAB\n\nValid: true"; the text parts
      // are encoded with the platform default charset.
      bos.write("Message:\n".getBytes());
      bos.write(data);

      bos.write("\n\nValid: ".getBytes());
      bos.write(Boolean.toString(isValid()).getBytes());

      if (!isValid()) {
        bos.write("\n\nError Report:\n".getBytes());
        if (getOutputErrorReport() != null) {
          bos.write(getOutputErrorReport().getBytes());
        }
      }

      return bos.toByteArray();

    } catch (IOException ignore) {
      return new byte[0];
    }
  }

}
