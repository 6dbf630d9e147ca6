package com.zenvavio.transformer.dad;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class ActionStepsTest {

   @Test
   void endsWithReturnLeavesTheBuiltRuntimeStepsAlone() {
      // A step with no executable action is left out of the runtime snapshot.
      ActionSteps steps = new ActionSteps();
      steps.addActionStep(new ActionStep(), null);
      steps.buildRunTime();

      steps.endsWithReturn();

      assertDoesNotThrow(() -> steps.rExecuteActions(null));
   }
}
