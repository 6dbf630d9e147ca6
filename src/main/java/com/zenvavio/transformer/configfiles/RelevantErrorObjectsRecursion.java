/*
 * Walks a config object tree, marking each UserSelectableConfigObject it visits as false in the
 * shared map. For each object in error, it marks the object chosen by the assessor as true. It
 * descends into a branch only while a child of that branch is in error.
 */
package com.zenvavio.transformer.configfiles;

import java.util.Map;

/**
 * For recursive search purposes on error objects.
 */
class RelevantErrorObjectsRecursion extends ConfigObjectRecursion
{
    private ConfigObjectRelevanceAssessor _assessor;
    private Map<ConfigObject, Boolean> _map;

    RelevantErrorObjectsRecursion(ConfigObjectRelevanceAssessor assessor, Map<ConfigObject, Boolean> map)
    {
        _assessor = assessor;
        _map = map;
    }

    @Override
    public boolean preCallback(ConfigObject root, ConfigObject branch)
    {
        if(branch instanceof UserSelectableConfigObject)
        {
            _map.put(branch, false);
        }

        if(branch.isInError())
        {
            ConfigObject relevantObject = _assessor.getRelevantObject(branch);
            if(relevantObject != null)
            {
                _map.put(relevantObject, true);
            }
        }

        return branch.isChildInError();
    }
}
