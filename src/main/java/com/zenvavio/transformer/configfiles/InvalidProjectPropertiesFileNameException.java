package com.zenvavio.transformer.configfiles;

/**
 * An InvalidProjectPropertiesFileNameException is thrown if the selected
 * project file does not meet the Translator naming requirements.
 */
public class InvalidProjectPropertiesFileNameException extends NoSuchProjectException {

    /**
     * Package-private, so only code in this package can throw it.
     */
    InvalidProjectPropertiesFileNameException(String message) {
        super(message);
    }

}
