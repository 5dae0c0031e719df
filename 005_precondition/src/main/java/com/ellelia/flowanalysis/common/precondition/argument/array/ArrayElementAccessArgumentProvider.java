/*
 * Chooses which array element access argument to build from the global method-call description
 * setting, so callers get one of the two representations without knowing which.
 */
package com.ellelia.flowanalysis.common.precondition.argument.array;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

public class ArrayElementAccessArgumentProvider
{
  public static final Argument createArrayElementAccessArgument(VariableDescriptionArgument arrayArgument,
                                                                Argument indexArgument,
                                                                IModelGeneralType type,
                                                                ConditionCreatorDataPack dataPack)
  {
    if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      Trace trace = dataPack.getTrace();
      // The current trace stack size becomes the call number, tying the new argument to the depth
      // at which it was created.
      int callNumber = trace.getTraceStackSize();

      ArrayElementAccessArgumentNew argument =
        new ArrayElementAccessArgumentNew(arrayArgument, indexArgument, type, callNumber);

      // Only the new form is registered with the trace; the data pack is not read on the other
      // branch.
      trace.putArrayElementAccessArgument(argument);

      return argument;
    }
    
    return new ArrayElementAccessArgumentOld(arrayArgument, indexArgument, type);
  }
}
