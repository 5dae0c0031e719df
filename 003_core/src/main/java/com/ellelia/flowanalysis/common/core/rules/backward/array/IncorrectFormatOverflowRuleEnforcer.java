/*
 * Checks formatted-output calls for writes that can overrun a destination buffer. The matcher
 * keeps only calls whose buffer argument resolves to an array or pointer region. The transition
 * then configures the rule state from the buffer descriptor and tracks the array the buffer points
 * to. The state estimates the written length in one of two ways. It either reads a `%Ns` width
 * from a known format string, or it ties a synthetic integer region to the format and its
 * arguments through a `FormattedStringFact` and narrows the index interval from that region's
 * bounds in `refine()`. The detector re-reads the known start of the format string whenever
 * tracked data changes, and the dumping context builds the violation message.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FormatStringParser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FormattedStringFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.rules.IStateTransition;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.BufferOverflowDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.BufferOverflowIntervalDumper;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.USystem;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This enforcer performs incorrect format overflow rules analysis.
 */
public abstract class IncorrectFormatOverflowRuleEnforcer extends BufferOverflowRuleEnforcer {

  /**
   * Uses the empty bounds-checking extension, so only the base buffer-overflow behaviour plus the
   * overrides below apply.
   */
  protected IncorrectFormatOverflowRuleEnforcer(InputStream bufferUsageModel, ParameterizableMap parameters) {
    this(bufferUsageModel,
         EmptyBoundsCheckingExtension.INSTANCE,
         parameters);
  }

  protected IncorrectFormatOverflowRuleEnforcer(InputStream bufferUsageModel,
                                                IBoundsCheckingRuleExtension extension,
                                                ParameterizableMap parameters) {
    super(bufferUsageModel,
          extension,
          parameters);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new IncorrectFormatBufferUsageMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new IncorrectFormatViolationDetector(state);
  }

  /**
   * The value of `shouldCheckLowerBound()` is captured once, when the state is created, so
   * overriding it affects every state this enforcer creates.
   */
  @Override
  protected RuleState createRuleState(FlowPath startingPath,
                                      ITrackedSetFactory trackedSetFactory) {
    return new IncorrectFormatOverflowRuleState(startingPath,
                                                trackedSetFactory,
                                                shouldCheckLowerBound());
  }

  /**
   * Uses the same binary-method execution mode that the violation detector returns, so the
   * completion pass and the main pass simulate calls the same way.
   */
  @Override
  public RuleListener createCompletionRuleListener(RuleState ruleState) {
    return new RuleListener.EmptyRuleListener(ruleState,
                                              false,
                                              BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES);
  }

  /**
   * Defaults to true; subclasses override it to turn off the lower-bound check in the states they
   * create.
   */
  protected boolean shouldCheckLowerBound() {
    return true;
  }

  /**
   * Builds the cause text as "<index interval> (<tracked regions>)". The nested interval dumper
   * prints a constant interval by its low end only. For example, with tracked text `buf` and an
   * interval rendered as `10`, the result is `10 (buf == "%10s")`. A null tracked text gives null.
   */
  @Override
  protected MessageDumpingContext getViolationCauseDumper() {
    return new BufferOverflowDumpingContext() {

      @Override
      public String dumpTrackedRegions(BoundsCheckingRuleState state, String sTrackedRegions) {
        if (sTrackedRegions != null) {
          String sIndexInterval = UOverflowMessageDumper.dumpIndexInterval(state, "", new BufferOverflowIntervalDumper() {

            @Override
            protected String dumpConstant(IntegerInterval interval, String value) {
              return interval.getLow().toString();
            }
          });

          // These rewrites apply only in the compact form. When all values are shown, the tracked
          // text is kept as it is.
          if (!state.showAllValues()) {
            // A tracked text that starts with `&"` loses only its first `&`, so it becomes a plain
            // quoted literal and is then handled by the next branch.
            if (sTrackedRegions.startsWith(_ADDRESS_OF_STRING_CONSTANT_PREFIX)) {
              sTrackedRegions = sTrackedRegions.replaceFirst("&", "");
            }
            // For a quoted literal, the first occurrence of the source-code form of the string
            // terminator is removed. Any other text gets the equivalent `%<interval>s` format
            // appended instead.
            if (sTrackedRegions.startsWith("\"")) {
              sTrackedRegions = UString.replaceOne(sTrackedRegions, _TERMINATOR_STRING, null);
            } else {
              sTrackedRegions = sTrackedRegions + " == \"%" + sIndexInterval + "s\"";
            }
          }
          return sIndexInterval + " (" + sTrackedRegions + ')';
        } else {
          return null;
        }
      }
    };
  }

