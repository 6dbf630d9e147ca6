/*
 * Builds the workbook-backed message content for this transformer. Writable content is always a
 * new empty ExcelWMC, and bytes are wrapped in an ExcelRMC.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.mom.InappropriateRMCException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;

import java.util.Map;

public class ExcelContentFactory extends MessageContentFactoryTBean {
    @Override
    public WritableMessageContent makeDefaultWMC(ConfigObject owner, Map properties) {
        return new ExcelWMC();
    }

    @Override
    public ReadableMessageContent makeDefaultRMC(byte[] content, ConfigObject owner, Map properties) {
        return new ExcelRMC(content);
    }

    @Override
    public ReadableMessageContent makeDefaultRMC(String content, ConfigObject owner, Map properties) {
        // String content is refused outright. supportsStringContent returning false below tells
        // callers this route is closed.
        throw new InappropriateRMCException();
    }

    @Override
    public boolean supportsStringContent() {
        return false;
    }
}
