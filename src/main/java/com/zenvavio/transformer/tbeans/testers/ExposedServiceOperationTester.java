/*
 * Runs a test of an exposed service operation. It loads the input file into a file region and
 * treats each child region as one test. For each test it calls the operation's service performer
 * and writes the result into a matching child of the output file region. setProperties must run
 * before runTest, because it resolves the performer from the test definition, sets the input and
 * output type labels, and picks a delegate based on the kind of performer. The single-message
 * delegate and the basket delegate both use makeInputObject and writeOutputObject to convert
 * between region content and the performer's parameter types.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.ExposedServiceOperationTestDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.dad.UpdateDefinition;
import com.zenvavio.transformer.dad.smartreferences.ExposedServiceOperationReference;
import com.zenvavio.transformer.externalobjects.MomToObject;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasketService;
import com.zenvavio.transformer.tbeans.serviceperformers.ServicePerformer;
import com.zenvavio.transformer.tbeans.serviceperformers.SingleMessageService;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializer;
import com.zenvavio.transformer.tbeans.testers.dataregion.RegionEncodingBasis;
import com.zenvavio.transformer.tbeans.testers.dataregion.SerializationProperties;
import com.zenvavio.transformer.tbeans.testers.dataregion.SerializationUtils;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.transformer.util.ByteArrayUtils;
import com.zenvavio.transformer.util.StopWatch;

import java.io.IOException;
import java.util.Map;

public class ExposedServiceOperationTester extends NASExecutionTester {

   /**
    * Set in setProperties; it stays null when the referenced operation yields no performer.
    * runTest and the structural queries forward to it.
    */
   private DelegateTester _delegateTester;
   /**
    * Performer of the referenced operation. Its parameter types, formats and output validation
    * mode decide how input is built and how output is written.
    */
   private ServicePerformer _performer;
   private ExposedServiceOperationTestDefinition _testDef;

   public ExposedServiceOperationTester() {
      super();
   }

   /**
    * Checks that both files are configured and supplied. A missing target does not throw; it marks
    * the reference unusable. The casts require owner to be both a PropertyValueSet and a
    * TestDefinition.
    */
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
      validateMandatoryFile(configuration, "InputFile");
      validateMandatoryFile(configuration, "ExpectedResults");
      validateProvidedFile((PropertyValueSet) owner, "InputFile");
      validateProvidedFile((PropertyValueSet) owner, "ExpectedResults");
      TestDefinition td = (TestDefinition) owner;
      ConfigObject target = td.getTargetObject();
      // TODO: Check for validity of target?
      if (target == null) {
         configuration.setReferenceUnusable("Target of test could not be located");
      }
   }

   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
      // Superclass properties are set first; the rest of this method depends only on the test
      // definition that owner is cast to.
      super.setProperties(owner, properties, configuration);
      _testDef = (ExposedServiceOperationTestDefinition) owner;
      ExposedServiceOperationReference ref =  _testDef.getOperationReference();
      ExposedServiceOperation eso = (ExposedServiceOperation) ref.getObject();
      // References are instantiated before the performer is requested, so the performer can be
      // resolved from the operation.
      eso.instantiateAllReferences();
      _performer = eso.dgetPerformer();
      if (_performer != null) {
         // Maps the performer's input format to the display label held in the inherited
         // _inputType. Any format not listed throws IllegalStateException.
         switch(_performer.getInputFormat()) {
            case XML: _inputType = "XML"; break;
            case JSON: _inputType = "JSON"; break;
            case RAW: _inputType = "Raw"; break;
            default: throw new IllegalStateException("Unexpected value: " + _performer.getInputFormat());
         }

         // Maps the output format to the inherited _outputType label; for example PRETTY_XML
         // becomes "XML" and UNFORMATTED_XML becomes "XML (Unformatted)".
         switch (_performer.getOutputFormat()) {
            case RAW: _outputType = "Raw"; break;
            case INTERNAL: _outputType= "Internal Test Format"; break;
            case JSON: _outputType = "JSON"; break;
            case JSON_UNFORMATTED: _outputType = "JSON (Unformatted)"; break;
            case PRETTY_XML: _outputType = "XML"; break;
            case UNFORMATTED_XML: _outputType = "XML (Unformatted)"; break;
            case UNDECLARED_XML: _outputType = "Undeclared XML"; break;
            case XML_FORMATTED_NO_PREFIX: _outputType = "XML (Formatted, No prefix)"; break;
            case XML_UNFORMATTED_NO_PREFIX: _outputType = "XML (Unformatted, No prefix)"; break;
            default: throw new IllegalStateException("Unexpected value: " + _performer.getOutputFormat());
         }

         // A MessageBasketService gets the basket delegate. Any other performer gets the
         // single-message delegate, whose getPerformer casts to SingleMessageService.
         _delegateTester = _performer instanceof MessageBasketService ? new MessageBasketServiceTester() : new SingleMessageServiceDelegate();
      }
   }

   public TestDefinition getTestDefinition() {
      return _testDef;
   }

   @Override
   public void runTest() throws IOException, WriteMessageContentException, InvalidConfigFileException {
      // The regions are decoded only when the performer does not take bytes, so a BYTES performer
      // receives the file data undecoded.
      FileRegion inputFR = makeFileRegion(/* input = */ true);
      inputFR.setData(getInputDataFromFile());
      if (_performer.getInputParameterType() != ServicePerformer.ParameterType.BYTES) {
         inputFR.decode();
      }
      if (_performer.getOutputParameterType() != ServicePerformer.ParameterType.BYTES) {
         getOutputFileRegion().decode();
      }

      // Each input child is one test. An output child is appended before the call, so output
      // positions stay aligned with input even when a test throws.
      for (TestRegion inputTR : inputFR.getChildren()) {
         TestRegion outputTR = getOutputFileRegion().appendNewChild();
         // The watch may be null; in that case timing and iteration display are skipped, but the
         // cancellation check below still runs.
         StopWatch watch = startTimer();
         try {
            _delegateTester.doDelegateTest(inputTR, outputTR, _testDef.createRuntimeContextImp());
            if (watch != null) {
               completeTest(watch);
               showIterationTime(watch.getElapsedTime());
            }
            checkForCancellation();
         }
         catch (ActionException e) {
            caughtException(e, e.getFullReport());
         }
         catch (UnrecognizedMessageException e) {
            caughtException(e, e.getMessage());
         }
         catch (ParseException e) {
            caughtParseException(e);
         }
         catch (ValidationFailureException e) {
            caughtException(e, e.getFullReport(MomNodeException.SHOW_PATH));
         }
      }
      // Re-encodes the output only if it was decoded above, which happens only for non-BYTES
      // output parameters.
      if (getOutputFileRegion().isDecoded()) {
         getOutputFileRegion().encode();
      }

      inputFR = null;
   }

   @Override
   public DadNode getOnlyInputDadNode() {
      return _delegateTester.getOnlyInputDadNode();
   }

   @Override
   public DadNode getOnlyOutputDadNode() {
      return _delegateTester.getOnlyOutputDadNode();
   }

   @Override
   public AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile) {
      return _delegateTester.getAssemblerProvider(inputFile);
   }

   @Override
   public boolean testHasSingleBinaryInput() {
      return _delegateTester.testHasSingleBinaryInput();
   }

   @Override
   public boolean testHasSingleBinaryOutput() {
      return _delegateTester.testHasSingleBinaryOutput();
   }

   /**
    * Converts one message region to the performer's input parameter type. BYTES passes the content
    * through. STRING decodes a byte[] with the file region's encoding. OBJECT builds a message
    * node and takes a SimpleNode's own value, or converts a structured node with MomToObject. MOM
    * passes the node itself.
    */
   private Object makeInputObject(MomNodeRegion inputMNR) {
      Object inputDataProvided = inputMNR.getContent();
      Object inputObject;
      ServicePerformer.ParameterType parameterType = _performer.getInputParameterType();
      switch (parameterType) {
         case BYTES:
            inputObject = inputDataProvided;
            break;
         case STRING:
            if (inputDataProvided instanceof byte[]) {
               inputObject = inputMNR.getFileRegion().decodeFragment((byte[])inputDataProvided);
            }
            else
               inputObject = inputDataProvided;
            break;
         case OBJECT:
            try {
               MomNode mn = inputMNR.createMomNode(_useDefaults);
               if (mn instanceof SimpleNode)
                  inputObject = ((SimpleNode) mn).getObjectValue();
               else
                  inputObject = MomToObject.makeObject(mn);
            }
            catch (ParseException e) {
               // rethrowParseException is expected to throw. The throw after it leaves inputObject
               // definitely assigned for the compiler and fails loudly if the helper returns.
               rethrowParseException(e);
               throw new IllegalStateException("rethrowParseException did not throw");
            }
            catch (DataException e) {
               rethrowDataException(e);
               throw new IllegalStateException("rethrowDataException did not throw");
            }
            break;
         case MOM:
            try {
               inputObject = inputMNR.createMomNode(_useDefaults);
            }
            catch (ParseException e) {
               rethrowParseException(e);
               throw new IllegalStateException("rethrowParseException did not throw");
            }
            break;
         default:
            throw new IllegalStateException("Test Tool does not support input parameter type " + parameterType);
      }
      return inputObject;
   }

   /**
    * Used when there is no single input DadNode, so the whole test region's data is the input.
    * OBJECT and MOM need a message definition to build a node, so they are rejected as a foreseen
    * failure.
    */
   private Object makeInputObject(TestRegion tr) {
      FileRegion fr = tr.getFileRegion();
      Object inputDataProvided = tr.getData();
      Object inputObject;
      ServicePerformer.ParameterType parameterType = _performer.getInputParameterType();
      switch (parameterType) {
         case BYTES:
            inputObject = inputDataProvided;
            break;
         case STRING:
            if (inputDataProvided instanceof byte[]) {
               inputObject = fr.decodeFragment((byte[])inputDataProvided);
            }
            else
               inputObject = inputDataProvided;
            break;
         case OBJECT:
         case MOM:
            throw new ForeseenRuntimeException("Test Tool does not support input parameter type " + parameterType + " with expose entire group");
         default:
            throw new IllegalStateException("Test Tool does not support input parameter type " + parameterType);
      }
      return inputObject;
   }

   /**
    * The serializer that the output file region picks for the produced node's DadNode supplies the
    * encoding basis and the serialization properties used below.
    */
   private void writeOutputObject(ServicePerformer.MomNodeWrapper mnw, MomNodeRegion outputMNR) throws WriteMessageContentException {
      ServicePerformer.ParameterType parameterType = _performer.getOutputParameterType();
      MomNode momNode = mnw.getMomNode();
      MomNodeSerializer mnsz = getOutputFileRegion().getMomNodeSerializer(momNode.getDadNode());
      RegionEncodingBasis encodingBasis = mnsz.getSerializationEncodingBasis();
      SerializationProperties serializationProperties = mnsz.getSerializationProperties();

      switch (parameterType) {
         case BYTES: {
            byte bytes[] = (byte []) mnw.getValue();
            // BYTES output is adjusted after formatting. For XML properties, the test-data line
            // separator is also trimmed from the bytes.
            bytes = SerializationUtils.adjustAfterFormat(bytes, serializationProperties);
            if (serializationProperties == SerializationProperties.XML) {
               bytes = ByteArrayUtils.trim(bytes, TraceTester.getTestDataLineSeparator().getBytes());
            }
            outputMNR.setContent(bytes);
            break;
         }

         case STRING: {
            String s = (String) mnw.getValue();
            s = SerializationUtils.adjustAfterFormat(s, serializationProperties);

            // STRING output is encoded to bytes only for a binary region; a text region stores the
            // string directly.
            if (encodingBasis == RegionEncodingBasis.BINARY) {
               outputMNR.setContent(outputMNR.getFileRegion().encodeFragment(s));
            }
            else
               outputMNR.setContent(s);
            break;
         }

         case OBJECT:
         case MOM:
            outputMNR.setFromMomNode(momNode);
            break;

         default:
            throw new IllegalStateException("Test Tool does not support output parameter type " + parameterType);
      }

      // If the produced node has exceptions, REPORT mode attaches the wrapper's report and sets a
      // thread-local message. Other modes attach the performer's report only when the serialized
      // form does not already contain one, so it is not written twice.
      if (momNode.hasExceptions()) {
         switch (_performer.getOutputValidation()) {
            case REPORT:
               outputMNR.setErrorReport(mnw.getErrorReport());
               setThreadLocalErrorMessage("Output Message is invalid");
               break;
            default:
               if (!outputMNR.getMomNodeSerializer().serializedFormIncludesErrorReport()) {
                  outputMNR.setErrorReport(_performer.getErrorReport(momNode));
               }
               break;
         }
      }
   }

   /**
    * Strategy that runTest and the overridden structural queries forward to, one implementation
    * per performer kind.
    */
   private interface DelegateTester {
      AssemblerProvider getAssemblerProvider(boolean inputFile);
      boolean testHasSingleBinaryInput();
      boolean testHasSingleBinaryOutput();
      DadNode getOnlyInputDadNode();
      DadNode getOnlyOutputDadNode();
      void doDelegateTest(TestRegion inputTR, TestRegion outputTR, RuntimeContext context) throws ActionException, UnrecognizedMessageException, ParseException, ValidationFailureException, InvalidConfigFileException, WriteMessageContentException;
   }

   private class SingleMessageServiceDelegate implements DelegateTester {

      @Override
      public AssemblerProvider getAssemblerProvider(boolean inputFile) {
         return new BasicAssemblerProvider(ExposedServiceOperationTester.this, inputFile);
      }

      @Override
      public DadNode getOnlyInputDadNode() {
         // The input DadNode fixed by the operation. It may be null, and doDelegateTest and
         // testHasSingleBinaryInput both branch on that.
         return getPerformer().getFixedDadNodeFromOperation();
      }

      @Override
      public DadNode getOnlyOutputDadNode() {
         return getPerformer().getOutputDadNode();
      }

      @Override
      public boolean testHasSingleBinaryInput() {
         // With no fixed input node, the input counts as binary only when the serialization
         // instruction is RAW and the operation's input message group lacks string content;
         // otherwise the node's serializer decides.
         MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(ExposedServiceOperationTester.this, true);
         DadNode dn = getOnlyInputDadNode();
         if (dn == null) {
            SingleMessageService sms = getPerformer();
            MessageDefinitionGroup mdg = sms.getInputMDGForOperation();

            return (szi.getType() == MomNodeSerializationInstruction.Type.RAW) && !MessageContentFactory.supportStringContent(mdg);
         }
         else {
            MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
            return sz.getSerializationProperties().getRegionEncodingBasis() == RegionEncodingBasis.BINARY;
         }
      }

      @Override
      public boolean testHasSingleBinaryOutput() {
         // With no single output node, the output is never reported as single binary.
         DadNode dn = getOnlyOutputDadNode();
         if (dn == null)
            return false;
         MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(ExposedServiceOperationTester.this, false);
         MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
         return sz.getSerializationProperties().getRegionEncodingBasis() ==  RegionEncodingBasis.BINARY;
      }

      @Override
      public void doDelegateTest(TestRegion inputTR, TestRegion outputTR, RuntimeContext context) throws ActionException, UnrecognizedMessageException, ParseException, ValidationFailureException, InvalidConfigFileException, WriteMessageContentException {

         // With a known output node, skeleton regions are created. Otherwise one empty child is
         // appended so that getLastChild below has a region to match.
         if (getOnlyOutputDadNode() != null) {
            outputTR.createSkeletonDadNodeRegions();
         }
         else {
            outputTR.appendNewChild();
         }
         // The service is run _timingRepetitions times, and the input object is rebuilt on every
         // pass.
         for (int x = 0; x < _timingRepetitions; ++x) {
            checkForCancellation();

            Object input;
            if (getOnlyInputDadNode() != null) {
               // A fixed input requires exactly one DadNode region holding exactly one message
               // region. The test number in the message is the output child count: for the third
               // input region, runTest has already appended three output children, so it reads 3.
               if (inputTR.getChildCount() != 1 || inputTR.getLastChild().getChildCount() != 1) {
                  throw new WrongNumberInputsException("SingleMessageService should have a single input in the test data for test " + getOutputFileRegion().getChildCount());
               }
               DadNodeRegion inputDNR = inputTR.getLastChild();
               MomNodeRegion inputMNR = inputDNR.getLastChild();
               input = makeInputObject(inputMNR);
            }
            else {
               input = makeInputObject(inputTR);
            }
            SingleMessageService sms = getPerformer();
            // Element 1 of the returned wrapper array is taken as the output.
            ServicePerformer.MomNodeWrapper outputMNW = sms.performServiceToWrapper(input, context)[1];
            // Only the last repetition's result is written out
            if (x == _timingRepetitions - 1) {
               DadNodeRegion outputDNR = outputTR.getLastChild();
               // Matches the output DadNode region to the node the service actually produced
               // before the message region is appended.
               outputDNR.match(outputMNW.getMomNode().getDadNode());
               MomNodeRegion outputMNR = outputDNR.appendNewChild();
               writeOutputObject(outputMNW, outputMNR);
            }
         }
      }

      private SingleMessageService getPerformer() {
         return (SingleMessageService)_performer;
      }
   }

   private class MessageBasketServiceTester implements DelegateTester {

      @Override
      public AssemblerProvider getAssemblerProvider(boolean inputFile) {
         // Assemblers are built from the basket performer's update definition.
         return new NASAssemblerProvider(inputFile, ((getPerformer()).getUpdateDefinition()), false);
      }

      @Override
      public DadNode getOnlyInputDadNode() {
         UpdateDefinition nas = getPerformer().getUpdateDefinition();
         // There is a single input DadNode only when the update definition has exactly one input
         // definition; otherwise the result is null.
         return (nas.getInputDefinitionCount() == 1) ? nas.getInputDefinition(0).getDadReferee() : null;
      }

      @Override
      public DadNode getOnlyOutputDadNode() {
         UpdateDefinition nas = getPerformer().getUpdateDefinition();
         return (nas.getOutputDefinitionCount() == 1) ? nas.getOutputDefinition(0).getDadReferee() : null;
      }

      @Override
      public boolean testHasSingleBinaryInput() {
         MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(ExposedServiceOperationTester.this, true);
         UpdateDefinition nas = getPerformer().getUpdateDefinition();
         // Single binary input needs exactly one input definition that is not repeating, and that
         // definition's serializer must be binary.
         if (nas.getInputDefinitionCount() != 1 || nas.getInputDefinition(0).getRepeating()) {
            return false;
         }
         else {
            DadNode dn = nas.getInputDefinition(0).getDadReferee();
            MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
            return sz.getSerializationProperties().getRegionEncodingBasis() ==  RegionEncodingBasis.BINARY;
         }
      }

      @Override
      public boolean testHasSingleBinaryOutput() {
         MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(ExposedServiceOperationTester.this, false);
         UpdateDefinition nas = getPerformer().getUpdateDefinition();
         // The same rule applies to output definitions.
         if (nas.getOutputDefinitionCount() != 1 || nas.getOutputDefinition(0).getRepeating()) {
            return false;
         }
         else {
            DadNode dn = nas.getOutputDefinition(0).getDadReferee();
            MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
            return sz.getSerializationProperties().getRegionEncodingBasis() ==  RegionEncodingBasis.BINARY;
         }
      }

      public void doDelegateTest(TestRegion inputTR, TestRegion outputTR, RuntimeContext context) throws ActionException, ParseException, ValidationFailureException, WriteMessageContentException {
         // The output skeleton always follows the update definition, so child i of outputTR
         // corresponds to output definition i.
         outputTR.createSkeletonDadNodeRegions();

         RuleExecutionTimer reTimer = getRuleExecutionTimer();

         for (int x = 0; x < _timingRepetitions; ++x) {
            checkForCancellation();

            // A fresh basket is built from the test data on every repetition, so no run sees state
            // left by the one before.
            MomNodeBasket inBasket = fillBasketFromInputData(inputTR);
            MomNodeBasket outBasket = getPerformer().performService(inBasket, context);
            // When a rule execution timer is present, its times are crunched after each run.
            if (reTimer != null) reTimer.crunchTimes();
            if (x == _timingRepetitions - 1) {
               writeOutputBasket(outBasket, outputTR);
            }
         }
      }

      /**
       * The input shape is validated first. Child i of the test region holds the messages for
       * input definition i. Each message is converted, then placed in slot i, one call per message
       * for repeating slots. With zero children the basket is returned empty.
       */
      private MomNodeBasket fillBasketFromInputData(TestRegion tr) throws InvalidInputDataException, ParseException {
         validateInputTestRegionShape(tr);
         int inputDefCount = tr.getChildCount();
         MomNodeBasket basket = getPerformer().makeInputBasket();
         if (inputDefCount == 0) {
            return basket;
         }
         for (int i = 0; i < inputDefCount; ++i) {
            DadNodeRegion dadNodeRegion = tr.getChildAt(i);
            for (MomNodeRegion mnr : dadNodeRegion.getChildren()) {
               Object o = makeInputObject(mnr);

               if (dadNodeRegion.expectsMultipleChildren()) {
                  getPerformer().putSingleRepeatingNodeFromInput(basket, o, i);
               }
               else {
                  getPerformer().putNodeFromInput(basket, o, i);
               }
            }
         }

         return basket;
      }

      /**
       * Writes one output definition at a time. Each repeat of a repeating definition goes into
       * its own new message region under child i. A non-repeating definition is written only when
       * its node is present, so an absent node leaves that region empty.
       */
      private void writeOutputBasket(MomNodeBasket outBasket, TestRegion outputTR) throws DataStateException, WriteMessageContentException {
         int definitionCount = outBasket.getDefinitionCount();
         for (int i = 0; i < definitionCount; ++i) {

            if (outBasket.isNodeRepeating(i)) {
               int count = outBasket.getNumberOfRepeats(i);
               if (count > 0) {
                  for (int j = 0; j < count; ++j) {
                     MomNode node = outBasket.getRepeatingNode(i, j);
                     ServicePerformer.MomNodeWrapper mnw = getPerformer().wrapMom(node);
                     MomNodeRegion mnr = outputTR.getChildAt(i).appendNewChild();
                     writeOutputObject(mnw, mnr);
                  }
               }
            }
            else {
               MomNode node = outBasket.getNode(i);
               if (node != null) {
                  ServicePerformer.MomNodeWrapper mnw = getPerformer().wrapMom(node);
                  MomNodeRegion mnr = outputTR.getChildAt(i).appendNewChild();
                  writeOutputObject(mnw, mnr);
               }
            }
         }
      }

      private MessageBasketService getPerformer() {
         return (MessageBasketService)_performer;
      }
   }
}
