/*
 * Abstract base for the alternatives a SqlCondition can hold. It declares no XML fields of its own
 * and counts as in error when it or a child is flagged. Each subclass must append its own SQL text
 * to a builder and collect the specs for its placeholders.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;

import java.util.List;

public abstract class SqlConditionChoice
	extends ConfigObject
{


@Override
public void init()
{
}

@Override
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
{
	super.endConstructionImpl(decoder,parent);
	// Completes construction against the empty local descriptor set. This class passes false here,
	// where SqlCondition passes true.
	endConstruction(SqlConditionChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
		SqlConditionChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
		false,
		this);
}

// Holder class: the descriptors are built on first use.
private static class SqlConditionChoiceDescriptorsHolder
{

	private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
		new DescriptorsContainer(
			SqlConditionChoice.class,
			null,
			makeSqlConditionChoiceDescriptors(),
			null);

}

private static java.util.Collection<XMLFieldDescriptor> makeSqlConditionChoiceDescriptors()
{
	// Returns an empty list, so subclasses supply all of their XML fields themselves.
	java.util.List<XMLFieldDescriptor> fields = new java.util.ArrayList<XMLFieldDescriptor>();
	return fields;
}

protected static OrderedXMLFieldDescriptors getSqlConditionChoiceDescriptors()
{
	return SqlConditionChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
}

@Override
protected OrderedXMLFieldDescriptors getDescriptors()
{
	return getSqlConditionChoiceDescriptors();
}

@Override
public boolean isThisOrSpecificChildInError()
{
	// Combines the node's own error flag with the flag of any child.
	return isInError() || isChildInError();
}

/**
 * Called through SqlCondition.generateSql. Implementations append to sb and add to placeHolders,
 * and receive singleTable unchanged from that call.
 */
public abstract void generateSql(boolean singleTable, StringBuilder sb, List<SqlNodeSpec> placeHolders);

}
