/*
 * Base for parsers that read or write workbook content. It unwraps generic readable and writable
 * content into ExcelRMC or ExcelWMC and returns their lazily built Workbook. It also exposes each
 * content's ExcelItemRecorder, so subclasses can link message nodes to the rows or cells they
 * produced. Reading a workbook turns the POI format errors into a ParseException that points at
 * the xlsx setting. Static helpers read typed configuration values, giving false or -1 when a
 * property is unset.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class ExcelParser extends Parser {

    @Override
    public boolean isContentDelimited(DadNode owner) {
        return false;
    }

	/**
	 * Fails with IllegalStateException rather than a ClassCastException when the content is not an
	 * ExcelWMC. getExcelRMC below does the same for readable content.
	 */
	private static ExcelWMC getExcelWMC(WritableMessageContent wmc) {
		if (wmc instanceof ExcelWMC)
			return (ExcelWMC) wmc;
		throw new IllegalStateException("Writable Message Content is not compatible with Excel");
	}

	private static ExcelRMC getExcelRMC(ReadableMessageContent rmc) {
		if (rmc instanceof ExcelRMC)
			return (ExcelRMC) rmc;
		throw new IllegalStateException("Readable Message Content is not compatible with Excel");
	}

    /**
     * Only increments the counter that ExcelWMC reports from getSize. No bytes are written here.
     */
    protected void format(WritableMessageContent wmc) {
		getExcelWMC(wmc).format();
    }

    protected Workbook getWorkbook(WritableMessageContent wmc) {
		return getExcelWMC(wmc).getWorkbook();
    }

    /**
     * Must run before the first getWorkbook on that content, because ExcelRMC and ExcelWMC throw
     * IllegalStateException once their workbook exists.
     */
    protected void setWorkbookType(ReadableMessageContent rmc, boolean useOOXml) {
    	getExcelRMC(rmc).setWorkbookType(useOOXml);
    }

    protected void setWorkbookType(WritableMessageContent wmc, boolean useOOXml) {
    	getExcelWMC(wmc).setWorkbookType(useOOXml);
    }

    /**
     * ExcelRMC parses its bytes on the first call, so invalid input surfaces here. Each caught
     * exception is replaced by a ParseException that carries only a message.
     */
    protected Workbook getWorkbook(ReadableMessageContent rmc) throws ParseException {
        try {
            return getExcelRMC(rmc).getWorkbook();
        } catch (IOException ignore) {
            throw new ParseException("Unable to read workbook. Check that the supplied excel document is valid", null);
        } catch (OfficeXmlFileException ignore) {
            // This arises when xlsx bytes reach the HSSF (xls) reader, which happens when the
            // workbook type was left false.
            throw new ParseException("Unable to read workbook. An xlsx file is being treated as an xls file. " +
                    "Check the 'Use .xlsx format' property under Format Specifications in the message definition " +
                    "which uses the workbook parser.", null);
        } catch (OLE2NotOfficeXmlFileException ignore) {
            // This is the reverse case: xls bytes passed to the XSSF reader because the workbook
            // type was set true.
            throw new ParseException("Unable to read workbook. An xls file is being treated as an xlsx file. " +
                    "Uncheck the 'Use .xlsx format' property under Format Specifications in the message definition " +
                    "which uses the workbook parser.", null);
        }
    }

    /**
     * Each content object creates its own recorder in its constructor, so nodes recorded while
     * handling one message stay with that message.
     */
    public static ExcelItemRecorder getMessageContent(ReadableMessageContent rmc) {
        return getExcelRMC(rmc).getItemRecorder();
    }

    public static ExcelItemRecorder getMessageContent(WritableMessageContent wmc) {
        return getExcelWMC(wmc).getItemRecorder();
    }

    public static void addExcelItem(ReadableMessageContent rmc, EmulatesMomNode mom, Object item) {
        getMessageContent(rmc).addExcelItem(mom, item);
    }

    public Object getExcelItem(ReadableMessageContent rmc, MomNode mom) {
        return getMessageContent(rmc).getExcelItem(mom);
    }

    public static void addExcelItem(WritableMessageContent wmc, EmulatesMomNode mom, Object item) {
        getMessageContent(wmc).addExcelItem(mom, item);
    }

    public Object getExcelItem(WritableMessageContent wmc, MomNode mom) {
        return getMessageContent(wmc).getExcelItem(mom);
    }
    
    /**
     * A missing property gives false. The cast throws ClassCastException if the stored value is
     * not a Boolean.
     */
    public static boolean setBooleanProperty (TBeanConfiguration configuration, String name) {
    	 Boolean b = (Boolean)configuration.getPropertyValue(name);
         return b != null && b;
    }

    public static int setIntegerProperty (TBeanConfiguration configuration, String name) {
        Integer i = (Integer) configuration.getPropertyValue(name);
        // -1 stands for "not configured". Callers compare against it before applying a value.
        return i == null? -1: i;
    }

    public static short setShortProperty(TBeanConfiguration configuration, String name) {
        Integer i = (Integer) configuration.getPropertyValue(name);
        // The stored Integer is narrowed to short, so values outside -32768..32767 wrap. For
        // example, 40000 becomes 40000 - 65536 = -25536.
        return i == null? -1: i.shortValue();
    }

    public static float setDecimalProperty (TBeanConfiguration configuration, String name) {
        BigDecimal bd = (BigDecimal) configuration.getPropertyValue(name);
        // A BigDecimal such as 12.5 becomes 12.5f. Unset gives -1f, the sentinel
        // ExcelParserWithProperties checks before changing widths and heights.
        return bd == null ? -1: bd.floatValue();
    }

}
