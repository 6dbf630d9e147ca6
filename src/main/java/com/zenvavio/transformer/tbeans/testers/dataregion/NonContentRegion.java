package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.Charset;

/**
 * Atomic region for data that is not message content; its data is decoded and encoded
 * with the implied charset.
 */
public class NonContentRegion extends AtomicRegion {
  @Override
  public RegionEncodingBasis getEncodingBasis() {
    return RegionEncodingBasis.TEXT_CHARSET_IMPLIED;
  }

  @Override
  protected void decode(Charset charset) {
    // These swap _data between byte[] and String in place, so the caller must know which form it
    // currently holds.
    _data = CharsetHelper.decodeBytes(charset, (byte[]) _data);
  }

  @Override
  protected void encode(Charset charset) {
    _data = CharsetHelper.encodeString(charset, (String) _data);
  }

  @Override
  public void setData(Object data) {
    /*
    Data needs to be encoded according to the file region encoding so that
    offset and length can be kept consistent between the two.
     */
    FileRegion fr = this.getFileRegion();
    // While the file region is still undecoded, String data is stored as encoded bytes so offsets
    // and lengths stay in the same units as the file.
    if (fr != null && data instanceof String && !fr.isDecoded()) {
      super.setData(fr.encodeFragment((String) data));
    }
    else {
      super.setData(data);
    }
  }
}
