/*
 * Holds one input, output or temp-variable definition of a named action set: its description,
 * label, name and the optional, repeating and duck-typed flags. Each setter fires a change
 * notification carrying the old and new value. Decoding is driven by XML field descriptors that a
 * holder class builds once on first use, and endConstructionImpl applies them. An inner
 * DadNodeWrapper is handed out as this definition's DadNode. buildDesignTime1PostChildren points
 * the wrapper at the referee, overrideReferee can swap in another node, and unbuildDesignTime
 * clears it. makePropertyDefinition turns the same fields into a PropertyDefinition.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class
    InputOutputDefinition
    extends
    DadNodeReference
    implements
    HasName,
    HasDescription,
    UserSelectableConfigObject
{


	/*
	 * Public methods
	 */
	 
    public Description getDescription ()
    {
        return _description;
    }


	/**
	 * The old value is read before the field is overwritten so the notification can carry both
	 * values. The key passed to fireChangedNotification in every setter here is the same string as
	 * the matching XMLFieldDescriptor name below.
	 */
	public void
	setDescription
	(
	Description
	    aValue,
    ConfigUpdater
        originator
    )
    {
        Description existing =
            getDescription();
            
		_description =
		    aValue;
		    
		fireChangedNotification
		(
		"Description",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


    public String getLabel ()
    {
        return _label;
    }


	public void
	setLabel
	(
	String
	    aValue,
    ConfigUpdater
        originator
    )
    {
        String existing =
            getLabel();
            
		_label =
		    aValue;
		    
		fireChangedNotification
		(
		"Label",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


    public Name getName ()
    {
        return _name;
    }


	public void
	setName
	(
	Name
	    aValue,
    ConfigUpdater
        originator
    )
    {
        Name existing =
            getName();
            
		_name =
		    aValue;
		    
		// The key is lowercase "name", as in its descriptor, while Description and Label use
		// capitalized keys; a listener must match these strings exactly.
		fireChangedNotification
		(
		"name",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


    public boolean getOptional ()
    {
        return _optional;
    }


	public void
	setOptional
	(
	boolean
	    aValue,
    ConfigUpdater
        originator
    )
    {
        boolean existing =
            getOptional();
            
		_optional =
		    aValue;
		    
		fireChangedNotification
		(
		"optional",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


    public boolean getRepeating ()
    {
        return _repeating;
    }


	public void
	setRepeating
	(
	boolean
	    aValue,
    ConfigUpdater
        originator
    )
    {
        boolean existing =
            getRepeating();
            
		_repeating =
		    aValue;
		    
		fireChangedNotification
		(
		"repeating",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


    public boolean getDuckTyped ()
    {
        return _duckTyped;
    }


	public void
	setDuckTyped
	(
	boolean
	    aValue,
    ConfigUpdater
        originator
    )
    {
        boolean existing =
            getDuckTyped();
            
		_duckTyped =
		    aValue;
		    
		fireChangedNotification
		(
		"duckTyped",
	    -1,
	    existing,
	    aValue,
	    originator
	    );
		    
    }


	/**
	 * Resets each persisted field to its empty default after the superclass reset. The wrapper's
	 * delegate, the referee override and the context display name are not touched here.
	 */
	public void
	init
	()
	{
		super.init();

		_description =
		    null;

		_label =
		    null;

		_name =
		    null;

		_optional =
		    false;

		_repeating =
		    false;

		_duckTyped =
		    false;

	}

    /**
     * Superclass fields are finished first. Then only this class's local descriptors, starting at
     * their offset within the combined ordered list, are applied to this object.
     */
    protected void
    endConstructionImpl
    (
    ConfigDecodableDecoder
        decoder,
    ConfigDecodable
        parent
    )
    throws
    ConfigFileStructureException
    {
        super.endConstructionImpl
        (
        decoder,
        parent
        );

        endConstruction
        (
        InputOutputDefinitionDescriptorsHolder.
            DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
        InputOutputDefinitionDescriptorsHolder.
            DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),
        false,
        this
        );
    }

	/*
	 * Private static members and classes
	 */

	private static class InputOutputDefinitionDescriptorsHolder
	{
		/**
		 * Loading is deferred to the nested holder class, so the container joins the
		 * DadNodeReference descriptors with this class's six descriptors on first use, not at
		 * outer class initialization.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
		    new DescriptorsContainer
	        (
	        InputOutputDefinition.class,
	        getDadNodeReferenceDescriptors(),
	        makeInputOutputDefinitionDescriptors(),
		    null
	        );
	}

	/**
	 * The order of the adds fixes the order of the local descriptors. Description and Label are
	 * element fields. The other four are attributes; duckTyped is the only attribute given 0 as
	 * its first count argument, like the two elements.
	 */
	private static Collection<XMLFieldDescriptor>
	makeInputOutputDefinitionDescriptors
	()
	{
		List<XMLFieldDescriptor> l =
		    new ArrayList<XMLFieldDescriptor>();

		l.add
        (
        new XMLFieldDescriptor
	    (
	    "Description",
	    "tmd:Description",
	    XMLFieldDescriptor.ELEMENT_REP,
	    0,
	    1
	    )
	    );


		l.add
        (
        new XMLFieldDescriptor
	    (
	    "Label",
	    "xs:string",
	    XMLFieldDescriptor.ELEMENT_REP,
	    0,
	    1
	    )
	    );


		l.add
        (
        new XMLFieldDescriptor
	    (
	    "name",
	    "tmd:Name",
	    XMLFieldDescriptor.ATTRIBUTE_REP,
	    1,
	    1
	    )
	    );


		l.add
        (
        new XMLFieldDescriptor
	    (
	    "optional",
	    "xs:boolean",
	    XMLFieldDescriptor.ATTRIBUTE_REP,
	    1,
	    1
	    )
	    );


		l.add
        (
        new XMLFieldDescriptor
	    (
	    "repeating",
	    "xs:boolean",
	    XMLFieldDescriptor.ATTRIBUTE_REP,
	    1,
	    1
	    )
	    );


		l.add
        (
        new XMLFieldDescriptor
	    (
	    "duckTyped",
	    "xs:boolean",
	    XMLFieldDescriptor.ATTRIBUTE_REP,
	    0,
	    1
	    )
	    );


		return l;
	}

    /**
     * Gets the descriptors for this object.
     * <p>
     * Note that this routine can be safely called from subclass static
     * initializers, as it does not require an initialized instance. 
     * 
     */
    protected static OrderedXMLFieldDescriptors
    getInputOutputDefinitionDescriptors
    ()
    {
        return InputOutputDefinitionDescriptorsHolder.
            DESCRIPTORS_CONTAINER.
                getDescriptors();
    }

    /**
     * Returns the descriptors of this class; subclasses may override
     * to return a custom set of descriptors.
     * 
     */
    protected OrderedXMLFieldDescriptors
    getDescriptors
    ()
    {
        return getInputOutputDefinitionDescriptors();
    }

	/*
	 * Protected methods overriding hooks in superclass
	 */

	protected ValidatedValue[]
	getFieldValuesOfTypeSimple()
	{
		// Starts from whatever the superclass collected and appends description, then name, each
		// only when non-null; label and the boolean flags are never included.
		Object list =
		    super.getFieldValuesOfTypeSimple();

		if
		(
		_description !=
		    null
		)
		{
			list =
			    LazyList.add
		        (
		        list,
		        _description
		        );
		}

		if
		(
		_name !=
		    null
		)
		{
			list =
			    LazyList.add
		        (
		        list,
		        _name
		        );
		}

		int
		    size =
    		    LazyList.size
                (
                list
                );

		if
		(
		size ==
		    0
		)
		{
			return
			    EMPTY_SIMPLE_ARRAY;
		}

		// The lazy list object is handled as opaque: a ValidatedValue[] is returned as is, and any
		// other form is copied element by element into a new array. Example: superclass yields
		// nothing, description null, name set, so size is 1 and the result is [name].
		if
		(
		list
		    instanceof
                ValidatedValue[]
		)
		{
			return
			    (ValidatedValue[])
			        list;
		}

		ValidatedValue[]
		    a =
		        new
		            ValidatedValue
		                [
		                size
		                ];

		for
		(
		int
		    i =
		        0;
		    i <
		        size;
		    i++
		)
		{
			a[i] =
			    (ValidatedValue)
			        LazyList.get
			        (
			        list,
			        i
			        );
		}

		return
		    a;
	}



	/*
	 * Private instance members
	 */

	private Description _description;

	private String _label;

	private Name _name;

	private boolean _optional;

	private boolean _repeating;



	/*
	 * Wrapper DadNode handed out for this definition; all work is
	 * handed off to the delegate (the referee, or the overriding node).
	 */
	DadNodeWrapper
	d_dadNode =
	    new
	        DadNodeWrapper
	        ();

	private String d_contextDisplayName ; // set in overrideReferee

	// when set, replaces the referee returned by getDadReferee
	private DadNode d_overriddenReferee;

	/**
	 * Clears the wrapper's delegate and any override so no node from an earlier build stays
	 * reachable through getDadNode.
	 */
	protected void
	unbuildDesignTime
	()
	{
	    super.unbuildDesignTime();
		d_dadNode.unsetDelegate();
		d_overriddenReferee=null;
	}

	/**
	 * Any earlier override is dropped, and the wrapper points at d_dadReferee after the superclass
	 * step has run. d_contextDisplayName is not reset here, so a name set by overrideReferee stays
	 * until overrideReferee(null) is called.
	 */
	protected void
	buildDesignTime1PostChildren
	()
	{
	    super.buildDesignTime1PostChildren();
	    d_overriddenReferee=null;
	    d_dadNode.setDelegate(d_dadReferee);
	}


	public boolean
	isInputDefinition
	()
	{
        // The kind comes from the XML element name. A "TempVariable" definition answers false to
        // both this and isOutputDefinition.
        String xmlName =
            getXmlConfigName();

        return
            "InputDefinition".
                equals
                (
                xmlName
                );
	}

	public boolean
	isOutputDefinition
	()
	{
        String xmlName =
            getXmlConfigName();

        return
            "OutputDefinition".
                equals
                (
                xmlName
                );
	}



	public DadNode
	getDadNode
	()
	{
		return
		    d_dadNode;
	}




	public
		DadNode
	getDadReferee
	()
	{
		// An override set through overrideReferee wins; getNonOverriddenDadReferee below always
		// bypasses it and asks the superclass.
		return
			(d_overriddenReferee == null
				? super.getDadReferee()
				: d_overriddenReferee);

	}

	/* package */ DadNode
	getNonOverriddenDadReferee
	()
	{
		return
			super.getDadReferee();
	}



	/**
	 * Returns the name to display for this definition: the context display
	 * name if set, otherwise the reference path when the named action set's
	 * input or output path excludes the context, otherwise the name.
	 */
	public String
	getDisplayName
	()
	{
	   if(d_contextDisplayName != null)
	   {
		   return d_contextDisplayName;
	   }

		NamedActionSet nas = null;
		// Without a NamedActionSet root there is no input or output path to consult, so the plain
		// name is shown.
		if (_rootObject == null
				|| (!(_rootObject instanceof NamedActionSet)))
		{
		   return getName().toString();
		}

		nas = (NamedActionSet)_rootObject;

		// OK now search the nas to see if we are an input or an output.
		boolean input = false; // assume not
		// search for the "this" on the input side
		int index = -1;
		// Matching is by identity, and inputs are searched first, so outputs are scanned only when
		// no input matched. Example: this is the third output, so index becomes 2, input stays
		// false, and outputPathIncludesContext decides.
		for (int i=0; i<nas.getInputDefinitionCount(); i++)
		{
			if (this == nas.getInputDefinition(i))
			{
				input = true;
				index = i;
				break;
			}
		}

		if (index == -1)
		{
			// "this" was NOT an inputDefinition, search the outputs.
			for (int i=0; i<nas.getOutputDefinitionCount(); i++)
			{
				if (this == nas.getOutputDefinition(i))
				{
					input = false;
					index = i;
					break;
				}
			}
		}

		if (index != -1)
		{
			// we  know we are an input or an output.
			boolean pathIncludesContext;
			if (input)
			{
				pathIncludesContext = nas.inputPathIncludesContext();
			}
			else
			{
				pathIncludesContext = nas.outputPathIncludesContext();
			}

			// The reference is shown only when the path excludes the context and a reference
			// exists; every other case falls through to the plain name.
			if (!pathIncludesContext)
			{
				// the path excludes the context, so show the reference instead
				SmartReference ref = this.getRef();

				if (ref != null)
				{
					return ref.toString();
				}
			}
		}

		return getName().toString();
	}





	protected void
	setNameIsDuplicate
	(
	boolean
	    isDuplicate,
	boolean
		differentSides
	)
	{
		// With no name there is nothing to mark, and the primitive-problem check is skipped too.
		if
		(
		_name ==
		    null
		)
		{
			return;
		}

		if
		(
		isDuplicate ==
		    true
		)
		{
		    // differentSides selects the message for an input and an output sharing a name; a
		    // clash on the same side gets "Duplicate name".
		    if (differentSides)
		    {
		        _name.setUnusable ("Inputs and Outputs cannot share the same name");
		    } // of if
		    else
		    {
		        _name.setUnusable("Duplicate name");
		    } // of else
		}
		else
		{
			_name.setUsable();
		}

		// Rechecked after every change so a name's move between usable and unusable is reflected
		// in this object's error state.
		checkPrimitiveProblems();
	}


	void
	overrideReferee
	(DadNode
		dn
    )
	{

	   // Passing null restores the normal referee as delegate and clears the context display name.
	   // A non-null node becomes the delegate and supplies the display name from its own name,
	   // except that a DadNodeStub is shown as "Missing".
	   d_overriddenReferee = dn;
       if (dn == null)
	   {
		   d_dadNode.setDelegate(d_dadReferee);
		   d_contextDisplayName = null;

	   }
       else
	   {
	       d_dadNode.setDelegate(d_overriddenReferee);
		   // The name is read before the stub test, so even a stub's getName() is called here.
		   d_contextDisplayName = d_overriddenReferee.getName().toString();

		   if (dn instanceof DadNodeStub)
		   {
			   d_contextDisplayName = "Missing";
		   }
	   }
	}



	/**
	 * Takes identity data (name, project, parent, occurrence, display name, defining object) from
	 * the enclosing definition. Other DadNode calls are left to DelegatedDadNodeAdapter and its
	 * current delegate.
	 */
	public class DadNodeWrapper
			extends
				DelegatedDadNodeAdapter
			implements
				DadNode.DadNodeWrapper
	{
		public Name getName()
		{
			return InputOutputDefinition.this.getName();
		}


		public Project getProject()
		{
			return InputOutputDefinition.this.getProject();
		}


		public InputOutputDefinition getInputOutputDefinition()
		{
			return InputOutputDefinition.this;
		}

		public String
		getNameAndTag
		()
		{
			return
			    getName().toString();
		}

		public DadNode
		getParentDadNode
		()
		{
			DadNode result;
			// The parent DAD is picked by XML element name from the root object, which is cast to
			// NamedActionSet. Any element name other than the three listed throws
			// IllegalStateException.
			String s = InputOutputDefinition.this.getXmlConfigName();
			if ("InputDefinition".equals(s))
			{
				result = ((NamedActionSet)(InputOutputDefinition.this.getRootObject())).getInputDefinitionDad();
			}
			else if ("OutputDefinition".equals(s))
			{
			  result = ((NamedActionSet)(InputOutputDefinition.this.getRootObject())).getOutputDefinitionDad();
			}
			else if ("TempVariable".equals(s))
			{
			  result = ((NamedActionSet)(InputOutputDefinition.this.getRootObject())).getTempVariableDad();
			}
			else
			{
				throw new IllegalStateException("Unknown type of InputOutputDefinition: " + s);
			}

			return result;
		}

		public Occurrence
		getMaxOccurs
		()
		{
			// Example: optional true and repeating false give min OCCURS_ZERO and max OCCURS_ONCE,
			// i.e. zero or one occurrence.
			return
			   (_repeating ? Occurrence.OCCURS_UNBOUNDED : Occurrence.OCCURS_ONCE);
		}

		public Occurrence
		getMinOccurs
		()
		{
			return
			   (_optional ? Occurrence.OCCURS_ZERO : Occurrence.OCCURS_ONCE);
		}

		/**
		 * Returns the config object in the DAD file that
		 * caused this Dad Node to be constructed.
		 * In this case, it is the enclosing InputOutputDefinition.
		 *
		 */
		public ConfigObject
		getDefiningConfigObject
		()
		{
			return
			    InputOutputDefinition.this;
		}

		public int getSchemaEquivalentAsInt()
		{
			// A NamedComponentType delegate is reported as an element regardless of what the
			// adapter would return.
			if (_delegate instanceof NamedComponentType)
			{
				return SchemaEquivalent.ELEMENT;
			}
			else
			{
				return super.getSchemaEquivalentAsInt();
			}
		}

		public String getDisplayName()
		{
			return InputOutputDefinition.this.getDisplayName();
		}
	}

	private boolean _duckTyped;

	PropertyDefinition
	makePropertyDefinition
	(
	boolean
		isDestination
	)
	{

		// The node spec takes name, description and the optional flag directly. The other facts
		// become meta properties added only when they apply: isDestination and isRepeating only
		// when true, and a label only when non-blank. The duck-typed flag is not used here.
		PropertyDefinition outputPdef =
			PropertyDefinition
			.createEmptyNodeSpec
			(
			getName()
			,getDescription()
			,getOptional()
			);

		if (isDestination)
		{
			Property metaP =
				Property.createBooleanValue
				(
				"isDestination"
				,Boolean.TRUE
				);

			outputPdef.addMetaProperty
			(
			metaP
			,null
			);
		} // of if

		// now add the repeat meta property.
		if (getRepeating())
		{
			Property metaP =
				Property.createBooleanValue
				(
				"isRepeating"
				,Boolean.TRUE
				);

			outputPdef.addMetaProperty
			(
			metaP
			,null
			);
		} // of if

		String lab = getLabel();
		if (StringUtils.isNotBlank(lab))
		{
			Property metaP =
				Property.createLabel(lab
				);

			outputPdef.addMetaProperty
			(
			metaP
			,null
			);

		} // of if
		return outputPdef;
	}

} // InputOutputDefinition
