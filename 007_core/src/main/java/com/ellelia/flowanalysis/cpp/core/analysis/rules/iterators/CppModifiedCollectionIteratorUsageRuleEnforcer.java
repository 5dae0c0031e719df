/*
 * Extends the generic modified-collection iterator rule for C++ by recording, for each memory
 * region, how far an iterator has been moved by operator++ and operator-- since it was tracked.
 * The detector carries these shifts through address-of definitions, calls on the list's const
 * iterator, region copies and the values returned by the moving operators. When erase is called
 * with one argument on a matching standard container, tracked iterators whose shift differs from
 * the erased one are dropped from tracking. A separate usage detector reports a violation when a
 * tracked iterator has one of its operators called.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RODefinition;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.iterators.ModifiedCollectionIteratorUsageRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CppModifiedCollectionIteratorUsageRuleEnforcer extends ModifiedCollectionIteratorUsageRuleEnforcer {

  /**
   * Operator names whose call on a tracked iterator counts as a use of it; they are looked up by
   * name through the set built from this array.
   */
  public static final String[] _CPP_GENERAL_ITERATOR_USAGES_METHODS = { "operator++", "operator--", "operator*", "operator->", "operator==",
    "operator!=", "operator>", "operator<" };

  /**
   * Operators that move an iterator; postSimulation changes the stored shift by one for each such
   * call.
   */
  public static final String[] _CPP_GENERAL_ITERATOR_INCREMENT_POSTFIX_METHODS = { "operator++", "operator--" };

  /**
   * Must fit the whole fully qualified name, with an optional numbered inline namespace and an
   * optional __cxx11 namespace; for example std::__1::map and std::__cxx11::list match, while
   * std::vector does not.
   */
  public static final Pattern _CPP_CONTAINERS_TYPES_PATTERN = Pattern.compile(
    "std::(__[0-9]*::)?(__cxx11::)?(map|multimap|set|multiset|unordered_map|unordered_multimap|unordered_multiset|unordered_set|list|_Tree)");

  public static final HashSet<String> _CPP_GENERAL_ITERATOR_USAGES_METHODS_SET = new HashSet<String>(
    Arrays.asList(_CPP_GENERAL_ITERATOR_USAGES_METHODS));

  public static final HashSet<String> _CPP_GENERAL_ITERATOR_INCREMENT_POSTFIX_METHODS_SET = new HashSet<String>(
    Arrays.asList(_CPP_GENERAL_ITERATOR_INCREMENT_POSTFIX_METHODS));

  /**
   * Compared with the declaring type's toString() to recognise calls on the list's const iterator.
   */
  public static final String _LIST_CONST_ITERATOR_TYPE = "_List_const_iterator";

  public CppModifiedCollectionIteratorUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelUrls) {
    super(parameters, descriptor, modelUrls);
  }

  /**
   * The detector returned here casts its state to CppModifiedCollectionRuleState, so it relies on
   * the state built by createRuleState.
   */
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new CppCollectionModificationDetector(state);
  }

  /**
   * Every detector in this class casts getState() to this type, so a different state class would
   * fail there with ClassCastException.
   */
  protected RuleState createRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
    return new CppModifiedCollectionRuleState(path, trackedSetFactory);
  }

  protected class CppCollectionModificationDetector extends CollectionModificationDetector {

    public CppCollectionModificationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Uses the C++ detector, which adds strict checks on iterator operators after the model-based
     * ones.
     */
    protected RuleListener getIteratorUsageDetector(String sErrorMessage) {
      return new CppIteratorUsageDetector(getState(), sErrorMessage);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      // A definition of the form p = &it gives the defined variable's region the same shift as the
      // region of it, but only when it already has a shift.
      if (element instanceof RODefinition) {
        IExpression definingExpression = ((RODefinition) element).getDefiningExpression();
        if (definingExpression instanceof UnaryOperatorExpression && ((UnaryOperatorExpression) definingExpression).getOperator().equals(UnaryOperator.ADDRESS)) {
          ISimpleExpression definingVariable = ((UnaryOperatorExpression) definingExpression).getValues()[0];
          if (definingVariable instanceof ILValue) {
            CppModifiedCollectionRuleState state = (CppModifiedCollectionRuleState) getState();
            Region definingVariableRegion = USimulationState.getRegion(state.getSimulationContext(), (ILValue) definingVariable);
            Integer shift = state._shifts.get(definingVariableRegion);
            if (shift != null) {
              ILValue definedVariable = ((RODefinition) element).getDefinedVariable();
              Region definedVariableRegion = USimulationState.getRegion(state.getSimulationContext(), definedVariable);
              state._shifts.put(definedVariableRegion, shift);
            }
          }
        }
      }

      // For calls into _List_const_iterator, the shift of the first accessed value is copied to
      // the second accessed value when that second value is an lvalue.
      if (element instanceof MethodEntering) {
        IMethodCall methodCall = ((MethodEntering) element).getMethodCall();
        IModelType declaringType = methodCall.getDescriptor().getTargetMethod().getDeclaringType();
        if (declaringType != null && declaringType.toString().equals(_LIST_CONST_ITERATOR_TYPE)) {
          if (methodCall instanceof ROMethodCall) {
            ISimpleExpression[] methodAccessedValues = ((ROMethodCall) methodCall).getAccessedValues();
            ISimpleExpression parameter = methodAccessedValues[0];
            if (parameter instanceof ILValue && methodAccessedValues.length > 1) {
              CppModifiedCollectionRuleState state = (CppModifiedCollectionRuleState) getState();
              Region parameterRegion = USimulationState.getRegion(state.getSimulationContext(), (ILValue) parameter);
              Integer shift = state._shifts.get(parameterRegion);
              if (shift != null) {
                ISimpleExpression definedVariable = methodAccessedValues[1];
                if (definedVariable instanceof ILValue) {
                  Region definedVariableRegion = USimulationState.getRegion(state.getSimulationContext(), (ILValue) definedVariable);
                  state._shifts.put(definedVariableRegion, shift);
                }
              }
            }
          }
        }
      }

      // Shifts are copied before the base detector handles the element, so the base sees regions
      // that already carry them.
      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The base handling runs first; the shift work below is done only for a MethodExit.
      super.postSimulation(element);
      // 1 - update shifts on increment/decrement iterators
      if (!(element instanceof MethodExit)) {
        return;
      }
      final MethodExit methodExit = (MethodExit) element;
      CppModifiedCollectionRuleState state = (CppModifiedCollectionRuleState) getState();

      String sMethodName = methodExit.getMethodCall().getTargetMethod().getName();
      if (_CPP_GENERAL_ITERATOR_INCREMENT_POSTFIX_METHODS_SET.contains(sMethodName)) {
        ITyped targetObject = methodExit.getMethodCall().getTargetObject();
        if (targetObject != null) {
          Region regionObject = USimulationState.getRegion(state.getSimulationContext(), (ILValue) targetObject);
          // Without a region from getViolationRegion the operator call leaves the shifts
          // unchanged.
          Region region = getViolationRegion(regionObject, state);
          if (region != null) {
            // A region with no entry counts as shift 0.
            Integer shift = state._shifts.getOrDefault(region, 0);

            final int definedShift = shift; // shift value before the operator is applied
            if ("operator++".equals(sMethodName)) {
              shift++;
            } else if ("operator--".equals(sMethodName)) {
              shift--;
            }
            state._shifts.put(region, shift);
            // and simultaneously set shift for the returned value
            if (methodExit.getMethodCall().getParameters().length == 1) {
              // for post-increment iterators operators: we pass the definedShift value, which was before incrementing iterator value
              Region definedRegion = USimulationState.getRegion(state.getSimulationContext(), methodExit.getDefinedVariable());
              state._shifts.put(definedRegion, definedShift);
              getIteratorsTrackedSet(state).add(definedRegion);
            } else if (methodExit.getMethodCall().getParameters().length == 0) {
              // for pre-increment iterators operators: we pass the incremented shift value, because increment operator was done before obtaining the iterator
              Region definedRegion = USimulationState.getRegion(state.getSimulationContext(), methodExit.getDefinedVariable().getPointerDeref());
              state._shifts.put(definedRegion, shift);
              getIteratorsTrackedSet(state).add(definedRegion);
            }
          }
        }
      }

      // 2 - track for iterators propagation
      IMethodCall call = methodExit.getMethodCall();
      // Only calls that _propagateParamsToReturn matches can make their result a tracked iterator.
      if (!_propagateParamsToReturn.match(call, call.getTargetMethod())) {
        return;
      }

      // The loop stops at the first parameter whose type name contains "iterator"; that argument
      // decides whether the result is tracked.
      int index = -1;
      for (IModelGeneralType paramType : call.getTargetMethod().getParameterGeneralTypes()) {
        index++;
        if (paramType.getName().contains("iterator")) {
          break;
        }
      }
      if (index >= call.getTargetMethod().getParameterGeneralTypes().length) {
        return;
      }

      ISimpleExpression expression = call.getParameters()[index];
      if (expression instanceof ILValue) {
        // If that argument's region is tracked, the defined variable's region is tracked too; no
        // shift is stored for it here, so the erase check treats it as shift 0 unless the region
        // already has one.
        Region region = USimulationState.getRegion(getSimulationContext(), (ILValue) expression);
        TrackedSet trackedSet = getIteratorsTrackedSet(getState());
        if (trackedSet.contains(region)) {
          ILValue definedVariable = call.getDefinedVariable();
          Region defRegion = USimulationState.getRegion(getSimulationContext(), definedVariable);
          if (region != null) {
            trackedSet.add(defRegion);
          }
        }
      }
    }

    @Override
    public void regionCopy(Region source, Region target) {
      // The shift is captured only for a tracked source and is read before the base copy runs; a
      // tracked source with no entry gives the target an explicit 0.
      CppModifiedCollectionRuleState ruleState = (CppModifiedCollectionRuleState) getState();
      Integer shift = null;
      if (getIteratorsTrackedSet(ruleState).contains(source)) {
        shift = ruleState._shifts.get(source);
        if (shift == null) {
          shift = 0;
        }
      }

      super.regionCopy(source, target);

      if (shift != null) {
        ruleState._shifts.put(target, shift);
      }
    }

    /**
     * Narrows the tracked iterators when erase is called with exactly one argument on a standard
     * container type from the pattern, or on a type with such a supertype.
     */
    protected void updateIteratorTrackedSet(MethodEntering methodEntering) {
      IModelMethod targetMethod = methodEntering.getTargetMethod();
      if (targetMethod != null && "erase".equals(targetMethod.getName()) && methodEntering.getMethodCall().getParameters().length == 1) {
        IModelType declaringType = targetMethod.getDeclaringType();
        if (declaringType == null) {
          return;
        }

        String sFullyQualifiedName = declaringType.getFullyQualifiedName();
        Matcher matcher = _CPP_CONTAINERS_TYPES_PATTERN.matcher(sFullyQualifiedName);
        // One matching supertype is enough, so types derived from these containers are covered as
        // well; otherwise the method returns without changing anything.
        if (!matcher.matches()) {
          IModelType[] aSupertypes = declaringType.getAllSupertypes();
          boolean bIsSubtype = false;
          for (int i = 0; i < aSupertypes.length; i++) {
            matcher = _CPP_CONTAINERS_TYPES_PATTERN.matcher(aSupertypes[i].getFullyQualifiedName());
            if (matcher.matches()) {
              bIsSubtype = true;
              break;
            }
          }
          if (!bIsSubtype) {
            return;
          }
        }

        ISimpleExpression parameter = methodEntering.getMethodCall().getParameters()[0];
        // Only an lvalue argument has a region to compare; any other argument leaves the tracked
        // set as it is.
        if (!(parameter instanceof ILValue)) {
          return;
        }

        Region region = USimulationState.getRegion(getSimulationContext(), (ILValue) parameter);
        CppModifiedCollectionRuleState ruleState = (CppModifiedCollectionRuleState) getState();
        // Nothing is removed unless the erased argument is itself tracked or has a shift.
        if (region != null && (getIteratorsTrackedSet(ruleState).contains(region) || ruleState._shifts.get(region) != null)) {
          // keep only tracked iterators with the same shift as the erased one
          Integer shift = ruleState._shifts.get(region);
          if (shift == null) {
            shift = 0;
          }
          // Example: the erased iterator has shift 1, tracked A has 0, B has 1 and C has no entry;
          // A and C (counted as 0) are removed, and only B stays tracked.
          for (Iterator<Region> iterator = getIteratorsTrackedSet(ruleState).iterator(); iterator.hasNext();) {
            Region reg = iterator.next();
            Integer regShift = ruleState._shifts.get(reg);
            if (regShift == null) {
              regShift = 0;
            }
            if (regShift.intValue() != shift.intValue()) {
              iterator.remove();
            }
          }
        }
      }
    }
  }

  /**
   * Reports uses of iterators, checking the model's usage descriptions first and then C++ operator
   * calls.
   */
  private class CppIteratorUsageDetector extends IteratorUsageDetector {

    protected CppIteratorUsageDetector(RuleState ruleState, String sErrorMessage) {
      super(ruleState, sErrorMessage);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      // check usages from the model, then strict usages of iterator operators
      boolean bIsUsed = matchIteratorUsagesFromXml(element);
      if (bIsUsed) {
        return true;
      }

      bIsUsed = matchStrictCppIteratorUsages(element);
      if (bIsUsed) {
        return true;
      }

      return super.preSimulation(element);
    }

    /**
     * Only a MethodEntering into one of the listed operators, on a target for which
     * getViolationRegion yields a region, is reported; it returns true after reporting.
     */
    private boolean matchStrictCppIteratorUsages(IPathElement element) {
      if (element instanceof MethodEntering) {
        final MethodEntering methodEntering = (MethodEntering) element;
        RuleState state = getState();

        String sMethodName = methodEntering.getMethodCall().getTargetMethod().getName();
        if (_CPP_GENERAL_ITERATOR_USAGES_METHODS_SET.contains(sMethodName)) {
          ITyped targetObject = methodEntering.getMethodCall().getTargetObject();
          if (targetObject != null) {
            Region regionObject = USimulationState.getRegion(state.getSimulationContext(), (ILValue) targetObject);
            Region region = getViolationRegion(regionObject, state);
            if (region != null) {
              // The outer enforcer is passed as the owner of the violation.
              violate(region, CppModifiedCollectionIteratorUsageRuleEnforcer.this, getViolationMessage());
              return true;
            }
          }
        }
      }

      return false;
    }
  }

  private class CppModifiedCollectionRuleState extends RuleState {

    /**
     * Net count of operator++ minus operator-- calls per iterator region; a region with no entry
     * counts as 0 everywhere it is read.
     */
    private LinkedHashMap<Region, Integer> _shifts = new LinkedHashMap<Region, Integer>();

    private CppModifiedCollectionRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // The copy gets its own map with the same entries, so a put on one state does not show in
      // the other; the Region keys themselves are shared objects.
      CppModifiedCollectionRuleState state = (CppModifiedCollectionRuleState) super.deepClone(clones);
      state._shifts = new LinkedHashMap<Region, Integer>(this._shifts);
      return state;
    }
  }
}
