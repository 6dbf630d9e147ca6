package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.DefinitionGroup;

/**
 * Ссылка на группу определений.
 */
public class DefinitionGroupReference extends GroupReference<DefinitionGroup> {

    /**
     * Используется при разыменовании имени для определения пространства имен, в котором должно разыменовываться простое
     * имя для сообщений.
     */
    public static final String MSG_NAMESPACE_PREFIX = "Msg";

    /**
     * Используется при разыменовании. Показывает, в каком пространстве имен разыменовываоть простое имя отмакров.
     */
    public static final String MAP_NAMESPACE_PREFIX = "Map";

    /**
     * Используется при разыменовании. Показывает, в каком пространстве имен разыменовываоть простое имя конвеерных
     * правил.
     */
    public static final String RUL_NAMESPACE_PREFIX = "Rul";

    /**
     * Возвращает полное имя для ссылки для группы определений определенного проекта через резолвер ссылок.
     */
    public static String getQualifiedName(ConfigFileGroup configFileGroup) {
        // Both overloads go through the resolver registered for this reference class, so the
        // resolver controls the name format, not this class.
        return GroupReferenceResolver.getResolverForReferenceClass(DefinitionGroupReference.class)
                .getGroupReferenceString(configFileGroup);
    }

    /**
     * Возвращает полное имя для ссылки для группы определений определенного проекта через резолвер ссылок.
     */
    public static String getQualifiedName(DefinitionGroup definitionGroup) {
        return GroupReferenceResolver.getResolverForReferenceClass(DefinitionGroupReference.class)
                .getQualifiedName(definitionGroup);
    }


    public DefinitionGroupReference(ConfigObject containingObject,
                                    String nameString) {
        super(containingObject, nameString);
    }

    /**
     * Tells GroupReference which properties class the target group must carry.
     */
    @Override
    public Class<DefinitionGroup> getGroupPropertiesClass() {
        return DefinitionGroup.class;
    }

    /**
     * Возвращает ConfigFileGroup для  элемента группы определений, заданного полным именем
     *
     * @param project    проект
     * @param nameString полное имя
     * @return ConfigFileGroup для элемента группы
     */
    public static ConfigFileGroup configFileGroupForName(ProjectGroup project, String nameString) {
        // The GUI text is first turned into the resolver's internal form, and only then is the
        // group looked up. Passing the raw text to getConfigFileGroup would skip that translation.
        GroupReferenceResolver grr = GroupReferenceResolver.getResolverForReferenceClass(DefinitionGroupReference.class);
        return grr.getConfigFileGroup(project, grr.interpretTextRepresentationFromGUI(project, nameString));
    }
}
