/*
 * Joins byte or string chunks by plain concatenation in list order but refuses to split, throwing
 * CannotSplitException with the explanation given at construction.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.util.ByteArrayUtils;

import java.util.List;

/**
 * A splitter that cannot split data up, but joins chunks
 * by simply concatenating them.
 */
public class ConcatenatesSplitter
  implements DataSplitter
{

  private String ourExplanation;

  public ConcatenatesSplitter(String explanation) {
    ourExplanation = explanation;
  }

  @Override
  public List<byte[]> splitBytes(byte[] data) {
    // Both split methods throw whatever the data, including null.
    throw new CannotSplitException(ourExplanation);
  }

  @Override
  public byte[] joinBytes(List<byte[]> chunks) {
    return ByteArrayUtils.concatenate(chunks);
  }

  @Override
  public List<String> splitString(String data) {
    throw new CannotSplitException(ourExplanation);
  }

  @Override
  public String joinString(List<String> chunks) {
    StringBuilder sb;
    sb = new StringBuilder();
    // No separator is added, so chunk boundaries are lost on join.
    for(String chunk : chunks) sb.append(chunk);
    return sb.toString();
  }
}
