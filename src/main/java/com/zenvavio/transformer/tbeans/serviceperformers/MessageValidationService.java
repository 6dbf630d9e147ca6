/*
 * A message-related service that supports output rules and reports whether each output node is
 * valid. A node is valid exactly when it holds no exceptions. The exposed value is either a plain
 * boolean or, when the output includes a validation report, a ValidationReport with that flag and
 * the wrapper's error report.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.exposedservices.ValidationReport;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNode;

public class MessageValidationService extends MessageBasedService
{
   public DefinitionType getDefinitionType()
   {
      return DefinitionType.MESSAGE_RELATED;
   }

   public RuleSetSupport getRuleSetSupport()
   {
      return RuleSetSupport.OUTPUT;
   }

   /**
    * Boolean.TYPE is the primitive boolean class, matching the unboxed flag returned when no
    * report is included.
    */
   public Class<?> getExposedReturnValueClass()
   {
      return outputIncludesValidationReport() ?
                  ValidationReport.class : Boolean.TYPE;
   }

   protected Object getExposedReturnValue(String inputErrorReport, MomNodeWrapper outputMNW)
   {
      if(outputIncludesValidationReport())
      {
         ValidationReport report = new ValidationReport();
         report.setValid(!outputMNW.getMomNode().hasExceptions());
         report.setErrorReport(outputMNW.getErrorReport());
         return report;
      }
      else return !outputMNW.getMomNode().hasExceptions();
   }

   /**
    * Overrides the validity set by the inherited wrapMom, so items built from this wrapper are
    * valid exactly when the node has no exceptions.
    */
   public MomNodeWrapper wrapMom(MomNode mom) throws DataStateException
   {
      MomNodeWrapper mnw = super.wrapMom(mom);
      mnw.isValid = !mom.hasExceptions();
      return mnw;
   }

}