  /**
   * Narrows the base buffer-usage matcher to calls whose buffer argument is an array reference or
   * a pointer.
   */
  private final class IncorrectFormatBufferUsageMatcher extends BufferUsageMatcher {

    protected IncorrectFormatBufferUsageMatcher(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * The base check runs first. The buffer expression is then cast to `ILValue`, so a descriptor
     * that yields a non-lvalue buffer fails here with a `ClassCastException`.
     */
    @Override
    protected boolean checkSuspiciousPoint(IMethodCall methodCall,
                                           BufferUsageDescriptor.SingleBufferDescriptor descriptor) {
      if (!super.checkSuspiciousPoint(methodCall,
                                      descriptor)) {
        return false;
      }

      final ISimpleExpression bufferExpression = descriptor.getBuffer(methodCall);
      return USimulationStateReading.isOfArrayReferenceOrPointerType(USimulationState.getRegionNoListening(getSimulationContext(),
                                                                                                           (ILValue)bufferExpression));
    }

    @Override
    protected IStateTransition createSuspiciousPointTransition(IMethodCall methodCall,
                                                               BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                                               BufferUsageDescriptor descriptor) {
      return new IncorrectFormatSuspiciousPointTransition(methodCall,
                                                          singleDescriptor,
                                                          descriptor);
    }
  }

  /**
   * Detects violations for format calls. It keeps the index known from the format string up to
   * date as values and facts about tracked regions appear during simulation.
   */
  private final class IncorrectFormatViolationDetector extends BoundsViolationDetector {

    protected IncorrectFormatViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Any newly known region value triggers a re-check, whether or not the region is tracked. The
     * base handling runs afterwards, so it sees any index set by the re-check.
     */
    @Override
    public void regionValueKnown(Region region,
                                 Value value) {
      checkStringBeginning();
      super.regionValueKnown(region,
                             value);
    }

    /**
     * Unlike `regionValueKnown`, a formula fact triggers a re-check only when its left-hand region
     * is in the default tracked set.
     */
    @Override
    public void formulaFactFound(Region lhsRegion,
                                 Formula formula) {
      if (getState().getDefaultTrackedSet().contains(lhsRegion)) {
        checkStringBeginning();
      }
      super.formulaFactFound(lhsRegion,
                             formula);
    }

    /**
     * As with formula facts, a loop assignment triggers a re-check only for regions in the default
     * tracked set. This happens before the base class handles the assignment.
     */
    @Override
    public void assignmentInLoopFound(Region lhsRegion,
                                      UnknownDependencyInLoop dependency,
                                      boolean simpleAssignment) {
      if (getState().getDefaultTrackedSet().contains(lhsRegion)) {
        checkStringBeginning();
      }
      super.assignmentInLoopFound(lhsRegion,
                                  dependency,
                                  simpleAssignment);
    }

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      return BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES;
    }

    /**
     * Takes the known leading text of the tracked value and, only when the state's extractor is a
     * `PrintfStringSizeExtractor`, turns it into a fixed index. For example, a beginning of `%20s`
     * with format index 1 sets the index to 20. A null beginning, a non-`s` conversion, or a
     * missing width leaves the state unchanged.
     */
    private void checkStringBeginning() {
      final String sFormatBeginning = UStringsSimulation.getStringBeginning(getTrackedValue(),
                                                                            getSimulationContext());
      if (sFormatBeginning != null) {
        final BoundsCheckingRuleState state = (BoundsCheckingRuleState)getState();
        final BigInteger knownValue = state.getIndexConstantExtractor() instanceof PrintfStringSizeExtractor ?
                                      ((PrintfStringSizeExtractor)state.getIndexConstantExtractor()).extract(sFormatBeginning) :
                                      null;
        if (knownValue != null) {
          state.setIndexKnown(knownValue);
        }
      }
    }

    /**
     * Clears the "updated here" flag before each path element, so `getPresentation` reports only
     * changes made while simulating the current element.
     */
    @Override
    public boolean preSimulation(IPathElement element) {
      ((IncorrectFormatOverflowRuleState)getState()).resetUpdatedHere();
      return super.preSimulation(element);
    }

    /**
     * When the base description is "N" but the minimal formatted length changed at this element,
     * the point is shown as "!" with the presentation tracked set.
     */
    @Override
    public PresentationInformation getPresentation() {
      PresentationInformation presentationInformation = super.getPresentation();
      IncorrectFormatOverflowRuleState ruleState = (IncorrectFormatOverflowRuleState)getState();
      if ("N".equals(presentationInformation.getPointDescription()) && ruleState.isUpdatedHere()) {
        return new PresentationInformation("!",getPresentationTrackedSet());
      } else {
        return presentationInformation;
      }
    }
  }

