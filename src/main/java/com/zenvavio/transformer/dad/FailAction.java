/*
 * Defines the "Fail" validation action, which adds no XML fields of its own and applies to AER
 * scenarios 0 through 4 with an empty, immutable specific exception set. When built for run time
 * it installs an executable action on its containing ActionStep. That action builds validation
 * exception details from the inherited text, parameters, attachment point and related paths and
 * stores them as the runtime's result, and the action reports that it ends with a return.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FailAction extends ValidationAction {

    @Override
    public void init() {
        super.init();
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(FailActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                FailActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Nested holder class, so the descriptor container is built on first use. It combines the
     * inherited ValidationAction descriptors with the local ones.
     */
    private static class FailActionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                = new DescriptorsContainer(
                FailAction.class,
                ValidationAction.getValidationActionDescriptors(),
                FailAction.makeFailActionDescriptors(),
                null);
    }

    /**
     * Returns an empty list, so the serialized form is exactly the inherited ValidationAction
     * fields.
     */
    private static Collection<XMLFieldDescriptor> makeFailActionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        return l;
    }

    protected static OrderedXMLFieldDescriptors getFailActionDescriptors() {
        return FailActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getFailActionDescriptors();
    }

    /**
     * The same array instance is returned on every call to getApplicableAERScenarios.
     */
    public final static int[] APPLICABLE_AER_SCENARIOS = new int[]{0, 1, 2, 3, 4};

    @Override
    protected String getActionName() {
        return "Fail";
    }

    @Override
    public int[] getApplicableAERScenarios() {
        return APPLICABLE_AER_SCENARIOS;
    }

    @Override
    public ActionExceptionSet getSpecificBaseAERSet() {
        return ActionExceptionSet.getEmptySet();
    }

    @Override
    public boolean specificAERSetIsImmutable() {
        return true;
    }

    @Override
    public boolean endsWithReturn() {
        return true;
    }

    @Override
    protected void buildRunTime() {
        super.buildRunTime();
        ActionStep step = (ActionStep) getContainingObject();
        step.r_executableAction = new MyExecutableAction();
    }

    @Override
    public Truncatable getTruncatable() {
        Path aPoint = getAttachmentPoint();
        if (aPoint != null && !"<ALL>".equals(aPoint.toString())) {
            return new TruncatableLiteralString("Attachment Point: " + aPoint.toString());
        }
        return new TruncatableLiteralString("");
    }

    /**
     * Non-static inner class, so it reads the exception text, pieces and paths of the enclosing
     * action at execution time.
     */
    class MyExecutableAction implements ActionStep.ExecutableAction {

        @Override
        public void execute(ActionRuntime runtime)
                throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction {
            ValidationExceptionDetails vef = ValidationAction.createValidationExceptionDetails(
                    d_exceptionText, d_exceptionTextPieces, getExceptionTextParams(),
                    rgetAttachmentPoint(), rgetRelatedPaths(), runtime);
            runtime.setResult(vef);
        }
    }
}
