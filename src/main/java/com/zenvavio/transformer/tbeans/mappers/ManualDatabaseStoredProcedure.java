package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Map;

/**
 * This action function allows stored procedures to be invoked using manually
 * written SQL.
 * <P>
 * The stored procedure is called by sending the SQL given in a property of the
 * function call. Therefore the onus is on the user to ensure correct syntax
 * for this property.
 * <P>
 * Input and output parameters, can be added by simply adding properties.
 * Parameters have the standard structure, (i.e. '<i>ParameterName</i>' and '
 * <i>ParameterName</i>Type', the latter giving the SQL type). A parameter may
 * also have a meta property called 'Type' that references the node type.
 *
 */
public class ManualDatabaseStoredProcedure extends DatabaseStoredProcedure {
	protected static final String SQL="SQL";
	
	/**
	 * This method checks that the type properties, i.e. parameter names plus "Type"
	 * are integers. It also checks that all properties other than the data source
	 * and the SQL are simple node specs.
	 */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration config) {
		// Every property except DataSource and SQL must be a simple node spec. Those ending in
		// "Type" must also have integer form, because setProperties parses them with
		// Integer.valueOf.
		FunctionCall fc = (FunctionCall) owner;
		PropertySet ps=fc.dgetPropertySet();
		for (int i=0;i<ps.size();i++) {
			Property p=ps.getEffectiveProperty(i);
			if (p != null) {
				String name=ps.getPropertyDefinition(i).getName().toString();
				if (!name.equals("DataSource") && !name.equals(SQL) ) {
					Object o=p.getValue();
					if (!(o instanceof NodeSpec)) {
						p.setUnusable("Property should be a Node Spec");
					} else {
						NodeSpec ns=(NodeSpec)o;
						if (name.endsWith("Type") && !ns.dHasIntegerForm()) {
							p.setUnusable("Property Type should be an Integer");
						}
						if (!ns.dIsSimple()) {
							p.setUnusable("Property should be simple");
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method sets the data source and parameters.
	 */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config) {
		super.setProperties(owner, properties, config);
		// The lists are rebuilt on each call, so parameters from an earlier configuration are not
		// kept.
		_inputParams = new ArrayList<Param>();
		_outputParams = new ArrayList<Param>();
		PropertySet ps=_func.dgetPropertySet();
		int index=0;
		for (int i=0;i<ps.size();i++) {
			PropertyDefinition pdef=ps.getPropertyDefinition(i);
			Property p=ps.getEffectiveProperty(i);
			if (p != null) {
				String name=ps.getPropertyDefinition(i).getName().toString();
				if (name.equals("DataSource")) {
					_dataSourceName=(SqlDataSourceName)p.getValue();
				} else if (name.equals(SQL)) {
					_sql=(String)p.getValue();
				} else {
					// Properties ending in "Type" are not parameters themselves; they are read
					// through their base name below.
					if (!name.endsWith("Type")) {
						Object o=p.getValue();
						if (o instanceof NodeSpec) {
							NodeSpec ns=(NodeSpec)o;
							// A missing "Type" property, or one with no literal, leaves sqlType
							// null.
							int typeIndex=ps.indexForName(name+"Type");
							Integer sqlType=null;
							if (typeIndex != -1) {
								Property typeP=ps.getEffectiveProperty(typeIndex);
								if (typeP != null) {
									NodeSpec typeNs=(NodeSpec)typeP.getValue();
									if (typeNs.getLiteral() != null) {
										sqlType=Integer.valueOf(typeNs.getLiteral().toString());
									}
								}
							}
							BusinessObjectType bot=null;
							Property metaProp=pdef.getMetaProperty("Type");
							if (metaProp != null) {
								DadNodeReference nodeType=(DadNodeReference)metaProp.getValue();
								bot=(BusinessObjectType)nodeType.getBotReference().getObject();
							}
							// Parameter direction: 4 for output, 1 for input.
							if (MappingNodeSpecEditor.isDestination(pdef)) {
								// index is shared by both lists, so positions follow property
								// order across inputs and outputs. For example, input, output,
								// input gives 1, 2, 3.
								_outputParams.add(new Param(ns, bot, sqlType, ++index, DatabaseMetaData.procedureColumnOut));
							} else {
								_inputParams.add(new Param(ns, bot, sqlType, ++index, DatabaseMetaData.procedureColumnIn));
							}
						}
					}
				}
			}
		}
	}
}