  /**
   * Rule state that can switch to the synthetic length region. `setParameterDescriptor` must run
   * before the extractor and length region are available.
   */
  private final class IncorrectFormatOverflowRuleState extends BufferOverflowRuleState {

    /**
     * Stays null until `setParameterDescriptor` runs, so `getIndexConstantExtractor` returns null
     * before that.
     */
    private IConstantExtractor _extractor = null;
    /**
     * Non-null only on the formatted-length path. Its presence makes `showAllValues` true and
     * enables the extra work in `refine`.
     */
    private Region _fakeIndexRegion;
    /**
     * Holds the minimal length last returned by a `FormattedStringFact` update. It starts at 0, so
     * the first update that returns a nonzero value marks the element as updated.
     */
    private int _lastMinimalLengthValue = 0;
    private boolean _updatedHere = false;

    boolean isUpdatedHere() {
      return _updatedHere;
    }

    void resetUpdatedHere() {
      _updatedHere = false;
    }

    IncorrectFormatOverflowRuleState(FlowPath path,
                                     ITrackedSetFactory trackedSetFactory,
                                     boolean shouldCheckLowerBound) {
      super(path,
            trackedSetFactory,
            shouldCheckLowerBound);
    }

    /**
     * Do not trigger violation when the region, or a region referring to its value, belongs to the second
     * tracked set.
     */
    @Override
    public boolean shouldTaintedDataAssignmentTriggerViolation(Region region) {
      // Index 1 is the second tracked set. A region is excused either when it is in that set
      // itself, or when any region referring to the region's reference value is in that set.
      if (((TrackedSet)getTrackedSetsArrayList().get(1)).contains(region)) {
        return false;
      } else {
        Region bufRegion = region;
        Value bufValue = getSimulationState().getReference(bufRegion);
        if (getSimulationState().hasReferenceTarget(bufValue)) {
          Collection<Region> regions = getSimulationState().getReferringRegions(bufValue);
          for (Region refferingRegion : regions) {
            if (((TrackedSet)getTrackedSetsArrayList().get(1)).contains(refferingRegion)) {
              return false;
            }
          }
        }
      }
      return super.shouldTaintedDataAssignmentTriggerViolation(region);
    }

    /**
     * With a synthetic length region, every value is always shown. Otherwise the base setting
     * applies.
     */
    @Override
    public boolean showAllValues() {
      return _fakeIndexRegion == null ?
             super.showAllValues() :
             true;
    }

    @Override
    protected IConstantExtractor getIndexConstantExtractor() {
      return _extractor;
    }

