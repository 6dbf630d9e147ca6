package com.zenvavio.transformer.externalobjects.plugins;

/**
 * A FieldDetails interface provides the information (class, name, multiplicity)
 * for each field or property of a Java Bean, and appropriate Setters,
 * Getter, and optionally ChildObjectFactory to set or get the bean's value.
 */
public interface FieldDetails {

	/**
	 * The field name becomes the child element name, and getters are looked up by that name, so
	 * both must agree.
	 */
	public String getFieldName();
	public Class getFieldClass();
  public boolean isCollection();
  public Getter getGetter();
  public Setter getSetter();
  public ChildObjectFactory getChildObjectFactory();

}
