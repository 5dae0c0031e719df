/*
 * Checks index expressions, both on array accesses and on modelled container index calls, and
 * reports those whose simulated value may be negative or has no known upper bound. The enforcer
 * builds two method matchers from the model streams. After each simulated path element, its
 * detector gathers ContainerData items and classifies each index with getUpperRange and
 * getBottomRange, using the simulation state, its facts and the inequalities graph. The rule state
 * collects pairs of unknown values and their upper bounds from the graph, and return values of
 * modelled upper-range functions are stored in tracked sets bound to the container's region. Each
 * container-and-index-value pair is reported at most once per suspicious point.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Rule enforcer that walks every path starting at a method leader and plugs in its own detector
 * and rule state through the two factory overrides.
 */
public class ValidRangeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
  /**
   * Matches calls modelled as container index operators; the affected element of a match is the
   * index argument.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _containerMatcher;
  /**
   * Matches calls modelled as returning an array's upper index range; their return value is
   * recorded as a valid bound for the container.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _arrayUpperBoundMethodMatcher;

  /**
   * Hash codes of container-expression and index-value pairs already reported; cleared when a
   * suspicious point finishes, so deduplication only spans one point.
   */
  private Set<Integer> _violations = new HashSet<>();

  /**
   * When false, only container index calls are checked and plain array element accesses are
   * ignored.
   */
  private boolean _bReportOnArray;

  /**
   * The streams are read once here to build both matchers; each interpreter binds a model aspect
   * id to the key name it reads from the model.
   */
  public ValidRangeRuleEnforcer(InputStream streams[] , ParameterizableMap parameters , IRuleDescriptor descriptor)
  {
    super(parameters , descriptor);
    IModelInterpreter aModelInterpreters[] = {
        new SingleAffectedValueInterpreter(ModelAspectId.CONTAINER_ARRAY_INDEX ,
            "index_array_operator") ,
        new SingleAffectedValueInterpreter(ModelAspectId.ARRAY_INDEX_UPPER_RANGE_FUNCTION ,
            "array_upper_range_function")};
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(streams ,
        aModelInterpreters);
    _containerMatcher = new MethodCallMatcher(builder.getModeler(
        ModelAspectId.CONTAINER_ARRAY_INDEX));
    _arrayUpperBoundMethodMatcher = new MethodCallMatcher(
        builder.getModeler(
            ModelAspectId.ARRAY_INDEX_UPPER_RANGE_FUNCTION));
    // Boolean.TRUE.equals treats a missing (null) parameter as false.
    _bReportOnArray = Boolean.TRUE.equals(parameters.getBooleanValue("reportOnArray"));
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state)
  {
    return new ValidRangeViolationDetector(state);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath , ITrackedSetFactory trackedSetFactory)
  {
    return new ValidRangeRuleState(startingPath , trackedSetFactory);
  }

  /**
   * Resets deduplication so the same pair can be reported again for the next suspicious point.
   */
  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint)
  {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    _violations.clear();
  }

  /**
   * Runs after each simulated element, records upper bounds returned by modelled functions and
   * emits violations for unsafe indexes.
   */
  class ValidRangeViolationDetector
  extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {

    protected ValidRangeViolationDetector(RuleState ruleState)
    {
      super(ruleState);
    }

    /**
     * Order matters: super updates the simulation first, then a method exit stores its returned
     * bound, then analyze refreshes the bound pairs, so the checks below see the newest state.
     * Macro elements still update state but are never reported.
     */
    @Override
    public void postSimulation(IPathElement postSimulationElement)
    {
      super.postSimulation(postSimulationElement);
      if (postSimulationElement instanceof MethodExit)
      {
        checkMethodExiting((MethodExit) postSimulationElement);
      }
      ((ValidRangeRuleState) getState()).analyze();
      if (UCfeFlags.testFlag(postSimulationElement.getCfgElement() , UCfeFlags.MACROS))
      {
        return;
      }
      // report only at the top level of the call stack
      int nCallStackSize = getPath().getForwardContext().getCallStack().size();
      // The entered method already counts on the call stack, so one frame is subtracted and a call
      // made from the top-level method is still checked.
      if (postSimulationElement instanceof MethodEntering)
      {
        nCallStackSize--;
      }
      if (nCallStackSize != 0)
      {
        return;
      }

      // Each item gets fresh visited and ignored collections, so cycle guards never leak between
      // indexes.
      for (ContainerData containerData : getContainerData(postSimulationElement))
      {
        PathSimulationState simulationState = getPath().getSimulationState();
        UpperRange upperRange = getUpperRange(containerData ,
            new ArrayList<Value>() , simulationState , new HashSet<Value>());
        BottomRange bottomRange = getBottomRange(containerData , upperRange , simulationState ,
            new HashSet<UnknownValue>());
        // A bound that exists only on a cast's source still counts as an upper bound here.
        boolean bHasUpperRange = upperRange.equals(UpperRange.HAS_UPPER_RANGE) ||
            upperRange.equals(UpperRange.CAST_SOURCE_HAS_UPPER_RANGE);
        boolean bCanBeNegative = bottomRange.equals(BottomRange.IS_NEGATIVE) ||
            bottomRange.equals(BottomRange.CAN_BE_NEGATIVE);
        // A violation is raised when the index may be negative, lacks an upper bound, or both;
        // getMessage picks the wording.
        if (bCanBeNegative || !bHasUpperRange)
        {
          String sIndex = null;
          // Integer constants are printed as their int value; any other index goes through the
          // expression dumper.
          if (containerData._indexExpression instanceof IntegerConstant)
          {
            IntegerConstant integerConstant = (IntegerConstant) containerData._indexExpression;
            sIndex = String.valueOf(integerConstant.getValue().intValue());
          }
          else
          {
            sIndex = UExpressionDumper.getPresentationForExpression(getPath() ,
                containerData._indexExpression);
          }
          String sContainer = UExpressionDumper.getPresentationForExpression(getPath() ,
              containerData._containerExpression);
          // _indexValue was already resolved by getIndexValue inside getUpperRange, so the key
          // uses the simulated value and not only the expression.
          int nHashCode = java.util.Arrays.hashCode(new Object[] {containerData._containerExpression,
              containerData._indexValue});
          if (_violations.add(nHashCode))
          {
            // The path is cloned so that further simulation does not change the path stored in the
            // violation.
            FlowPath violationPath = getPath().clone();
            addUniqueViolation(new Violation(new FinishedFlowPath(violationPath) ,
                violationPath.getViolationBeginningPointer() , ValidRangeRuleEnforcer.this ,
                getMessage(bottomRange , bHasUpperRange , sIndex , sContainer ,
                    containerData._bIsContainer) , 'P'));
          }
        }
      }
    }

    /**
     * When a call matching the upper-range model exits, the value it assigned to its result
     * variable is stored as a known bound for the container it acts on; getUpperRange later treats
     * an index holding exactly that value as bounded.
     */
    private void checkMethodExiting(MethodExit methodExiting)
    {
      ILValue returnedValue = methodExiting.getMethodCall().getDefinedVariable();
      // Calls whose result is not assigned to a variable give no value to record.
      if (returnedValue == null)
      {
        return;
      }
      Region correctUpperBound = USimulationStateReading.getRegion(getPath().getSimulationState() ,
          returnedValue);
      Value correctUpperBoundValue = correctUpperBound != null
          ? USimulationStateReading.getRegionValue(getPath().getSimulationState() ,
              correctUpperBound)
              : null;
          if (correctUpperBoundValue == null)
          {
            return;
          }
          UAffectedElement.invokeActionOnAffectedElement(_arrayUpperBoundMethodMatcher ,
              methodExiting.getMethodCall() ,
              getState() ,
              new AbstractAffectedElementListener()
          {

            @Override
            public void performAction(ILValue lvalue , Region thisContainerRegion)
            {
              // Reuses the tracked set already bound to this container region; otherwise the first
              // empty set is claimed and bound to it.
              TrackedSet trackedSet = getState().getFirstContainsTrackedSet(thisContainerRegion);
              if (trackedSet == null)
              {
                trackedSet = getState().getFirstEmptyTrackedSet();
                trackedSet.add(thisContainerRegion);
              }
              trackedSet.addEmptyValue(correctUpperBoundValue);
            }
          });
    }

    /**
     * Chooses the message pattern: 0 for possibly negative and no upper bound, 1 for can be
     * negative, 2 for is negative, and otherwise 4 for container calls or 3 for arrays when only
     * the upper bound is missing. For example, CANNOT_BE_NEGATIVE with no upper bound on a
     * container call gives pattern 4. The last parameter receives the ContainerData _bIsContainer
     * flag.
     */
    private String getMessage(BottomRange bottomRange , boolean bHasUpperRange , String sIndex ,
        String sContainer , boolean bIsFromDefinition)
    {
      if ((bottomRange.equals(BottomRange.IS_NEGATIVE) ||
          bottomRange.equals(BottomRange.CAN_BE_NEGATIVE)) && !bHasUpperRange)
      {
        return UFormat.format(getDescriptor().getErrorMessagePatterns()[0] ,
            new Object[] {sContainer , sIndex});
      }
      if (bottomRange.equals(BottomRange.CAN_BE_NEGATIVE))
      {
        return UFormat.format(getDescriptor().getErrorMessagePatterns()[1] ,
            new Object[] {sContainer , sIndex});
      }
      if (bottomRange.equals(BottomRange.IS_NEGATIVE))
      {
        return UFormat.format(getDescriptor().getErrorMessagePatterns()[2] ,
            new Object[] {sContainer , sIndex});
      }
      return bIsFromDefinition
          ? UFormat.format(getDescriptor().getErrorMessagePatterns()[4] ,
              new Object[] {sContainer , sIndex})
              : UFormat.format(getDescriptor().getErrorMessagePatterns()[3] ,
                  new Object[] {sContainer , sIndex});
    }

    /**
     * Returns the indexes to check for one element: container index calls on method entry, and,
     * when array reporting is on, array accesses among the defined variables and the accessed
     * values.
     */
    private List<ContainerData> getContainerData(IPathElement postSimulationElement)
    {
      List<ContainerData> result = new ArrayList<ContainerData>();
      if (postSimulationElement instanceof MethodEntering)
      {
        final IMethodCall methodCall = ((MethodEntering) postSimulationElement).getMethodCall();
        UAffectedElement.invokeActionOnAffectedElement(_containerMatcher ,
            methodCall ,
            getState() ,
            new AbstractAffectedElementListener()
        {

          // Only negative constants are kept; a non-negative constant would come out bounded and
          // not negative, so it could never be reported.
          public void performAction(ISimpleExpression expression , Region region)
          {
            if (expression instanceof IntegerConstant)
            {
              IntegerConstant constant = (IntegerConstant) expression;
              if (constant.getValue().intValue() < 0)
              {
                result.add(new ContainerData(constant , methodCall.getTargetObject() , true));
              }
            }
          }

          // Lvalue indexes are always kept; the call's target object is the container.
          @Override
          public void performAction(ILValue lvalue , Region thisContainerRegion)
          {
            result.add(new ContainerData(lvalue , methodCall.getTargetObject() , true));
          }
        });
      }
      if (!_bReportOnArray)
      {
        return result;
      }
      if (postSimulationElement instanceof IDefinition)
      {
        IDefinition definition = (IDefinition) postSimulationElement;
        for (ILValue definedVariable : definition.getDefinedVariables())
        {
          addContainerData(result , definedVariable);
        }
      }
      // Method exit elements are skipped for accessed values.
      if (!(postSimulationElement instanceof MethodExit))
      {
        for (ISimpleExpression expression : postSimulationElement.getCfgElement().getAccessedValues())
        {
          addContainerData(result , expression);
        }
      }
      return result;
    }

    /**
     * Adds the access, then recurses into its array and its index, so nested accesses are found.
     * For a[i][j]: (j, a[i]) is added first, then (i, a) from the array part, and j adds nothing.
     */
    private void addContainerData(List<ContainerData> containers , IExpression expression)
    {
      if (expression instanceof ArrayElementAccess)
      {
        ArrayElementAccess arrayElementAccess = (ArrayElementAccess) expression;
        ITyped index = arrayElementAccess.getIndex();
        ILValue array = arrayElementAccess.getArray();
        containers.add(new ContainerData(index , array));
        addContainerData(containers , array);
        addContainerData(containers , index);
      }
    }

    /**
     * Classifies the index as bounded, bounded only through a cast source, or unbounded. Concrete
     * values count as bounded. Unknown values count as bounded when any of these holds: they are a
     * returned bound in the container's tracked set, every operand of a defining binary fact is
     * bounded, a cast source is bounded, a recorded pair bounds them by a value that is not
     * ignored, or the inequalities graph has a bound outside ignoredValues. visitedValues stops
     * cycles by treating a revisit as unbounded.
     */
    private UpperRange getUpperRange(final ContainerData containerData ,
        List<Value> visitedValues , PathSimulationState simulationState ,
        final Set<Value> ignoredValues)
    {
      Value value = containerData.getIndexValue(simulationState);
      if ((value == null) || visitedValues.contains(value))
      {
        return UpperRange.DOES_NOT_HAVE_UPPER_RANGE;
      }
      if (!(value instanceof UnknownValue))
      {
        return UpperRange.HAS_UPPER_RANGE;
      }
      visitedValues.add(value);
      UnknownValue unknownValue = (UnknownValue) value;
      Region containerRegion = containerData.getContainerRegion(simulationState);
      TrackedSet trackedSet = containerRegion != null
          ? getState().getFirstContainsTrackedSet(containerRegion)
              : null;
          // Hit when the index equals a value stored by checkMethodExiting for this container.
          if ((trackedSet != null) && trackedSet.containsKey(unknownValue))
          {
            return UpperRange.HAS_UPPER_RANGE;
          }

          // Only facts that define this value (value on the left-hand side) are followed.
          Set<BinaryExpressionFact> binaryExpressionFacts = new HashSet<>();
          Set<CastExpressionFact> castExpressionFacts = new HashSet<>();
          for (IFact fact : simulationState.getFacts(unknownValue))
          {
            if (fact instanceof BinaryExpressionFact)
            {
              if (((BinaryExpressionFact) fact).getLeftHandSide().equals(unknownValue))
              {
                binaryExpressionFacts.add((BinaryExpressionFact) fact);
              }
            }
            if (fact instanceof CastExpressionFact)
            {
              if (((CastExpressionFact) fact).getLeftHandSide().equals(unknownValue))
              {
                castExpressionFacts.add((CastExpressionFact) fact);
              }
            }
          }
          // Example: x = i + 1 with i < n in the graph; operand i is bounded by n and constant 1
          // is concrete, so x counts as bounded.
          for (BinaryExpressionFact binFact : binaryExpressionFacts)
          {
            // While its operands are checked, the value itself is ignored, so an operand bounded
            // only by x, as in i < x, does not prove x bounded.
            ignoredValues.add(unknownValue);
            boolean bAllOperandsHasUpperBound = true;
            for (Value operandValue : binFact.getExpression().getOperands())
            {
              ignoredValues.add(operandValue);
              // Built with a resolved value and no expression, so getIndexValue returns the
              // operand directly and the unsigned flag stays false.
              ContainerData binContainerData = new ContainerData(null , operandValue ,
                  containerData._containerExpression , containerData._bIsContainer);
              if (getUpperRange(binContainerData , visitedValues , simulationState , ignoredValues)
                  .equals(UpperRange.DOES_NOT_HAVE_UPPER_RANGE))
              {
                bAllOperandsHasUpperBound = false;
                break;
              }
            }
            ignoredValues.remove(unknownValue);
            if (bAllOperandsHasUpperBound)
            {
              return UpperRange.HAS_UPPER_RANGE;
            }
          }
          for (CastExpressionFact castExpressionFact : castExpressionFacts)
          {
            ContainerData castContainerData = new ContainerData(null ,
                castExpressionFact.getOperand() , containerData._containerExpression ,
                containerData._bIsContainer);
            UpperRange castUpperRange = getUpperRange(castContainerData , visitedValues ,
                simulationState , ignoredValues);
            if (castUpperRange.equals(UpperRange.HAS_UPPER_RANGE) ||
                castUpperRange.equals(UpperRange.CAST_SOURCE_HAS_UPPER_RANGE))
            {
              return UpperRange.CAST_SOURCE_HAS_UPPER_RANGE;
            }
          }
          // Pairs gathered by analyze across the path may hold bounds the current graph query
          // would not return.
          for (Pair<UnknownValue , Value> pair : ((ValidRangeRuleState) getState())._unknownValuesWithUpperBound)
          {
            if (pair.getFirst().equals(unknownValue) && !ignoredValues.contains(pair.getSecond()))
            {
              return UpperRange.HAS_UPPER_RANGE;
            }
          }

          if (simulationState.getInequalitiesGraph().hasAnyUpperBound(unknownValue , ignoredValues))
          {
            return UpperRange.HAS_UPPER_RANGE;
          }
          return UpperRange.DOES_NOT_HAVE_UPPER_RANGE;
    }

    /**
     * Classifies the lower side of the index. A missing value is treated as possibly negative. A
     * negative constant counts as negative only for container calls or in aggressive mode. For an
     * unknown value, the graph's highest lower bound decides, and no bound at all means it can be
     * negative.
     */
    private BottomRange getBottomRange(ContainerData containerData , UpperRange upperRange ,
        PathSimulationState simulationState , Set<UnknownValue> ignoredCastOperands)
    {
      // This call also sets _bIsUnsignedIndexType on the first resolution, which getUpperRange
      // already triggered, so the flag is valid in the checks below.
      Value value = containerData.getIndexValue(simulationState);
      if (value == null)
      {
        return BottomRange.CAN_BE_NEGATIVE;
      }
      if ((value instanceof NumericConstant) &&
          ((NumericConstant) value).getNumber().intValue() < 0)
      {
        return isAggressiveMode() || containerData._bIsContainer
            ? BottomRange.IS_NEGATIVE
                : BottomRange.CANNOT_BE_NEGATIVE;
      }
      // An unsigned temporary, or an operand with no expression, that is not directly bounded is
      // judged by its cast source. For example, an unsigned temporary cast from a signed int is
      // checked again with signed rules, against the int's lower bound.
      if (containerData._bIsUnsignedIndexType && !upperRange.equals(UpperRange.HAS_UPPER_RANGE) &&
          (value instanceof UnknownValue) &&
          ((containerData._indexExpression instanceof TemporaryVariable) ||
              (containerData._indexExpression == null)))
      {{
        // follow the cast back to its source operand and judge it by the source type
        ignoredCastOperands.add((UnknownValue) value);
        // Only the first matching cast is followed; operands already visited are skipped, which
        // stops cycles.
        for (Iterator<IFact> iterator =
            simulationState.getFacts((UnknownValue) value).iterator() ; iterator.hasNext();)
        {
          IFact fact = iterator.next();
          if (fact instanceof CastExpressionFact)
          {
            CastExpressionFact castExpressionFact = (CastExpressionFact) fact;
            if (castExpressionFact.getLeftHandSide().equals(value) &&
                !ignoredCastOperands.contains(castExpressionFact.getOperand()))
            {
              ContainerData castContainerData = new ContainerData(null ,
                  castExpressionFact.getOperand() , containerData._containerExpression ,
                  containerData._bIsContainer);
              castContainerData._bIsUnsignedIndexType = UModelGeneralType.isUnsigned(castExpressionFact.getSourceType());
              return getBottomRange(castContainerData , upperRange , simulationState ,
                  ignoredCastOperands);
            }
          }
        }
      }
      }
      // Unsigned indexes that are not traced through a cast can never be negative.
      if (containerData._bIsUnsignedIndexType)
      {
        return BottomRange.CANNOT_BE_NEGATIVE;
      }
      if (value instanceof UnknownValue)
      {
        BigInteger lowerBound = simulationState.getInequalitiesGraph()
            .getHighestLowerBound((UnknownValue) value);
        if (lowerBound == null)
        {
          return BottomRange.CAN_BE_NEGATIVE;
        }
        return lowerBound.intValue() < 0 ? BottomRange.IS_NEGATIVE : BottomRange.CANNOT_BE_NEGATIVE;
      }
      // Compared as double so fractional negative constants also count as negative.
      if (value instanceof NumericConstant)
      {
        return ((NumericConstant) value).getNumber().doubleValue() < 0 ? BottomRange.IS_NEGATIVE
            : BottomRange.CANNOT_BE_NEGATIVE;
      }
      return BottomRange.CAN_BE_NEGATIVE;
    }

    /**
     * Graph changes can create new bounds, so the bound pairs are refreshed at once.
     */
    @Override
    public void inequalitiesGraphUpdated()
    {
      super.inequalitiesGraphUpdated();
      ((ValidRangeRuleState) getState()).analyze();
    }

    /**
     * Assertions add inequalities, so the bound pairs are refreshed here too.
     */
    @Override
    public void assertionFound(Value leftValue , Operator operator , Value rightValue)
    {
      super.assertionFound(leftValue , operator , rightValue);
      ((ValidRangeRuleState) getState()).analyze();
    }
  }

  /**
   * CAST_SOURCE_HAS_UPPER_RANGE marks a bound proven only on a cast's source. It is reported like
   * HAS_UPPER_RANGE, but getBottomRange still follows casts for it.
   */
  private enum UpperRange
  {
    CAST_SOURCE_HAS_UPPER_RANGE , HAS_UPPER_RANGE , DOES_NOT_HAVE_UPPER_RANGE ,
  }

  private enum BottomRange
  {
    CAN_BE_NEGATIVE , IS_NEGATIVE , CANNOT_BE_NEGATIVE;
  }

  /**
   * One index to check: its expression or resolved value, its container expression, and whether it
   * comes from a container call. The value and the region are resolved on first use and cached, so
   * later calls return them even for another simulation state.
   */
  class ContainerData
  {

    /**
     * Null for operands built from facts, which carry only _indexValue.
     */
    private ISimpleExpression _indexExpression;
    private Value _indexValue;
    private ISimpleExpression _containerExpression;
    /**
     * Cached region of the container; stays null for non-lvalue containers.
     */
    private Region _containreRegion;
    /**
     * True for container index calls, false for array accesses; it changes the message and the
     * treatment of negative constants.
     */
    private boolean _bIsContainer;
    /**
     * Set while the value is resolved from an lvalue's type, or set directly for cast sources.
     */
    private boolean _bIsUnsignedIndexType;

    /**
     * Used for array accesses, so the container flag is false.
     */
    private ContainerData(ISimpleExpression indexExpression , ISimpleExpression containerExpression)
    {
      this(indexExpression , null , containerExpression , false);
    }

    private ContainerData(ISimpleExpression indexExpression , ISimpleExpression containerExpression ,
        boolean bIsFromDefinition)
    {
      this(indexExpression , null , containerExpression , bIsFromDefinition);
    }

    private ContainerData(ISimpleExpression indexExpression , Value indexValue ,
        ISimpleExpression containerExpression , boolean bIsFromDefinition)
    {
      _indexExpression = indexExpression;
      _containerExpression = containerExpression;
      _indexValue = indexValue;
      _bIsContainer = bIsFromDefinition;
    }

    /**
     * Lvalues resolve through their region in the state, constants resolve to themselves, and any
     * other expression stays null. A failed lookup is not cached, so it is retried on the next
     * call.
     */
    private Value getIndexValue(PathSimulationState simulationState)
    {
      if (_indexValue == null)
      {
        if (_indexExpression instanceof ILValue)
        {
          _bIsUnsignedIndexType = UModelGeneralType.isUnsigned(((ILValue) _indexExpression).getType());
          Region region = USimulationStateReading.getRegion(simulationState ,
              (ILValue) _indexExpression);
          _indexValue = region != null
              ? USimulationStateReading.getRegionValue(simulationState , region)
                  : null;
        }
        if (_indexExpression instanceof IntegerConstant)
        {
          _indexValue = (IntegerConstant) _indexExpression;
        }
      }
      return _indexValue;
    }

    /**
     * Only lvalue containers have a region; the first non-null lookup is kept.
     */
    private Region getContainerRegion(PathSimulationState simulationState)
    {
      if ((_containreRegion == null) && (_containerExpression instanceof ILValue))
      {
        _containreRegion = USimulationStateReading.getRegion(simulationState ,
            (ILValue) _containerExpression);
      }
      return _containreRegion;
    }

  }

  /**
   * Per-path rule state that adds the collected upper-bound pairs to the base tracked sets.
   */
  private class ValidRangeRuleState
  extends TraverseAllPathsBeginWithMethodLeaderRuleState
  {
    /**
     * The shown code only adds to this set, so a bound seen earlier on the path still counts
     * later.
     */
    private Set<Pair<UnknownValue , Value>> _unknownValuesWithUpperBound = new HashSet<>();

    public ValidRangeRuleState(FlowPath path , ITrackedSetFactory trackedSetFactory)
    {
      super(path , trackedSetFactory);
    }

    // collects each unknown value together with the values bounding it from above
    private void analyze()
    {
      // The whole DAG is scanned on every call, and the set drops repeated pairs. Vertices with
      // concrete values are skipped because getUpperRange already treats concrete values as
      // bounded.
      Set<Vertex<InequalitiesGraphVertexValue>> vertices = getPath().getSimulationState()
          .getInequalitiesGraph().getDag().vertices();
      for (Vertex<InequalitiesGraphVertexValue> vertex : vertices)
      {
        if (!(vertex.value().getValue() instanceof UnknownValue))
        {
          continue;
        }
        for (IEdge<InequalitiesGraphVertexValue> edge : vertex.outgoing())
        {
          _unknownValuesWithUpperBound.add(new Pair<UnknownValue , Value>(
              (UnknownValue) vertex.value().getValue() , edge.target().value().getValue()));
        }
      }
    }

    /**
     * The pair set is copied so that cloned branch states do not share additions.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
    {
      ValidRangeRuleState clone = (ValidRangeRuleState) super.deepClone(clones);
      clone._unknownValuesWithUpperBound = new HashSet<>(_unknownValuesWithUpperBound);
      return clone;
    }
  }

}
