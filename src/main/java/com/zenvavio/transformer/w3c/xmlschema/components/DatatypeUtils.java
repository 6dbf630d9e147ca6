/*
 * Static helpers that link the transformer's own types to the built-in XML Schema datatypes. One
 * looks up a built-in datatype by name in the project's configuration groups, and the other maps a
 * BOT value adapter to its XML Schema type name.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BinaryBOT;
import com.zenvavio.transformer.mom.bots.BooleanBOT;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.DecimalBOT;
import com.zenvavio.transformer.mom.bots.IntegerBOT;
import com.zenvavio.transformer.mom.bots.StringBOT;
import com.zenvavio.transformer.mom.bots.TimeBOT;

/**
 * Utility class to interface with XML Schema datatypes (i.e. those defined in "W3C_SchemaForSchemas")
 */
public abstract class DatatypeUtils {

    /**
     * Throws so that even reflective instantiation fails; every member is static.
     */
    private DatatypeUtils() {
        throw new UnsupportedOperationException("DatatypeUtils is non-instantiable");
    }

    /**
     * Builds a four-part key (inbuilt message definition groups, the W3C_SchemaForSchemas set,
     * component types, then the name) and reads that entry from the project group. For example,
     * the name "decimal" finds the decimal type if that entry exists. Returns null when the entry
     * is missing, is not a ConfigFile, or holds an object that is not a NamedComponentType.
     */
    public static com.zenvavio.transformer.dad.NamedComponentType getBuiltinDatatypeByName(Project project, String name) {
        ProjectGroup group = project.getProjectGroup();
        String path = group.fullKey(
                new String[] {GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString(), "W3C_SchemaForSchemas",
                        GroupName.COMPONENT_TYPES.toString(), name});
        Object o = group.get(path);
        if (o instanceof ConfigFile) {
            ConfigObject object = ((ConfigFile) o).getObject();
            if (object instanceof com.zenvavio.transformer.dad.NamedComponentType) {
                return (com.zenvavio.transformer.dad.NamedComponentType) object;
            }
        }
        return null;
    }

    /**
     * @param bot a BOT value adapter implementation
     * @return the name of the xml datatype for the given BOT
     * @throws IllegalArgumentException if the bot argument type is unknown
     */
    public static String xmlBaseTypeNameForBOT(BOTValueAdapter bot) throws IllegalArgumentException {
        // The first instanceof check that matches decides the result. For example, an IntegerBOT
        // yields "integer" and a BinaryBOT yields "hexBinary".
        if (bot instanceof BinaryBOT) {
            return "hexBinary";
        } else if (bot instanceof BooleanBOT) {
            return "boolean";
        } else if (bot instanceof DateBOT) {
            return "date";
        } else if (bot instanceof DateTimeBOT) {
            return "dateTime";
        } else if (bot instanceof DecimalBOT) {
            return "decimal";
        } else if (bot instanceof IntegerBOT) {
            return "integer";
        } else if (bot instanceof StringBOT) {
            return "string";
        } else if (bot instanceof TimeBOT) {
            return "time";
        } else {
            // Any adapter outside these eight types, including null, ends here.
            throw new IllegalArgumentException("Unknown BOT type");
        }
    }
}
