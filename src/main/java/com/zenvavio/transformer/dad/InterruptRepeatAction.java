/*
 * Base class for steps that interrupt an enclosing repeat; subclasses supply the display name and
 * the RepeatException to throw. Its single Tag option property allows NO_TAG plus the tags of each
 * enclosing Interuptable, found by walking containing objects upward. Build order matters:
 * buildDesignTime1PostChildren creates the property set, and buildDesignTime2PostChildren then
 * checks the tag and records whether any Interuptable encloses this step. dgetTagValidatedValue
 * and reportNonPrimitiveProblems read that record. buildRunTime installs an executable action on
 * the containing ActionStep that throws the subclass's exception with the tag captured at build
 * time.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class
    InterruptRepeatAction
    extends
        PropertyValueSet
    implements ActionStepSpecialization
{

    public static final String PROPERTY_NAME_TAG = "Tag";

    /**
     * Tag value meaning that no repeat tag is selected; it is the default
     * value of the Tag property and the first entry of its options list.
     */
    public static final String NO_TAG =
        "- NONE -";


	/*
	 *
	 * Public Methods
	 *
	 */

	public void
	init
	()
	{
		super.init();

	}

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
        InterruptRepeatActionDescriptorsHolder.
            DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
        InterruptRepeatActionDescriptorsHolder.
            DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),
        false,
        this
        );
    }

	/*
	 * Private static members and classes
	 */

	private static class InterruptRepeatActionDescriptorsHolder
	{
		/**
		 * The local descriptor list is empty, so this class adds no XML fields and decodes only
		 * what PropertyValueSet defines.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
		    new DescriptorsContainer
	        (
	        InterruptRepeatAction.class,
	        getPropertyValueSetDescriptors(),
	        makeInterruptRepeatActionDescriptors(),
		    null
	        );
	}

	private static Collection<XMLFieldDescriptor>
	makeInterruptRepeatActionDescriptors
	()
	{
		List<XMLFieldDescriptor> l =
		    new ArrayList<XMLFieldDescriptor>();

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
    getInterruptRepeatActionDescriptors
    ()
    {
        return InterruptRepeatActionDescriptorsHolder.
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
        return getInterruptRepeatActionDescriptors();
    }

	/**
	 * Built once at class initialization with a null tag list, so this shared Tag definition
	 * carries no enclosing tags; the instance method makeTagPropertyDefinition builds one with the
	 * real list.
	 */
	private static final
		PropertyDefinitionSet
	PROPERTY_DEFINITIONS =
		makePropertyDefinitionSet()
		;



	/*
	 *
	 * Constructors and destructors
	 *
	 */

	public
	InterruptRepeatAction
	()
	{
		super();
	}



	/*
	 *
	 * Public Methods for super classes
	 *
	 */

	public int[]
	getApplicableAERScenarios
	()
	{
		return null;
	}

	public ActionExceptionSet
	getSpecificBaseAERSet
	()
	{
		// The exception set is always empty and is reported immutable by
		// specificAERSetIsImmutable.
		return
    		ActionExceptionSet.
    		    getEmptySet();
	}


	public boolean
	specificAERSetIsImmutable
	()
	{
		return
		    true;
	}


	public boolean
	endsWithReturn
	()
	{
		return
		    false;
	}

	public boolean
	shouldExecuteIfBreakpoint
	()
	{
		return
		    false;
	}


	/*
	 *
	 * Public Methods
	 *
	 */

	/**
	 * Creates the Tag property definition, offering '- NONE -' followed by
	 * the tags of the enclosing interruptable objects.
	 * 
	 */
	public PropertyDefinition
	makeTagPropertyDefinition
	()
	{
		// getAllowedTags returns a new list on each call, so inserting NO_TAG at the front changes
		// nothing shared. A null list, meaning no enclosing Interuptable, is passed on as null.
		// Example: inner repeat "B" inside outer "A" gives ["- NONE -", "B", "A"].
		List<String>
		    al =
		        getAllowedTags();

		if
		(
		al !=
		    null
		)
		{
			al.add
	        (
	        0,
	        NO_TAG
	        );
		}

		return
		    makeTagPropertyDefinition
	        (
	        al
	        );
	}

    /**
     * Return the Tag value as a Literal, '- NONE -' if no tag is set,
     * marked unusable if the tag is not valid here.
     * 
     */
    public ValidatedValue
    dgetTagValidatedValue
    ()
    { 
        String
            s =
                getTag();
                
        if (s == null)
        {
            s = NO_TAG;
        }
        
        Literal
            l =
                new Literal(s);
                
        // Being outside any repeat takes precedence over the property's own validation message.
        // Both states are as of the last buildDesignTime2PostChildren.
        if (d_notInRepeat)
        {
            l.setUnusable(getNoEnclosingInterruptableError());
        }
        else
        {
            Property tagProperty =
                getTagProperty();
                
            if
            (
            tagProperty !=
                null
            )
            {
                if
                (
                tagProperty.isValid() ==
                    false
                )
                {
                    l.setUnusable
                    (
                    tagProperty.
                        getValidationMessage()
                    );
                }
            }
        }
        
        return
            l;
    }

	/**
	 * Returns null if there is no Tag property or it has no value.
	 * 
	 */
    public String
    getTag
    ()
    {
        Property
            p =
                getTagProperty();
                
        if
        (
        p !=
            null
        )
        {
            // The Tag value is cast to OptionPropertyValue; a property with no value yields null,
            // as does a missing property.
            OptionPropertyValue
                val =
                    (OptionPropertyValue)
                        p.getValue();
                        
            if
            (
            val !=
                null
            )
            {
                return
                    val.value;
            }
        }
        
        return
            null;
    }
    
	public Truncatable
	getTruncatable
	()
	{
	    // Example: display name D with tag "A" gives "D A"; with no tag only D is used.
	    String
	        tag =
	            getTag();
	            
	    if
	    (
	    tag !=
	        null
	    )
	    {
	        return
	            new TruncatableLiteralString
	            (
	            this.getDisplayName() + " " +
	                    tag
	            );
	    }
	    
		return
		    new TruncatableLiteralString
            (
            getDisplayName()
            );
	}



	public boolean
	isThisOrSpecificChildInError
	()
	{
		return
		    isChildInError() ||
		    	isInError()
		        ;
	}




	/*
	 *
	 * Protected Methods Overriding Hooks
	 *
	 */
	protected void
	buildDesignTime1PostChildren
    ()
	{
		super.buildDesignTime1PostChildren();
		// The property set is created after the children are built and before
		// buildDesignTime2PostChildren reads the Tag property.
		makePropertySet(PROPERTY_DEFINITIONS);
	}

	protected void
	buildDesignTime2PostChildren
    ()
	{
		super.buildDesignTime2PostChildren();

        List<String>
            al =
                getAllowedTags();

        
        // Only a null list means there is no enclosing repeat. An enclosing Interuptable without a
        // tag still gives an empty non-null list, and then any tag other than NO_TAG is flagged
        // below.
        d_notInRepeat =
            al ==
            	null;
		
		// Only check the tag when inside a repeat.
	    if
		(
		d_notInRepeat ==
		    false
		)
		{    
		    
		    Property
		        tagP =
				getTagProperty();
				
			if
			(
			tagP !=
			    null
			)
			{
									
				OptionPropertyValue
				    opv =
				        (OptionPropertyValue)
				            tagP.getValue();
			    String
			    	tagString =
			    		opv.value;
			    	
				// Only NO_TAG and tags of enclosing Interuptables are accepted; a tag taken from a
				// sibling or an outer, unrelated repeat is flagged unusable here and not at run time.
				if
				(
				NO_TAG.equals(tagString) == false &&
				al.contains(tagString) ==
				    false
				)
				{
					tagP.setUnusable
					(
					"Tag '" +
					    tagString +
					    "' is not an allowed repeat tag value."
					);
				}
			}
		}
		
		// The outside-a-repeat state is recorded as a non-primitive error before the primitive
		// check, and child error flags are reset last.
		setHasNonPrimitiveContentError(d_notInRepeat);
		checkPrimitiveProblems();
		resetChildErrorFlags();
	}



	public void
	reportNonPrimitiveProblems
	(ErrorReportRecursion
		recursion
	)
	{
		super.reportNonPrimitiveProblems
		(
		recursion
		);

		if
		(
		d_notInRepeat ==
			true
		)
		{

			// The same message that dgetTagValidatedValue attaches to the tag value is reported
			// here after the superclass's problems.
			recursion.appendErrorMessage
			(
			getNoEnclosingInterruptableError()
			);
		}
	}

	protected void
	buildRunTime
    ()
	{
		// The containing object is cast to ActionStep, the only container this expects.
		ActionStep
    		ma =
    		    (ActionStep)
    		        getContainingObject
    		        ();

		ma.r_executableAction =
		    new
		        MyExecutableAction
		        ();

		// The tag is captured once here; later edits to the property are not seen by the running
		// action until it is rebuilt.
		r_tag =
		    getTag();
	}

	/*
	 *
	 * Abstract Methods
	 *
	 */

	protected abstract String
	getDisplayName
	();

	protected abstract
		RepeatException
	createThrowable
	(
	String
		value
	);


	/*
	 *
	 * Private Methods
	 *
	 */


	// null if there is no Tag property
	private Property
	getTagProperty
	()
	{
	    // Linear scan by property name; the first property named "Tag" wins.
	    for
	    (
	    int
		    i =
		        0;
		    i <
		        getPropertyCount();
		    i++
	    )
	    {
	       Property
	       	   p =
	       	       getProperty
	       	       (
				   i
				   );

		   if
		   (
		   p.getName().
		       strequals
		       (
		       PROPERTY_NAME_TAG
		       )
		   )
		   {
			   return
				   p;
		   }
	    }
		return
		    null;
	}

     // null if there is no enclosing Interuptable
     private List<String>
     getAllowedTags
     ()
     {
         ArrayList<String>
             al =
                 null;

         // Walks from the immediate container up to the root, so tags are collected nearest-first.
         // The list is created on the first Interuptable found, and an Interuptable with a null
         // tag still makes the result non-null.
         for
         (
         ConfigObject
             parent =
                 getContainingObject();
             parent !=
                 null;
             parent =
                 parent.getContainingObject()
         )
         {
             if
             (
             parent
                 instanceof
                     Interuptable
             )
             {
                 if
                 (
                 al ==
                     null
                 )
                 {
                     al =
                         new
                             ArrayList<String>();
                 }

				 Interuptable
				 	 rep =
						 (Interuptable)
							 parent;

				 Literal
					 repTag =
						 rep.
						 	 getTag();

				 if (repTag != null)
				 {
                     al.add
                     (
                     repTag.toString()
                     );
				 }
             }
         }

         return
             al;
     }

     private boolean
     d_notInRepeat;

	/** Build Runtime Instance ref **/
	private String
	r_tag;


	private String
	getNoEnclosingInterruptableError
    ()
	{
		return
		    getDisplayName() +
		        " action must appear inside a repeat.";
	}




     class MyExecutableAction
     implements
         ActionStep.ExecutableAction
     {
         public void
         execute
         (
         ActionRuntime
             runtime
         )
         throws
             ActionException,            
             RepeatException,
             ActionRuntime.BreakpointBreak,    
             SkipAction
         {
             // Tracing of the containing object's reporting key happens only when detailed tracing
             // is enabled.
             if
             (
             runtime.
                 isDetailedTraceEnabled()
             )
             {
				runtime.trace
					(getContainingObject().getReportingKey());
             }

			 RepeatException
			 	t =
			 		createThrowable
			 		(
			 		r_tag
			 		);

			 // execute never returns normally; the interrupt is passed on solely by throwing the
			 // subclass's exception built from r_tag.
			 throw
			  	 	t;
         }
     }

	/*
	 *
	 * Private static methods
	 *
	 */

	private static PropertyDefinitionSet
	makePropertyDefinitionSet
	()
	{
		PropertyDefinitionSet
	    	pdefs =
				new PropertyDefinitionSet();

		pdefs.addPropertyDefinition
		(
		makeTagPropertyDefinition
        (
		null
		),
        null
		);

		return
		    pdefs;
	}

	private static PropertyDefinition
	makeTagPropertyDefinition
	(
	List<String>
		tagList
	)
	{
		// The Tag property is an optional option with three meta properties: a default of NO_TAG,
		// the options list (null when called from class initialization), and Validate set to
		// false.
		PropertyDefinition
		    tagPdef =
		        PropertyDefinition.
		            createOptionalDefinition
		            (
		            PROPERTY_NAME_TAG,
		            "option",
		            "The Repeat Tag to return to."
		            );

        Property	defaultP =
				Property.
			    	createStringValue
			    	(
			    	"DefaultValue",
			    	NO_TAG
			    	);

		tagPdef.addMetaProperty
		(
		defaultP,
		null
		);

		Property
			metaOp =
				Property.
					createOptionsList
					(
					tagList
					);

        tagPdef.addMetaProperty
        (
        metaOp,
        null
        );


		Property
			metaVal =
				Property.
					createBooleanValue
					(
					"Validate",
					false
					);

        tagPdef.addMetaProperty
        (
        metaVal,
        null
        );

		return
		    tagPdef;
	}

	public java.util.List<SearchableString> getSearchableStrings()
	{
		return SearchableStringProvider.DEFAULT.getSearchableStrings(this);
	}
}