    /**
     * Chooses how the written length is derived. The extractor path treats the buffer number as
     * the 1-based position of the conversion to read. The formatted-length path treats it as the
     * argument index of the format, with the formatted arguments following it.
     */
    public void setParameterDescriptor(BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor) {
      int parameterNumber = bufferDescriptor.getBufferNumber();
      // This path is taken when `SPRINTF_SUPPORT_ENABLED` is exactly "false" or the buffer is not
      // a destination buffer. Clearing `_fakeIndexRegion` also turns off the formatted-length
      // handling in `refine` and `showAllValues`.
      if (!_PRINTF_ENABLED || !bufferDescriptor.isDestanationBuffer()) {
        _fakeIndexRegion = null;
        _extractor = new PrintfStringSizeExtractor(parameterNumber,
                                                   bufferDescriptor.asteriskIgnoresData());
      } else {
        final ISimulationContext simulationContext = getSimulationContext();
        final ISimpleExpression[] parameters = bufferDescriptor.getMethodCall().getAccessedValues();
        final Region[] regions = new Region[parameters.length];
        final Value[] values = new Value[parameters.length];
        final PathSimulationState simulationState = getSimulationState();

        // Each argument gets a region and value when it is an lvalue, and only a value when it is
        // a constant. Any other expression leaves both slots null.
        for (int i = 0; i < parameters.length; i++) {
          ISimpleExpression parameterExpression = parameters[i];
          if (parameterExpression instanceof ILValue) {
            regions[i] = USimulationState.getRegion(simulationContext,
                                                    (ILValue)parameterExpression);
            values[i] = USimulationState.getValue(simulationContext,
                                                  parameterExpression);
          } else if (parameterExpression instanceof Constant) {
            values[i] = (Constant)parameterExpression;
          }
        }

        // Collects the arguments after the format. For example, with 4 arguments and parameter
        // number 1, the length is 2 and indices 2 and 3 are copied. A parameter number at or past
        // the last argument makes the length negative and throws `NegativeArraySizeException`.
        Value[] parameterValues = new Value[values.length - parameterNumber - 1];
        for (int i = 0; i < parameterValues.length; i++) {
          int index = i + parameterNumber + 1;
          parameterValues[i] = values[index];
          // Only arguments held in scalar regions are added to the default tracked set. Those of
          // non-primitive type also get a fresh unknown value constrained to be the length of
          // their simulated string.
          if (regions[index] instanceof ScalarRegion) {
            ScalarRegion region = (ScalarRegion)regions[index];
            if (!region.getType().isPrimitive()) {

              Value stringValue = UStringsSimulation.getStringValue(simulationContext,
                                                                    region);
              UnknownValue lengthValue = simulationState.createUnknownValue();
              simulationState.createNAryExpressionFact(lengthValue,
                                                       new NAryExpression(StringOperator.LENGTH,
                                                                          stringValue));
            }
            getDefaultTrackedSet().add(regions[index]);
          }
        }

        // The synthetic integer region stands for the formatted output length. Its unknown value
        // is linked by a `FormattedStringFact` to the format value and argument values, and
        // `refine` reads it back.
        final UnknownValue fakeIndexValue = simulationState.createUnknownValue();
        _fakeIndexRegion = simulationState.createScalarRegion(UTypes.getIntegerType(getLanguageDialect()));
        simulationState.setValue(_fakeIndexRegion,
                                 fakeIndexValue);
        simulationState.registerNewFact(new FormattedStringFact(fakeIndexValue,
                                                                values[parameterNumber],
                                                                parameterValues));

        // The empty extractor always returns null, so on this path `checkStringBeginning` never
        // sets a fixed index.
        _extractor = _EMPTY_CONSTANT_EXTRACTOR;
      }
    }

    /**
     * Returns an infinite interval, so the index interval is never clipped by an index type range.
     */
    @Override
    public IntegerInterval getIndexTypeInterval() {
      return UIntegerInterval.INFINITE_INTERVAL;
    }

    /**
     * On the formatted-length path, this narrows the index interval before the base refinement
     * runs. While the length is unknown, each `FormattedStringFact` on it is updated, and the
     * inequality graph's highest lower bound and lowest upper bound are added to the interval. If
     * the length has become an integer constant, it fixes the index, but only when the interval is
     * not yet known.
     */
    @Override
    void refine() {
      if (_fakeIndexRegion != null) {
        final Value resultLength = getSimulationState().getValue(_fakeIndexRegion);
        final UnknownValuesInterval indexInterval = getIndexInterval();
        if (resultLength instanceof UnknownValue) {
          UnknownValue unknownResultLength = (UnknownValue)resultLength;

          for (IFact fact : getSimulationState().getFacts(unknownResultLength)) {
            if (fact instanceof FormattedStringFact) {
              // For example, if the previous minimal length was 0 and the update returns 5, the
              // element is marked as updated. The flag stays set until the next `preSimulation`
              // call.
              int prevLengthValue = _lastMinimalLengthValue;
              _lastMinimalLengthValue = ((FormattedStringFact)fact).update(getSimulationContext());
              _updatedHere = _updatedHere || prevLengthValue != _lastMinimalLengthValue;
            }
          }

          final BigInteger lowResult = getSimulationState().getInequalitiesGraph().getHighestLowerBound(unknownResultLength);
          if (lowResult != null) {
            indexInterval.addLow(lowResult,
                                 false,
                                 false);
          }
          final BigInteger highResult = getSimulationState().getInequalitiesGraph().getLowestUpperBound(unknownResultLength);
          if (highResult != null) {
            indexInterval.addHigh(highResult,
                                  false,
                                  false);
          }
        } else if (resultLength instanceof IntegerConstant) {
          if (!indexInterval.isKnown()) {
            BigInteger index = ((IntegerConstant)resultLength).getValue();
            setIndexKnown(index);
          }
        }
      }
      super.refine();
    }
  }

  /**
   * Used on the formatted-length path, so constant extraction never fixes the index there.
   */
  private static final IConstantExtractor _EMPTY_CONSTANT_EXTRACTOR = new IConstantExtractor() {

    @Override
    public BigInteger extract(BoundsCheckingRuleState state,
                              ISimpleExpression expression) {
      return null;
    }
  };

