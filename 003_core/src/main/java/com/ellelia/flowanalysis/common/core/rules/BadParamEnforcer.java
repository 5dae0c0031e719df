/*
 * Checks calls along every simulated flow path against a correct-value model of method parameters.
 * It reports an argument whose simulated value surely breaks its modeled constraint, or may break
 * it when sensitive mode is on. A second, mustBeZero view of the same model can skip these checks
 * for a call. With the gcc pattern parameter set, the detector also watches for ctype-style table
 * lookups. A matching method exit or variable sets a flag, and the regions of variables defined
 * from it, and from later binary expressions, are recorded in an extra tracked set of the rule
 * state. The index of a lookup into such an array is then checked against the range -1..255.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueComplexConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Holds the two model matchers and the mode flags. The inner detector reads them for each path,
 * and the inner rule state provides the tracked set for gcc-mode regions.
 */
public class BadParamEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Key read from the rule parameters; when it is not set, the gcc checks stay off.
   */
  public static final String GCC_PATTERN_MODE = "gccPatternMode";
  /**
   * Maps a modeled method to its descriptor; only CorrectValueMethodDescriptor results, which
   * carry per-parameter constraints, are checked.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _openMatcher;
  /**
   * Marks the parameters that gate the constraint check: if any marked argument is not the literal
   * 0, the call is skipped.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _mustBeZeroParamMatcher;
  /**
   * When true, values that only may break a constraint are reported too, not just those that
   * surely do.
   */
  private boolean _isSensitiveModeEnabled;
  private boolean _gccPatternMode;

  /**
   * Both matchers are built from the same model stream, first through the correct-value resolver
   * and then through a plain interpreter for the mustBeZero aspect.
   */
  public BadParamEnforcer(InputStream model,
                          ParameterizableMap parameters,
                          IRuleDescriptor descriptor,
                          boolean isSensitiveModeEnabled) {
    super(parameters, descriptor);
    _isSensitiveModeEnabled = isSensitiveModeEnabled;

    // common correct-value model
    IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder(new InputStream[] {model});
    _openMatcher = modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL);
    // `mustBeZero` model
    IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.MUST_BE_ZERO, "mustBeZero");
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {model},
                                                                         new IModelInterpreter[] {paramInterpreter});
    _mustBeZeroParamMatcher = builder.getModeler(ModelAspectId.MUST_BE_ZERO);
    // A null from getBooleanValue means the parameter is absent, so gcc mode defaults to false.
    _gccPatternMode = parameters.getBooleanValue(GCC_PATTERN_MODE) != null ? parameters.getBooleanValue(GCC_PATTERN_MODE)
        : false;
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new BadParamVioltionDetector(state);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    // Uses the state subclass that adds the tracked set for gcc-mode temporary regions.
    return new BadParamRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Runs per path: parameter checks happen on method entries, and gcc checks happen on every
   * element when that mode is on. Its flag belongs to this detector instance and carries over from
   * element to element.
   */
  private class BadParamVioltionDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    /**
     * Set when a gcc ctype pattern is seen, and cleared after the next suspicious array access is
     * checked. While it is set, binary-expression definitions extend the tracked regions.
     */
    private boolean _wasPatternGccMethod = false;
    /**
     * Accepted range for a ctype lookup index is -1 <= index <= 255, so 255 passes while 256 or -2
     * are reported.
     */
    private LValueComplexConstraint _ctypeDefaultConstraint = new LValueComplexConstraint(LValueComplexConstraint.ComplexConstraintType.AND,
                                                                                         new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL,
                                                                                                                    new BigInteger("-1")),
                                                                                         new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL,
                                                                                                                    new BigInteger("255")));

    protected BadParamVioltionDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * The base simulation runs first, so values read below already reflect this element.
     */
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      if (element instanceof MethodEntering) {
        MethodEntering methodEntering = (MethodEntering) element;
        ISimpleExpression[] parameters = methodEntering.getMethodCall().getParameters();
        IModelMethod targetMethod = methodEntering.getTargetMethod();
        ModelMethodDescriptor methodDescription = _openMatcher.getAssociatedObject(targetMethod);
        // Methods with no correct-value descriptor, unmatched ones included, are not checked.
        if (methodDescription instanceof CorrectValueMethodDescriptor) {
          tryReportViolationOnMethodParameters(targetMethod, (CorrectValueMethodDescriptor) methodDescription, parameters);
        }
      }

      // Gcc checks run after the parameter check, on every element and not only on method entries.
      if (_gccPatternMode) {
        postSimulationGccMode(element);
      }
    }

    /**
     * A pattern match takes priority: that element sets the flag and is not itself checked as an
     * array access.
     */
    private void postSimulationGccMode(IPathElement element) {
      if (matchGccPattern(element)) {
        gccPatternIsMatched(element);
        return;
      }

      if (element instanceof ISingleDefinition) {
        ISingleDefinition definition = (ISingleDefinition) element;
        IExpression expression = definition.getDefiningExpression();
        ISimpleExpression[] values = definition.getDefiningValues();

        // Only the first defining value is inspected. Checking the access also clears the flag, so
        // one pattern match covers one lookup.
        if (firstValueIsArrayElementAccess(values) && isSuspiciousArray((ArrayElementAccess) values[0])) {
          tryReportGccViolation((ArrayElementAccess) values[0]);
          clearPatternGccModeFlag();
        } else if (_wasPatternGccMethod && expression instanceof BinaryOperatorExpression) {
          trackCompilerVariableDefinition(definition);
        }
      }
    }

    private boolean firstValueIsArrayElementAccess(ISimpleExpression[] values) {
      if (values.length > 0 && values[0] instanceof ArrayElementAccess) {
        return true;
      }
      return false;
    }

    /**
     * An array is suspicious when it is a named variable matching the ctype variable regex. After
     * a pattern match, it is also suspicious when its region is one of the tracked ones.
     */
    private boolean isSuspiciousArray(ArrayElementAccess arrayElementAccess) {
      ILValue array = arrayElementAccess.getArray();

      if (isVariablePattern(array)) {
        return true;
      }

      if (_wasPatternGccMethod) {
        BadParamRuleState ruleState = (BadParamRuleState) getState();
        Region arrayRegion = getArrayRegion(array);
        return ruleState.containTemporaryVariableRegion(arrayRegion);
      }

      return false;
    }

    /**
     * For a pointer dereference, the region is looked up from the pointer expression itself rather
     * than from the dereferenced lvalue.
     */
    private Region getArrayRegion(ILValue array) {
      return array instanceof PointerDeref
          ? USimulationStateReading.getRegion(getPath().getSimulationState(), ((PointerDeref) array).getPointer())
          : USimulationStateReading.getRegion(getPath().getSimulationState(), array);
    }

    /**
     * Checks the index value against the -1..255 range. A definite break wins over a possible one,
     * so at most one report is made.
     */
    private void tryReportGccViolation(ArrayElementAccess arrayElementAccess) {
      ITyped index = arrayElementAccess.getIndex();
      Value value = getSuspiciousValue(index);

      if (shouldReportViolation(value, _ctypeDefaultConstraint)) {
        reportGccTypeViolation(value);
      } else if (shouldReportSensitiveViolation(value, _ctypeDefaultConstraint)) {
        reportSensitiveGccTypeViolation(value);
      }
    }

    /**
     * Counts as a pattern: a method exit whose name matches the ctype function regex, or a single
     * definition whose first value is a variable matching the ctype variable regex.
     */
    private boolean matchGccPattern(IPathElement element) {
      if (element instanceof MethodExit) {
        MethodExit methodExtit = (MethodExit) element;
        IModelMethod targetMethod = methodExtit.getTargetMethod();
        String methodName = targetMethod.getName();
        return _CTYPE_FUNCTION_PATTERN.matcher(methodName).matches();
      } else if (element instanceof ISingleDefinition) {
        ISingleDefinition singleDefinition = (ISingleDefinition) element;
        ISimpleExpression[] values = singleDefinition.getDefiningValues();
        return values.length > 0 && isVariablePattern(values[0]);
      }
      return false;
    }

    /**
     * When the element is a definition, its defined variable's region is recorded so later
     * accesses through that variable are recognized.
     */
    private void gccPatternIsMatched(IPathElement element) {
      _wasPatternGccMethod = true;
      if (element instanceof IDefinition) {
        trackCompilerVariableDefinition((IDefinition) element);
      }
    }

    private void clearPatternGccModeFlag() {
      _wasPatternGccMethod = false;
    }

    private void tryReportViolationOnMethodParameters(IModelMethod targetMethod,
                                                      CorrectValueMethodDescriptor descriptor,
                                                      ISimpleExpression[] parameters) {
      // For a method in the mustBeZero model, constraints are checked only if every marked
      // argument is an integer constant equal to 0. For example, with one position marked, passing
      // a variable or 5 there skips the call, while passing 0 lets the checks run.
      if (_mustBeZeroParamMatcher.match(targetMethod)) {
        ModelMethodDescriptor seekSetParamDescriptor = _mustBeZeroParamMatcher.getAssociatedObject(targetMethod);
        for (int i = 0; i < parameters.length; ++i) {
          if (seekSetParamDescriptor.getParameterDescriptor(i).isAffected()) {
            if (!(parameters[i] instanceof IntegerConstant) || ((IntegerConstant) parameters[i]).getNumber().intValue() != 0) {
              return;
            }
          }
        }
      }

      String methodName = targetMethod.getName();
      // Only constrained arguments of third-party or code-modeled targets are checked. Positions
      // in messages are 1-based, so parameters[0] is reported as 1.
      for (int i = 0; i < parameters.length; ++i) {
        ILValueConstraint constraint = descriptor.getParameterConstraint(i);
        if (constraint != null && Configuration.isThirdPartyOrCodeModeledMethod(targetMethod)) {
          Value value = getSuspiciousValue(parameters[i]);

          if (shouldReportViolation(value, constraint)) {
            reportViolationOnMethodParameter(methodName, i + 1, constraint.toString(), value);
          } else if (shouldReportSensitiveViolation(value, constraint)) {
            reportSensitiveViolationOnMethodParameter(methodName, i + 1, constraint.toString(), value);
          }
        }
      }
    }

    /**
     * Uses pattern 0 when the value has a printable form, and pattern 1 when it does not.
     */
    private void reportViolationOnMethodParameter(String sMethodName, int argumentPosition, String sConstraint, Value value) {
      String violationValue = getStringRepresentationOfValue(value);
      if (violationValue != null) {
        reportViolationAndContinueFlow(0, argumentPosition, sMethodName, sConstraint, violationValue);
      } else {
        reportViolationAndContinueFlow(1, argumentPosition, sMethodName, sConstraint);
      }
    }

    /**
     * Shares pattern 0 with definite reports when the value is printable; only the unknown-value
     * case uses its own pattern 2.
     */
    private void reportSensitiveViolationOnMethodParameter(String sMethodName,
                                                           int argumentPosition,
                                                           String sConstraint,
                                                           Value value) {
      String violationValue = getStringRepresentationOfValue(value);
      if (violationValue != null) {
        reportViolationAndContinueFlow(0, argumentPosition, sMethodName, sConstraint, violationValue);
      } else {
        reportViolationAndContinueFlow(2, argumentPosition, sMethodName, sConstraint);
      }
    }

    /**
     * Uses pattern 3 or 4; the argument position is always reported as 1.
     */
    private void reportGccTypeViolation(Value value) {
      String violationValue = getStringRepresentationOfValue(value);
      int argumentPosition = 1;
      if (violationValue != null) {
        reportViolationAndContinueFlow(3, argumentPosition, violationValue);
      } else {
        reportViolationAndContinueFlow(4, argumentPosition);
      }
    }

    /**
     * Uses pattern 3 again when the value is printable, and pattern 5 otherwise.
     */
    private void reportSensitiveGccTypeViolation(Value value) {
      String violationValue = getStringRepresentationOfValue(value);
      int argumentPosition = 1;
      if (violationValue != null) {
        reportViolationAndContinueFlow(3, argumentPosition, violationValue);
      } else {
        reportViolationAndContinueFlow(5, argumentPosition);
      }
    }

    /**
     * Picks the message pattern by index from the enclosing enforcer's descriptor, fills in the
     * arguments, reports it and lets path simulation continue. The index must fall within that
     * pattern array.
     */
    private void reportViolationAndContinueFlow(int errorMessageIndex, Object... args) {
      String sErrorMessagePattern = BadParamEnforcer.this.getDescriptor().getErrorMessagePatterns()[errorMessageIndex];
      String sMessage = UFormat.format(sErrorMessagePattern, args);
      violateAndContinueFlow(sMessage);
    }

    /**
     * Reads the simulated value. An unknown value is replaced by what
     * ULValueConstraint.getLastCastValue returns for it, and callers treat that result as possibly
     * null.
     */
    private Value getSuspiciousValue(ISimpleExpression expression) {
      Value value = USimulationStateReading.getValue(getPath().getSimulationState(), expression);
      if (value instanceof UnknownValue) {
        value = ULValueConstraint.getLastCastValue(getState(), (UnknownValue) value);
      }
      return value;
    }

    /**
     * A null value never produces a report.
     */
    private boolean shouldReportViolation(Value value, ILValueConstraint constraint) {
      return value != null && ULValueConstraint.isConstraintBroken(getState(), value, constraint);
    }

    /**
     * Consulted only after the definite check fails, and only in sensitive mode.
     */
    private boolean shouldReportSensitiveViolation(Value value, ILValueConstraint constraint) {
      return value != null && _isSensitiveModeEnabled && ULValueConstraint.canConstraintBeBroken(getState(), value, constraint);
    }

    /**
     * Only named variables can match; any other expression never counts as the pattern.
     */
    private boolean isVariablePattern(ISimpleExpression expression) {
      return expression instanceof INamedVariable
          && _CTYPE_VARIABLE_PATTERN.matcher(((INamedVariable) expression).getName()).matches();
    }

    /**
     * Tracks only definitions of exactly one variable, adding that variable's region to the extra
     * tracked set. Definitions of several variables are ignored.
     */
    private void trackCompilerVariableDefinition(IDefinition definition) {
      ILValue[] values = definition.getDefinedVariables();
      BadParamRuleState state = (BadParamRuleState) getState();
      if (values.length == 1) {
        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), values[0]);
        state.addTrackedTemporaryVariableRegion(region);
      }
    }
  }

  /**
   * Gives a printable form for messages, or null for null and unknown values, which switches
   * callers to the unknown-value pattern. Constants print their raw value object.
   */
  private String getStringRepresentationOfValue(Value value) {
    if (value == null) {
      return null;
    }

    if (value instanceof PrimitiveConstant) {
      return ((PrimitiveConstant) value).getValueObject().toString();
    } else if (!(value instanceof UnknownValue)) {
      return value.toString();
    }

    return null;
  }

  /**
   * Adds one tracked set in its constructor, and the two helpers read it at index 1. That holds
   * only if the list had exactly one set before this call.
   */
  private class BadParamRuleState extends RuleState {
    public BadParamRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
      addNewTrackedSet();
    }

    private void addTrackedTemporaryVariableRegion(Region region) {
      getTrackedSetsArrayList().get(1).add(region);
    }

    private boolean containTemporaryVariableRegion(Region region) {
      return getTrackedSetsArrayList().get(1).contains(region);
    }
  }

  /**
   * Both regexes come from global properties and are compiled once when the class loads, so every
   * detector shares them.
   */
  private static final Pattern _CTYPE_FUNCTION_PATTERN = Pattern.compile(FAGlobalProperties.INSTANCE.getCtypeGccFunctionRegex());
  private static final Pattern _CTYPE_VARIABLE_PATTERN = Pattern.compile(FAGlobalProperties.INSTANCE.getCtypeGccVariableRegex());
}
