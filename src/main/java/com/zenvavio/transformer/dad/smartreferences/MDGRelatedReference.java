/*
 * Base class for references resolved inside a message definition group. The instance lookup takes
 * its folder from the subclass and its context from the containing object. It then finds that
 * object's definition group and unqualified message definition group and passes them, with the
 * reference's namespace and local parts, to the inherited five-argument lookup.
 * getNameStringForReferee works in the other direction and builds the name string that one group
 * uses for an item in another group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.configfiles.configfilegroups.DefinitionGroupConfigFileGroup;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.MDGRelated;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.simpletypes.Name;

public abstract class MDGRelatedReference extends NamespaceRelatedReference {

    protected MDGRelatedReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        String folder = getFolderName();
        ConfigObject co = getContainingObject();
        return configFileForName(co, folder, this);
    }

    /**
     * Returns null when the referring object belongs to no definition group.
     */
    public static ConfigFile configFileForName(ConfigObject referringObject, String folder, Name reference) {
        DefinitionGroup dg = DefinitionGroup.getGroupForObject(referringObject);
        if (dg == null) {
            return null;
        }
        MessageDefinitionGroup dadMdg = dg.getUnqualifiedMDG(referringObject);
        if ((dadMdg == null) && (reference == null)) {
            return null;
        }
        return configFileForName(dg, dadMdg, folder, reference.getNamespaceName(), reference.getLocalName());
    }

    /**
     * The referee's own reference must resolve to a config file whose object is a message
     * definition group, otherwise IllegalArgumentException is thrown. The referee's name is then
     * qualified against the referring group at CONCRETE inheritance level.
     */
    public static String getNameStringForReferee(MessageDefinitionGroup referringGroup, MDGRelated referee) {
        MessageDefinitionGroup refereesGroup = null;
        ConfigFile cf = referee.getGroupReference().configFileForName();
        if (cf != null) {
            refereesGroup = (MessageDefinitionGroup) cf.getObject();
        }
        if (refereesGroup == null) {
            throw new IllegalArgumentException("Cannot establish correct name for  referee " + referee.getName() +
                    " which does not belong to a valid MessageDefinitionGroup");
        }
        DefinitionGroupConfigFileGroup refereesCfg = (DefinitionGroupConfigFileGroup)
                ConfigFileGroup.configFileGroupForPropertiesObject(refereesGroup);

        return qualifyName(referee.getName().toString(), refereesCfg, referringGroup,
                ConfigFileGroupDefinition.InheritanceLevel.CONCRETE);
    }
}
