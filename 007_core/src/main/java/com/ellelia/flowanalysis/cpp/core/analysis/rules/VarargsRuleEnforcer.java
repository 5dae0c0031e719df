package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModelXml;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows every va_list of the analysed function along all paths that start at its method leader.
 * A va_list becomes initialized by va_start or va_copy and terminated by va_end; va_arg, va_end,
 * the source of va_copy and the functions that take a va_list read it. Each initialized va_list
 * has one tracked set holding its region, its state, its presentation and the path element number
 * where it was initialized. The parameter that va_start refers to is checked at the call itself.
 * Calls are not entered, so every function is checked on its own.
 */
public abstract class VarargsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * The five matchers come from one model stream, one aspect each. A call is treated as va_start,
   * va_end, and so on only if the model names it.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _vaStartMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _vaEndMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _vaArgMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _vaCopyMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _vaUseMatcher;

  // Indexes into VarargsRule.getErrorMessagePatterns().
  private static final int _BAD_VA_START = 0;
  private static final int _NO_INIT = 1;
  private static final int _NO_TERM = 2;
  private static final int _MULTIPLE_INIT = 3;
  private static final int _START_TYPE_PROMOTION = 4;
  private static final int _START_TYPE_REFERENCE = 5;
  private static final int _START_NONTRIVIAL = 6;
  private static final int _START_COPY_CONSTRUCTOR = 7;
  private static final int _START_MOVE_CONSTRUCTOR = 8;
  private static final int _START_DESTRUCTOR = 9;

  // Keys of the values kept in a va_list's tracked set.
  private static final String _STATE = "state";
  private static final String _INIT_LOC = "init_loc";
  private static final String _NAME = "name";

  // States of a tracked va_list.
  private static final String _INITIALIZED = "initialized";
  /** Passed to a function that may have read it; only va_end may follow (aggressive mode). */
  private static final String _INDETERMINATE = "indeterminate";
  private static final String _TERMINATED = "terminated";

  /**
   * Types that the default argument promotions change, so that va_start would get a parameter of
   * another type than the one that was passed.
   */
  private static final Set<String> _PROMOTED_TYPE_NAMES = new HashSet<String>(Arrays.asList(
      CppLanguage.BOOL, CppLanguage.CHAR, CppLanguage.SIGNED_CHAR, CppLanguage.UNSIGNED_CHAR,
      CppLanguage.SHORT, CppLanguage.UNSIGNED_SHORT, CppLanguage.CHAR16_T, CppLanguage.FLOAT));

  /**
   * The model stream is read only here; later changes to it have no effect on this enforcer.
   */
  public VarargsRuleEnforcer(InputStream model, ParameterizableMap params) {
    // The descriptor comes from the subclass's getDescriptor.
    super(params, null);

    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
        new SingleAffectedValueInterpreter(ModelAspectId.VA_START_MODEL, UModelXml.ATTRIBUTE_VA_START),
        new SingleAffectedValueInterpreter(ModelAspectId.VA_END_MODEL, UModelXml.ATTRIBUTE_VA_END),
        new SingleAffectedValueInterpreter(ModelAspectId.VA_ARG_MODEL, UModelXml.ATTRIBUTE_VA_ARG),
        new SingleAffectedValueInterpreter(ModelAspectId.VA_COPY_MODEL, UModelXml.ATTRIBUTE_VA_COPY),
        new SingleAffectedValueInterpreter(ModelAspectId.VA_USE_MODEL, UModelXml.ATTRIBUTE_VA_USE)
    };
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
    _vaStartMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.VA_START_MODEL));
    _vaEndMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.VA_END_MODEL));
    _vaArgMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.VA_ARG_MODEL));
    _vaCopyMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.VA_COPY_MODEL));
    _vaUseMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.VA_USE_MODEL));
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new VarargsViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The initialization point of the va_list, when there is one, is kept as an important point.
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), violation.getBeginning().getPathElement(),
                                              null, violation.getComments());
  }

  /**
   * One detector runs per traversal. Its rule state holds the tracked sets of the current path.
   */
  private class VarargsViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected VarargsViolationDetector(RuleState ruleState) {
      super(ruleState);
      // Each function is checked on its own: calls are neither entered nor exited, so a va_list
      // is followed only inside the function that declares it.
      getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
      getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The super call runs first, so the simulation state already reflects this element when the
      // regions of the arguments are read.
      super.postSimulation(element);
      IControlFlowElement cfe = element.getCfgElement();
      // Calls are handled at their MethodExit, that is, after the call itself has been simulated.
      if (element instanceof MethodExit) {
        handleCall(((MethodExit)element).getMethodCall());
      }
      // A call that ends the function is checked at its exit, after its own effect on the
      // va_lists, so "va_end(ap);" as the last statement does not count as a missing va_end.
      if (isTerminal(cfe) && (!(cfe instanceof IMethodCall) || element instanceof MethodExit)) {
        checkTerminated();
      }
    }

    /**
     * A terminal is matched by identity against its CFG's terminals. An element that is null or
     * has no CFG never ends the function.
     */
    private boolean isTerminal(IControlFlowElement cfe) {
      if (cfe == null || cfe.getCfg() == null) {
        return false;
      }
      for (IPossibleTerminal terminal : cfe.getCfg().getTerminals()) {
        if (terminal == cfe) {
          return true;
        }
      }
      return false;
    }

    private void handleCall(final IMethodCall methodCall) {
      final RuleState state = getState();

      // Reads come first, so "va_copy(ap, ap)" reads the source before it is initialized again.
      UAffectedElement.invokeActionOnAffectedElement(_vaArgMatcher, methodCall, state, new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value, Region region) {
          checkRead(value, region, true);
        }
      });
      UAffectedElement.invokeActionOnAffectedElement(_vaUseMatcher, methodCall, state, new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value, Region region) {
          TrackedSet trackedSet = checkRead(value, region, true);
          // The called function may have taken arguments from the list, which leaves its value
          // here indeterminate. Only the aggressive mode assumes that it did.
          if (trackedSet != null && isAggressiveMode() && _INITIALIZED.equals(trackedSet.getValue(_STATE))) {
            trackedSet.addValue(_STATE, _INDETERMINATE);
          }
        }
      });
      checkCopySource(methodCall);
      UAffectedElement.invokeActionOnAffectedElement(_vaEndMatcher, methodCall, state, new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value, Region region) {
          // va_end is the one call still allowed on an indeterminate va_list.
          TrackedSet trackedSet = checkRead(value, region, false);
          if (trackedSet != null) {
            trackedSet.addValue(_STATE, _TERMINATED);
          }
        }
      });
      UAffectedElement.invokeActionOnAffectedElement(_vaCopyMatcher, methodCall, state, new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value, Region region) {
          initialize(value, region);
        }
      });
      // The parameter is checked after tracking starts, so a wrong argument is reported in
      // addition to any double initialization.
      UAffectedElement.invokeActionOnAffectedElement(_vaStartMatcher, methodCall, state, new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value, Region region) {
          initialize(value, region);
          checkStartParameter(methodCall);
        }
      });
    }

    /**
     * The va_copy model marks the destination; every other lvalue argument is the source, which
     * must hold an initialized va_list.
     */
    private void checkCopySource(IMethodCall methodCall) {
      // The descriptor is null when the call is not a va_copy; nothing is read then.
      IMethodDescriptor descriptor = _vaCopyMatcher.getAssociatedObject(methodCall, methodCall.getTargetMethod(),
          getState().getSimulationState());
      if (descriptor == null) {
        return;
      }
      ISimpleExpression[] aParameters = methodCall.getParameters();
      for (int i = 0; i < aParameters.length; i++) {
        // Arguments that are not lvalues, for example constants, are not checked.
        if (!descriptor.getParameterDescriptor(i).areAnyAffected() && aParameters[i] instanceof ILValue) {
          ILValue source = (ILValue)aParameters[i];
          Region region = USimulationStateReading.getRegion(getState().getSimulationState(), source);
          checkRead(source, region, true);
        }
      }
    }

    /**
     * Reports a read of a va_list that holds no initialized value: one terminated by va_end, a
     * local one that was never initialized on this path, or, when bValueNeeded, one left
     * indeterminate. A va_list that is not local and not tracked (a parameter, for example) was
     * initialized by the caller. Returns the va_list's tracked set, or null.
     */
    private TrackedSet checkRead(ILValue value, Region region, boolean bValueNeeded) {
      // A va_list whose region cannot be resolved is not followed and is never reported.
      if (region == null) {
        return null;
      }
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
      Object vaListState = trackedSet != null ? trackedSet.getValue(_STATE) : null;
      // An untracked local was never initialized on this path. A tracked one counts as
      // uninitialized once terminated, and when it is indeterminate and a value is needed (va_end
      // passes false).
      boolean bNotInitialized = trackedSet == null ? value instanceof LocalVariable
                                                   : _TERMINATED.equals(vaListState)
                                                     || (bValueNeeded && _INDETERMINATE.equals(vaListState));
      if (bNotInitialized) {
        // trackedSet is null for an untracked local, so such a report has no initialization point.
        violate(_NO_INIT, trackedSet, getPresentation(value));
      }
      return trackedSet;
    }

    /**
     * Starts tracking a va_list given to va_start or va_copy. One that is still initialized and
     * was not given to va_end is reported as initialized twice.
     */
    private void initialize(ILValue value, Region region) {
      if (region == null) {
        return;
      }
      String sName = getPresentation(value);
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
      // Re-initializing after va_end is allowed. Initializing an indeterminate va_list counts as
      // double initialization, like an initialized one.
      if (trackedSet != null && !_TERMINATED.equals(trackedSet.getValue(_STATE))) {
        violate(_MULTIPLE_INIT, trackedSet, sName);
      }
      // A terminated va_list reuses its set, so a region never has more than one tracked set.
      if (trackedSet == null) {
        trackedSet = getState().getFirstEmptyTrackedSet();
        trackedSet.add(region);
      }
      trackedSet.addValue(_STATE, _INITIALIZED);
      trackedSet.addValue(_NAME, sName);
      // This is the element number of the call itself. violate adds it as an important point of
      // later reports on this va_list.
      trackedSet.addValue(_INIT_LOC, getPath().getLastElementPointer().getElementNumber());
    }

    /**
     * At the end of the function every va_list that is still initialized lacks its va_end.
     */
    private void checkTerminated() {
      for (TrackedSet trackedSet : new ArrayList<TrackedSet>(getState().getTrackedSetsArrayList())) {
        Object vaListState = trackedSet.getValue(_STATE);
        // Empty sets and sets without a state are skipped. An indeterminate va_list still lacks
        // its va_end.
        if (!trackedSet.isEmpty() && vaListState != null && !_TERMINATED.equals(vaListState)) {
          violate(_NO_TERM, trackedSet, (String)trackedSet.getValue(_NAME));
        }
      }
    }

    /**
     * The last argument of va_start must be the function's last named parameter, of a type that
     * passes through the variable arguments unchanged.
     */
    private void checkStartParameter(IMethodCall methodCall) {
      ISimpleExpression[] aParameters = methodCall.getParameters();
      // A va_start given only the va_list has no parameter to compare.
      if (aParameters.length < 2) {
        return;
      }
      ISimpleExpression lastArgument = aParameters[aParameters.length - 1];
      IParameter parameter = null;
      if (lastArgument instanceof IParameter) {
        parameter = (IParameter)lastArgument;
      } else if (lastArgument instanceof PointerDeref && ((PointerDeref)lastArgument).getPointer() instanceof IParameter) {
        // a reference parameter is read through its address
        parameter = (IParameter)((PointerDeref)lastArgument).getPointer();
      }
      // These are the parameters of the function that contains the va_start call, not of the
      // called one.
      IParameter[] aMethodParameters = methodCall.getCfg() != null && methodCall.getCfg().getParameterScope() != null
                                       ? methodCall.getCfg().getParameterScope().getParameters() : null;
      // A function without named parameters is not reported here.
      if (aMethodParameters == null || aMethodParameters.length == 0) {
        return;
      }
      String sArgument = getPresentation(lastArgument);
      // A wrong argument is reported once, and its type is not checked.
      if (parameter == null || !parameter.equals(aMethodParameters[aMethodParameters.length - 1])) {
        violate(_BAD_VA_START, null, sArgument);
        return;
      }
      IModelGeneralType type = parameter.getType();
      int iMessage = getStartTypeMessage(type);
      if (iMessage >= 0) {
        violate(iMessage, null, sArgument, type.getName());
      }
    }

    private void violate(int iMessage, TrackedSet trackedSet, Object... aArgs) {
      // iMessage must be one of the index constants above; aArgs fill the pattern's placeholders
      // in order.
      String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[iMessage], aArgs);
      Object initLocation = trackedSet != null ? trackedSet.getValue(_INIT_LOC) : null;
      // An important point is set only when the va_list is tracked and has an initialization
      // point.
      Set<Integer> importantPoints = initLocation instanceof Integer
                                     ? new HashSet<Integer>(Collections.singleton((Integer)initLocation))
                                     : new HashSet<Integer>();
      // The flow continues, so later problems on the same path are reported too.
      violateAndContinueFlow(sMessage, importantPoints);
    }

    private String getPresentation(ISimpleExpression expression) {
      return UExpressionDumper.getPresentationForExpression(getPath(), expression);
    }
  }

  /**
   * Returns the index of the message for a va_start parameter of the given type, or -1 when the
   * type is fine.
   */
  private static int getStartTypeMessage(IModelGeneralType type) {
    if (type == null) {
      return -1;
    }
    // Reference types are checked before stripping, as stripping might hide a reference behind a
    // typedef.
    if (type.isByRef() || type.isReference()) {
      return _START_TYPE_REFERENCE;
    }
    // Stripping lets "typedef const float F" count as float, which is promoted.
    IModelGeneralType strippedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
    if (strippedType.isPrimitive()) {
      // A primitive type fails only if it is promoted; int and double, for example, pass.
      return _PROMOTED_TYPE_NAMES.contains(strippedType.getName()) ? _START_TYPE_PROMOTION : -1;
    }
    // A type that is neither primitive nor a class type passes.
    if (!strippedType.isSimple() || strippedType.getSimpleType() == null) {
      return -1;
    }
    IModelType classType = strippedType.getSimpleType();
    // The first non-trivial copy constructor, move constructor or destructor in method order
    // decides the message. Within one method, copy is tested before move, and move before
    // destructor.
    for (IModelMethod method : classType.getMethods()) {
      long flags = method.getFlags();
      if ((flags & UFlags.L_FLAG_TRIVIAL_METHOD) != 0) {
        continue;
      }
      if ((flags & UFlags.L_FLAG_COPY_CONSTRUCTOR) != 0) {
        return _START_COPY_CONSTRUCTOR;
      }
      if ((flags & UFlags.L_FLAG_MOVE_CONSTRUCTOR) != 0) {
        return _START_MOVE_CONSTRUCTOR;
      }
      if (UFlags.isDestructor(flags)) {
        return _START_DESTRUCTOR;
      }
    }
    // A class whose own special members are trivial is still non-trivial through a base class or
    // a member that is not.
    Set<IModelType> visited = new HashSet<IModelType>();
    visited.add(classType);
    // Non-trivial bases and members are reported with the general message, not with the kind of
    // member.
    for (IModelType supertype : classType.getAllSupertypes()) {
      if (hasNonTrivialSpecialMember(supertype, visited)) {
        return _START_NONTRIVIAL;
      }
    }
    for (IModelField field : classType.getFields()) {
      // Static fields are not part of an object, so they are ignored.
      if (!UFlags.isStatic(field.getFlags()) && hasNonTrivialSpecialMember(field.getGeneralType(), visited)) {
        return _START_NONTRIVIAL;
      }
    }
    return -1;
  }

  private static boolean hasNonTrivialSpecialMember(IModelGeneralType type, Set<IModelType> visited) {
    if (type == null) {
      return false;
    }
    IModelGeneralType strippedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
    // An array is non-trivial when its element type is; nested arrays are unwrapped one level at a
    // time.
    while (strippedType != null && strippedType.isArray()) {
      strippedType = strippedType.getElementType();
    }
    if (strippedType == null || strippedType.isPrimitive() || !strippedType.isSimple()) {
      return false;
    }
    return hasNonTrivialSpecialMember(strippedType.getSimpleType(), visited);
  }

  private static boolean hasNonTrivialSpecialMember(IModelType classType, Set<IModelType> visited) {
    // add returns false for a class already seen. This stops cycles and avoids checking a repeated
    // base twice.
    if (classType == null || !visited.add(classType)) {
      return false;
    }
    for (IModelMethod method : classType.getMethods()) {
      long flags = method.getFlags();
      // A member flagged trivial never counts. Special members other than copy, move and
      // destructor are not considered.
      if ((flags & UFlags.L_FLAG_TRIVIAL_METHOD) == 0
          && ((flags & (UFlags.L_FLAG_COPY_CONSTRUCTOR | UFlags.L_FLAG_MOVE_CONSTRUCTOR)) != 0 || UFlags.isDestructor(flags))) {
        return true;
      }
    }
    for (IModelType supertype : classType.getAllSupertypes()) {
      if (hasNonTrivialSpecialMember(supertype, visited)) {
        return true;
      }
    }
    for (IModelField field : classType.getFields()) {
      if (!UFlags.isStatic(field.getFlags()) && hasNonTrivialSpecialMember(field.getGeneralType(), visited)) {
        return true;
      }
    }
    return false;
  }
}