  /**
   * Suspicious-point transition for format calls.
   */
  private static final class IncorrectFormatSuspiciousPointTransition extends SuspiciousPointTransition {

    private static final long serialVersionUID = -8165359916719110421L;

    IncorrectFormatSuspiciousPointTransition(IMethodCall methodCall,
                                             BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                             BufferUsageDescriptor descriptor) {
      super(methodCall,
            singleDescriptor,
            descriptor);
    }

    /**
     * Configures the rule state from the buffer descriptor first, then asks the base class for the
     * buffer region. That region is cast to `ScalarRegion` as a reference, and the region returned
     * is the array it points to, so the pointed-to storage is tracked rather than the pointer
     * variable.
     */
    @Override
    protected Region getSuspiciousRegion(IMethodCall methodCall,
                                         BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor,
                                         BufferUsageDescriptor descriptor,
                                         RuleState state) {
      ((IncorrectFormatOverflowRuleState)state).setParameterDescriptor(singleDescriptor);
      ScalarRegion reference = (ScalarRegion)super.getSuspiciousRegion(methodCall,
                                                                       singleDescriptor,
                                                                       descriptor,
                                                                       state);
      return USimulationState.getArrayReferenceTarget(state.getSimulationContext(),
                                                      reference);
    }
  }

  /**
   * Reads the width of one `%s` conversion from a format string. Conversions whose width or
   * precision comes from an argument can be excluded, which shifts the positions of the
   * conversions after them.
   */
  private static final class PrintfStringSizeExtractor implements IConstantExtractor {

    private final int _formatIndex;
    private final boolean _skipFormatWithAsterisk;

    PrintfStringSizeExtractor(int formatIndex,
                              boolean skipFormatWithAsterisk) {
      _formatIndex = formatIndex;
      _skipFormatWithAsterisk = skipFormatWithAsterisk;
    }

    @Override
    public BigInteger extract(BoundsCheckingRuleState state,
                              ISimpleExpression expression) {
      // Only string-constant expressions are parsed. Any other expression yields null.
      if (expression instanceof StringConstant) {
        return extract((String)((StringConstant)expression).getValueObject());
      } else {
        return null;
      }
    }

    /**
     * `_formatIndex` is 1-based. For example, with `"%d %10s"` and index 2, the second descriptor
     * is `s` with width 10, giving 10. Index 1 hits `d` and gives null. A width of -1 means no
     * width was given. An index of 0 or less reaches `get` with a negative position and throws.
     */
    BigInteger extract(String sFormatString) {
      final List<FormatStringParser.ParameterDescriptor> descriptors = getParameterDescriptors(sFormatString);
      if (descriptors.size() > _formatIndex - 1) {
        final FormatStringParser.ParameterDescriptor desc = descriptors.get(_formatIndex - 1);
        if (desc._type == 's') {
          final int width = desc._width;
          if (width != -1) {
            return BigInteger.valueOf(width);
          }
        }
      }
      return null;
    }

    /**
     * With skipping on, any descriptor whose width or precision is given by an argument is
     * dropped. With `"%*s %5s"`, only `%5s` remains, so index 1 gives 5.
     */
    private List<FormatStringParser.ParameterDescriptor> getParameterDescriptors(String sFormatString) {
      final FormatStringParser formatParser = new FormatStringParser(sFormatString);
      final FormatStringParser.ParameterDescriptor[] descriptors = formatParser.getParameterDescriptors();
      final List<FormatStringParser.ParameterDescriptor> output = new ArrayList<FormatStringParser.ParameterDescriptor>();
      for (FormatStringParser.ParameterDescriptor desc : descriptors) {
        if (!_skipFormatWithAsterisk || !desc._bIsWitdthSpecifyByArg && !desc._bIsPrecisionSpecifyByArg) {
          output.add(desc);
        }
      }
      return output;
    }
  }

  /**
   * Prefix of a dumped address-of-string-literal expression. `dumpTrackedRegions` strips its `&`.
   */
  private static final String _ADDRESS_OF_STRING_CONSTANT_PREFIX = "&\"";
  /**
   * Source-code form of the string terminator, removed once from quoted literals in the compact
   * message.
   */
  private static final String _TERMINATOR_STRING = UString.toSourceCodeString(StringConstant.TERMINATOR,
                                                                              false);
  /**
   * Read once, when the class is initialised. Any value other than the exact string "false" keeps
   * the formatted-length path enabled for destination buffers.
   */
  private static final boolean _PRINTF_ENABLED = !"false".equals(USystem.getPropOrEnv("SPRINTF_SUPPORT_ENABLED"));
}
