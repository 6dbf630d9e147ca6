package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * This action takes a key as input and looks up the corresponding value in a Properties File
 *
 */
public class PropertyLookupMapper extends StringMapperFunction {
    Properties _props;

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // No null check on fileLocation. A missing location surfaces when the FileReader is
        // opened.
        String fileLocation = (String) properties.get("PropertyFile");
        String key = (String) properties.get("SystemsPropertyKey");
        // a non-empty system property under the given key overrides the file location
        if (key != null) {
            String override = System.getProperty(key);
            if (override != null && !"".equals(override))
                fileLocation = override;
        }
        // A fresh Properties object on each call, so a failed load leaves an empty table and
        // lookups return null.
        _props = new Properties(); //Instantiate the Properties object when setProperties is called
        try (FileReader fr = new FileReader(fileLocation)) {
            _props.load(fr);

        } catch (IOException ioe) {
            configuration.setReferenceUnusable("Property File cannot be read: " + ioe.getMessage());
        }
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws MomNodeException, SkipAction, ActionException {
        // Returns null for keys not present in the file.
        return _props.getProperty((String) input);
    }
}
