/*
 * Holds one piece of tester output, as text or bytes, and on save writes it to a target ConfigFile
 * and optionally logs it under a title. Subclasses store content that may be set only once.
 * DiffPrinter keeps text and encodes it as UTF-8, while OutputPrinter keeps either a String or a
 * byte[] and converts between them with a charset worked out from the content and the target file.
 * save reads the content through getBytes and getText, so the content must be set before save is
 * called.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.StandardUpdater;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.logging.TApplicationLogEntryHeading;
import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.Charset;

public abstract class CombinedPrinter {

  protected ConfigFile _targetCf;
  private boolean ourToLog;
  private String ourTitle;


  protected CombinedPrinter(ConfigFile _targetCf, boolean _toLog, String _title)
  {
    ourToLog = _toLog;
    ourTitle = _title;
    this._targetCf = _targetCf;
  }

  public abstract void setText(String _text);

  public abstract String getText();

  public abstract void setBytes(byte[] bytes);

  public abstract byte[] getBytes();

  /**
   * The file is opened, written, saved and closed in this order, and then _targetCf is cleared, so
   * a second save only logs and does not write the file again.
   */
  public void save() {
    if (_targetCf != null) {
      _targetCf.openWithoutListening(StandardUpdater.DATA_FILE_UPDATER);
      _targetCf.openForWrite(StandardUpdater.DATA_FILE_UPDATER);
      _targetCf.setBytes(getBytes(), StandardUpdater.DATA_FILE_UPDATER);
      _targetCf.save();
      _targetCf.closeWithoutListening(StandardUpdater.DATA_FILE_UPDATER);
      _targetCf = null;
    }
    if (ourToLog) {
      TransformerEnv.logInfo(new TApplicationLogEntryHeading(ourTitle));
      TransformerEnv.printInfo(getText());
    }
  }

  public static class DiffPrinter extends CombinedPrinter {



    private String ourContent;


    public DiffPrinter(ConfigFile _targetCf, boolean _toLog, String _title){
      super(_targetCf, _toLog , _title);
    }


    @Override
    public void setText(String _text) {
      if(ourContent != null){
        throw new IllegalStateException("Content has already been set");
      }
      ourContent = _text;
    }

    @Override
    public String getText() {
      return ourContent;
    }

    @Override
    public void setBytes(byte[] bytes) {
      // Diff content is text only, so raw bytes are refused.
      throw new IllegalStateException("setBytes cannot be called on Diff file");
    }

    @Override
    public byte[] getBytes() {
      return ourContent.getBytes(Charset.forName("UTF-8"));
    }
  }

  public static class OutputPrinter  extends CombinedPrinter {

    /**
     * Holds a String or a byte[], whichever setter ran first, and the other setter then throws.
     */
    private Object ourContent;


    public OutputPrinter(ConfigFile _targetCf, boolean _toLog, String _title){
      super(_targetCf, _toLog , _title);
    }


    @Override
    public void setText(String _text) {
      if(ourContent != null){
        throw new IllegalStateException("Content has already been set");
      }
      ourContent = _text;

    }

    @Override
    public String getText() {
      if(ourContent == null){
        return null;
      }
      else if(ourContent instanceof String){
        return (String)ourContent;
      }
      else if(ourContent instanceof byte[]){
        // Bytes are decoded on each call with the charset from getCharset, and nothing is cached.
        Charset charset = getCharset();
        return CharsetHelper.decodeBytes(charset, (byte[])ourContent);
      }
      else{
        throw new IllegalStateException("Content is not String or byte[] " + ourContent.getClass().getName());
      }
    }


    @Override
    public void setBytes(byte[] _bytes) {
      if(ourContent != null){
        throw new IllegalStateException("Content has already been set");
      }
      ourContent = _bytes;
    }


    @Override
    public byte[] getBytes() {
      if(ourContent == null){
        return null;
      }
      else if(ourContent instanceof String){
        Charset charset = getCharset();
        return CharsetHelper.encodeString(charset, (String)ourContent);
      }
      else if(ourContent instanceof byte[]){
        return (byte[])ourContent;
      }
      else{
        throw new IllegalStateException("Content is not String or byte[] " + ourContent.getClass().getName());
      }
    }

    /**
     * Takes the charset from a CharsetHelper encode or decode attempt on the current content,
     * starting from the target file's root container charset name and the test-data order list.
     * Content of any other type, including null, throws.
     */
    Charset getCharset() {
      String rootContainerCharsetName = getRootContainerCharsetName();
      CharsetHelper.CodingOperationResult<?> cor;
      if (ourContent instanceof String) {
        cor = CharsetHelper.encode((String) ourContent, rootContainerCharsetName, CharsetHelper.TESTDATA_ENCODE_ORDER);
      }
      else if (ourContent instanceof byte[]) {
        cor = CharsetHelper.decode((byte[]) ourContent, rootContainerCharsetName, CharsetHelper.TESTDATA_DECODE_ORDER);
      }
      else {
        throw new IllegalStateException("List should contain only String or byte[]");
      }
      return cor.getCharset();
    }

    private String getRootContainerCharsetName() {
      // Null when there is no target file, including after save has cleared it.
      return this._targetCf == null ? null : this._targetCf.getRootContainerCharsetName();
    }


  }
}
