/*
 * Writable message content that holds one Apache POI workbook instead of a byte or character
 * buffer. Parsers build cells directly on the workbook from getWorkbook, which is why every append
 * method throws. The type, HSSF for xls or XSSF for xlsx, must be chosen through setWorkbookType
 * before the workbook is first created. toBytes serialises the whole workbook on demand. getSize
 * reports how many format calls were made, not a byte count.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWMC implements WritableMessageContent {
    private ByteArrayOutputStream _stream;
    private Workbook _workbook;
    private ExcelItemRecorder _itemRecorder;
    private boolean _useOOXMLFormat = false;
    /**
     * Incremented by format(), which ExcelParser.format calls as rows are written, and returned by
     * getSize. The size therefore grows even though nothing is buffered.
     */
    private int _formatCount;


    public ExcelWMC() {
        _itemRecorder = new ExcelItemRecorder();
        _stream = new ByteArrayOutputStream();
    }

    public void setWorkbookType(boolean useOOXMLFormat) {
        if (_workbook != null)
            throw new IllegalStateException("Workbook has already been created");
        _useOOXMLFormat = useOOXMLFormat;
    }

    /**
     * Created on first use and then reused, so every parser writing to this content adds to the
     * same workbook.
     */
    public Workbook getWorkbook() {
        if (_workbook == null) {
            if (_useOOXMLFormat)
                _workbook = new XSSFWorkbook();
            else
                _workbook = new HSSFWorkbook();
        }
        return _workbook;
    }

    public void format() {
    	_formatCount++;
    }

    public ExcelItemRecorder getItemRecorder() {
        return _itemRecorder;
    }

    @Override
    public void append(ReadableMessageContent rmc, int start, int end) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(char[] chars) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSize() {
        // A non-zero value here means at least one format call happened, not that any bytes are
        // held.
        return _formatCount;
    }

	@Override
	public boolean prefersBinary() {
		return true;
	}

	@Override
	public boolean supportsAppendString() {
		return false;
	}
	@Override
	public boolean supportsAppendBytes() {
		return false;
	}
	@Override
	public boolean supportsToString() {
		return false;
	}
	@Override
	public boolean supportsToBytes() {
		return true;
	}
	@Override
	public boolean supportsAppendFromRmc(ReadableMessageContent rmc) {
		return false;
	}

	@Override
    public byte[] toBytes() {
        try {
            // Each call writes the full workbook afresh. The reset keeps a second call from
            // appending a second copy after the first.
            _stream.reset();
            getWorkbook().write(_stream);
            return _stream.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked because toBytes declares no checked exceptions.
            throw new RuntimeException("Unable to write workbook", e);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the stream remains usable for
                // the next toBytes call.
                _stream.close();
            } catch (IOException ignore) {
                //Nothing to do
            }
        }
    }

	@Override
    public String toString() {
        throw new UnsupportedOperationException("No String");
    }
}
