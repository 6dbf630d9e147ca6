/*
 * Defines the configuration object for a comment action step, which declares no XML fields of its
 * own. Its behaviour is fixed: it never ends with a return, never runs at a breakpoint, and uses
 * the shared empty exception-rule set. Its only content is the description of the step that holds
 * it, which is offered both as display text and as search text.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.List;

/**
 * Element type "ActionComment".
 * <p>
 * This class represents XML elements of type <code>ActionComment</code>.
 * <p>
 */
public class ActionComment extends ConfigObject
    implements com.zenvavio.transformer.dad.ActionStepSpecialization
          ,UserSelectableConfigObject
{
  // Methods

  public void init() {}

  /**
   * The superclass finishes first, and then this class's local descriptors are finished at their
   * offset. That descriptor list is empty here.
   */
  protected void endConstructionImpl(
      ConfigDecodableDecoder decoder,
      ConfigDecodable parent)
      throws com.zenvavio.transformer.configfiles.ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(
      ActionCommentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
      ActionCommentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
      false,
      this);
  }

  /**
   * The container is built only when this holder class is first loaded, which happens on the first
   * call that reads DESCRIPTORS_CONTAINER.
   */
  private static class ActionCommentDescriptorsHolder
  {
    private static final DescriptorsContainer
    DESCRIPTORS_CONTAINER =
        new DescriptorsContainer(
            ActionComment.class,
            null,
            ActionComment.makeActionCommentDescriptors(),
            null);
  }

  /**
   * The list stays empty because a comment declares no child elements or attributes.
   */
  private static java.util.Collection<XMLFieldDescriptor> makeActionCommentDescriptors()
  {
    java.util.List<XMLFieldDescriptor> descriptors = new java.util.ArrayList<XMLFieldDescriptor>();
    return descriptors;
  }

  protected static OrderedXMLFieldDescriptors getActionCommentDescriptors()
  {
    return ActionCommentDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {return getActionCommentDescriptors();}


	@Override
	public boolean endsWithReturn() {
		return false;
	}

	@Override
	public boolean shouldExecuteIfBreakpoint() {
		return false;
	}

	@Override
	public int[] getApplicableAERScenarios() {
		return null;
	}

	@Override
	public ActionExceptionSet getSpecificBaseAERSet() {
		// This is the set from getEmptySet. It is built from the default set with an empty
		// applicable list, so every scenario in it is NOT_APPLICABLE.
		return ActionExceptionSet.getEmptySet();
	}

	@Override
	public boolean specificAERSetIsImmutable() {
		// The set returned above is a shared singleton, so it is reported as immutable.
		return true;
	}

	@Override
	public Truncatable getTruncatable()
	{
		// A missing description gives an empty string that cannot be truncated. Otherwise the
		// description's text is returned in truncatable form.
		Description desc = ActionStep.getActionStep(this).getDescription();
		if (desc == null)
			return (new NonTruncatableLiteralString(""));
		else
			return (new TruncatableLiteralString(desc.toString()));
	}
	

	@Override
	public List<SearchableString> getSearchableStrings()
	{
		List<SearchableString>
		strings = new ArrayList<SearchableString>(1);
		// Text is produced only when the container is an ActionStep whose description has a
		// non-null, non-empty value. In every other case the result is an empty list, which is why
		// the capacity is one.
		ConfigObject step = getContainingObject();
		if (step instanceof ActionStep)
		{
			Description
			desc = ((ActionStep)step).getDescription();
			if (desc != null)
			{
				String
				descString = desc.getValue();
				if (descString != null && !descString.isEmpty())
					strings.add(
							new SearchableString(this, descString)
							.withContextObject(desc));
			}
		}
		return (strings);
	}
}
