/*
 * Reports buffer overflows by format functions only when a call argument holds tainted data.
 * Tainted data comes from a CommonTaintedDataRuleEnforcer passed in through setAdditionalAnalyzer,
 * which must happen before any detection runs. The detector reads the format string to get the
 * interval of indices the call may touch and compares it with the buffer's size. It then reports,
 * for each argument region found in an enabled tracked set, an access one past the array's last
 * index.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.rules.security.CommonTaintedDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CommonTaintedDataUtil;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;

import java.io.InputStream;
import java.util.List;

public class NewSecurityIncorrectFormatOverflowRuleEnforcer extends NewIncorrectFormatOverflowRuleEnforcer implements
    IRequiringAdditionalAnalyzerRuleEnforcer
{
  /**
   * Null until setAdditionalAnalyzer runs, and handleDescriptor dereferences it with no check.
   */
  private CommonTaintedDataRuleEnforcer                _commonTaintedDataRuleEnforcer;

  /**
   * When true, numerical argument regions and tracked sets marked NUMERICAL are skipped, so no
   * violation comes from them.
   */
  private final boolean/*                                */_isNumericalDataNotTainted;

  public NewSecurityIncorrectFormatOverflowRuleEnforcer(InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters,
    IRuleDescriptor descr)
  {
    super(bufferOverflowModel, stringSizeModel, parameters, descr);
    _isNumericalDataNotTainted = parameters.getBooleanValue("isNumericalDataNotTainted");
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state)
  {
    return new NewSecurityIncorrectFormatOverflowViolationDetector(state);
  }

  @Override
  public void setAdditionalAnalyzer(IRuleEnforcer enforcer)
  {
    // The cast throws ClassCastException if the given enforcer is of any other type.
    _commonTaintedDataRuleEnforcer = (CommonTaintedDataRuleEnforcer) enforcer;
  }

  private class NewSecurityIncorrectFormatOverflowViolationDetector extends NewIncorrectFormatOverflowViolationDetector
  {
    protected NewSecurityIncorrectFormatOverflowViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }

    @Override
    protected void handleDescriptor(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering)
    {
      final List<TrackedSet> trackedDatas = _commonTaintedDataRuleEnforcer.getTrackedSets();
      // A list of exactly one tracked set ends the check here; an empty list passes this test, but
      // the loop below then reports nothing.
      if(trackedDatas.size() == 1)
      {
        return;
      }
      final IMethodCall methodCall = methodEntering.getMethodCall();
      final PathSimulationState state = getPath().getSimulationState();

      final ISimpleExpression buffer = singleDescriptor.getBuffer(methodCall);
      final ISimpleExpression formatStringExpr = singleDescriptor.getNumberOfElements(methodCall);
      // Null when the expression is not an lvalue or the format string's beginning cannot be read.
      final ArrayOverflowRuleEnforcer.Interval formatStringInterval = getInterval(formatStringExpr, singleDescriptor);

      // ZERO_ZERO counts as undetermined, as the existing comment's sprintf case shows, so it is
      // skipped like a null interval.
      if(formatStringInterval == null || !(buffer instanceof ILValue) ||
          /*inteval is not properly determined means a little bit too much possibilities(not the real problem)
           * example: in case of sprintf(buffer,"%s","123456789012345678901234567890")
           */
          formatStringInterval.equals(ArrayOverflowRuleEnforcer.Interval.ZERO_ZERO) /* in order to prevent errors*/)
      {
        return;
      }
      IModelGeneralType bufferDeclType = singleDescriptor.getBufferElementType(methodCall);
      if(bufferDeclType == null)
      {
        return;
      }

      final ILValue bufferLVal = (ILValue) buffer;

      ArrayOverflowRuleEnforcer.Interval arrayInterval = getArrayInterval(bufferLVal, true).getFirst();
      long pointerShallowSize = getPointerSizeShallowForMultidimensionalArray(bufferLVal);
      // The raw array interval is adjusted with the component size of the buffer's element type
      // and the shallow pointer size before comparison.
      ArrayOverflowRuleEnforcer.Interval updatedArrayInterval = getUpdatedArrayInterval(arrayInterval, UModelGeneralType.getArrayComponentSize(bufferDeclType), pointerShallowSize);

      // Continues only when the adjusted array interval is fully determined and the format
      // string's highest index exceeds its high index.
      if(!updatedArrayInterval.isFullyDetermined() ||
          /* Array size is not determined, nothing to do*/
          !isGreater(formatStringInterval._highIndex, updatedArrayInterval._highIndex) /* HIGH that may contain is under HIGH index of array*/)
      {
        return;
      }

      // This check uses the unadjusted array interval, not the updated one.
      if(isGreater(formatStringInterval._lowIndex, arrayInterval._highIndex) /*all elements are over array limit*/)
      {
        return;
      }

      // The cast requires the array's high index to be an IntegerConstant. For a 10 element buffer
      // the high index is 9, so the reported interval is [10, 10].
      final int arayHighMaxIndex = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._highIndex);
      final ArrayOverflowRuleEnforcer.Interval high = new ArrayOverflowRuleEnforcer.Interval(arayHighMaxIndex + 1, arayHighMaxIndex + 1/* this is the current high index*/);

      for(ISimpleExpression expr : methodCall.getParameters())
      {
        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), expr);
        // && binds tighter than ||, so the numerical test applies only when the flag is set;
        // arguments with no region are always skipped.
        if(region == null || _isNumericalDataNotTainted && CommonTaintedDataUtil.isNumerical(region, expr, state))
        {
          continue;
        }

        for(TrackedSet set : trackedDatas)
        {
          if((_isNumericalDataNotTainted) && Boolean.TRUE == set.getValue("NUMERICAL"))
          {
            // do not create violation
            continue;
          }

          if(!set.contains(region))
          {
            continue;
          }

          // The DESCRIPTOR value gives the tainted data category, whose enabled state is checked
          // against this enforcer's rule parameters.
          Object clonedDescriptor = set.getValue("DESCRIPTOR");
          if(clonedDescriptor == null)
          {
            continue;
          }

          TaintedDataCategory.ParameterizableTaintedDataCategory model = CommonTaintedDataUtil.getCategory(clonedDescriptor);

          if(!LanguageTaintedDataModelFactory.isEnabled(NewSecurityIncorrectFormatOverflowRuleEnforcer.this.getRuleParameters(), model))
          {
            continue;
          }
          // The message and violation are built inside the supplier, so that work is done only
          // when addViolationIfNeeded asks for it.
          addViolationIfNeeded(methodEntering, arrayInterval, high, -1, () -> {
            String sMessage = constructMessage(//
                bufferLVal, //
                formatStringExpr, //
                pointerShallowSize, //
                arrayInterval, //
                high, //
                false, //
                singleDescriptor.getBufferElementType(methodCall),//
                methodEntering.getTargetMethod().getName() //
            );

            // The set's NO_OF_OMITTED_ELEMENTS value, unboxed to int, selects the path attached to
            // the violation.
            int noOfOmittedElements = (int) set.getValue("NO_OF_OMITTED_ELEMENTS");

            return createViolation(//
                sMessage, //
                formatStringExpr, //
                null, //
                getPath(noOfOmittedElements), //
                null //
            );
          });
        }
      }
    }

    /**
     * Follows the lvalue to its scalar region, then to the array it points at, and reads the known
     * beginning of that string. Destination buffers get the sprintf interval, others the scan
     * interval; any other case yields null.
     */
    private ArrayOverflowRuleEnforcer.Interval getInterval(ISimpleExpression formatStringExpr, BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor)
    {
      ArrayOverflowRuleEnforcer.Interval formatStringInterval = null;
      // evaluate format string

      if(formatStringExpr instanceof ILValue)
      {
        Region reference = USimulationState.getRegionNoListening(getSimulationContext(), (ILValue) formatStringExpr);
        // The cast requires the lvalue's region to be a ScalarRegion.
        final ArrayRegion arrayRegion = USimulationState.getArrayReferenceTarget(getSimulationContext(), (ScalarRegion) reference);
        String sFormatString = UStringsSimulation.getStringBeginning(arrayRegion, getSimulationContext());
        if(sFormatString != null)
        {
          if(singleDescriptor.isDestinationBuffer())
          {
            formatStringInterval = getIndexIntervalForSprintfFunction(singleDescriptor, sFormatString/* format string */, true);
          }
          else
          {
            formatStringInterval = getIndexIntervalForScanFunction(singleDescriptor, sFormatString/* input string */);
          }
        }
      }
      return formatStringInterval;
    }

    @Override
    protected String getStringIndexInterval(ArrayOverflowRuleEnforcer.Interval arrayInterval, ArrayOverflowRuleEnforcer.Interval interval, ISimpleExpression buffer)
    {
      // Only the low index of the given interval is printed, so the [10, 10] interval built above
      // shows as "10".
      return Integer.toString(ArrayOverflowRuleEnforcer.getInt((IntegerConstant) interval._lowIndex));
    }
  }
}
