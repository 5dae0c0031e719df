/*
 * Reports a violation when an element of the analysed path uses a static field of the class the
 * path starts in while that code holds an instance lock and no global lock. The detector walks
 * each element's lvalues with LValueVisitor to find such a field. It then asks the rule state for
 * the instance lock with the highest index. The state classifies each entry of the inherited
 * _locks map as GLOBAL, INSTANCE or UNKNOWN, on demand. It does this by comparing the locked
 * region with regions reachable from global variables and from this. Final fields whose types
 * cannot change, and fields whose type matches the configured excludedTypes, are never reported.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.CommonLockRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RegionsUtil;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrTypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.PropertyInfo;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Instance lock static data rule reports access to static data while
 * synchronization on an instance object is used.
 */
@SuppressWarnings("unchecked")
public class InstanceLockStaticDataRuleEnforcer extends CommonLockRuleEnforcer {

  /**
   * Matches global variable types that must not be reported; it is FALSE_MATCHER when no excluded
   * types are configured.
   */
  private final ITypeMatcher<IModelType> _excludedTypeMatcher;

  public InstanceLockStaticDataRuleEnforcer(MultithreadingRuleParameters multiThreadingParams, ParameterizableMap parameters,
                                            IRuleDescriptor descriptor) {
    super(multiThreadingParams, parameters, descriptor);
    _excludedTypeMatcher = createTypesMatcher(parameters);
  }

  /**
   * Builds one TypeRange per entry of the excludedTypes list and ORs them, so a type is excluded
   * if any entry matches it. Each range maps the entry's type name to a fixed message and takes
   * the entry's instanceof property as its boolean flag.
   */
  private ITypeMatcher<IModelType> createTypesMatcher(ParameterizableMap params) {
    List<IElementInfo> taintedTypes = params.getListValue("excludedTypes");
    // An empty list excludes nothing.
    if (taintedTypes.isEmpty()) {
      return ITypeMatcher.FALSE_MATCHER;
    }
    List<ITypeMatcher<Object>> matchers = new ArrayList<ITypeMatcher<Object>>();

    for (Iterator<IElementInfo> i = taintedTypes.iterator(); i.hasNext();) {
      // Each element gets its own one-entry map, so the ranges share no state.
      Map<String, String> initializedByTypes = new HashMap<String, String>();
      ElementInfo element = (ElementInfo) i.next();
      PropertyInfo propertyMatchSuperTypes = element.getProperty("instanceof");
      String sValue = element.getTypeName().getValue();
      initializedByTypes.put(sValue,
          com.ellelia.flowanalysis.common.language.models.security.Messages.JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE);
      TypeRange typeRange = new TypeRange(initializedByTypes, propertyMatchSuperTypes.booleanValue());
      matchers.add(typeRange);
    }
    // The raw cast is needed because the composite is built from matchers typed on Object.
    return (ITypeMatcher) new CompositeOrTypeMatcher(matchers.toArray(new ITypeMatcher[matchers.size()]));
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new InstanceLockStaticDataViolationDetector(state);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new InstanceLockStaticDataRuleState(startingPath, trackedSetFactory);
  }

  private class InstanceLockStaticDataViolationDetector extends CommonLockRuleViolationDetector {

    protected InstanceLockStaticDataViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Calls the inherited preSimulation first and always returns its result; the check below can
     * only add a violation.
     */
    public boolean preSimulation(IPathElement element) {
      InstanceLockStaticDataRuleState state = (InstanceLockStaticDataRuleState) getState();

      boolean bResult = super.preSimulation(element);
      // Method exit elements are not checked for static field use.
      if (element instanceof MethodExit) {
        return bResult;
      }

      // The type comes from the method of the first path element, not of the current element, so
      // only static fields of the class the path starts in are reported.
      IModelType declaringType = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getDeclaringType();
      if (declaringType == null) {
        return bResult;
      }

      LValueVisitor visitor = new LValueVisitor(declaringType);
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
      // _globalVar holds the first qualifying field the traversal met; later fields in the same
      // element are ignored.
      if (visitor._globalVar != null) {
        Pair<LockInfo, ILValue> lockInfo = state.getInstanceLockIfNoStaticLock();
        // A null result means no counted instance lock is held or a global lock is held, so
        // nothing is reported.
        if (lockInfo != null) {
          String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{visitor._globalVar
            .getName(), UExpressionDumper.getPresentationForExpression(getPath(), lockInfo.getSecond())});
          // The violation is placed at the lock's path position. The message's first argument is
          // the field name and its second is the printed lock expression.
          violateAndContinueFlow(sMessage, lockInfo.getFirst().getPathPosition());
        }
      }
      return bResult;
    }
  }

  /**
   * Classification of a held lock. GLOBAL means its region is reachable from a global variable,
   * and INSTANCE means it is reachable from this. UNKNOWN means it has no lvalue or no region.
   */
  enum LockEnum {
    GLOBAL,
    INSTANCE,
    UNKNOWN
  }

  /**
   * Cached classification for one lock index. _val is the lvalue under this that reaches the
   * locked region for INSTANCE, and null otherwise.
   */
  private static class LockInformation {

    LockEnum _lockEnum;
    ILValue _val;

    private LockInformation(LockEnum lockEnum, ILValue val) {
      _lockEnum = lockEnum;
      _val = val;
    }
  }

  /**
   * Walks the lvalue/region pairs of global variables and sets _bResult once the target region
   * equals a global's region or one of its sub-regions. The flag is never reset, so each instance
   * answers one query.
   */
  private static final class InstanceLockStaticDataSimpleLValueRegionVisitor implements ISimpleLValueRegionVisitor {

    private final Region _region;
    private final ISimulationContext _context;
    private boolean _bResult = false;

    public InstanceLockStaticDataSimpleLValueRegionVisitor(Region region, ISimulationContext context) {
      _region = region;
      _context = context;
    }

    @Override
    public void visit(ISimpleLValue variable, Region region) {
      Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
      RegionsUtil.getRegionWithSubRegions(_context, region, variable, regionMap);
      for (Entry<Region, ILValue> entry : regionMap.entrySet()) {
        if (_region.equals(entry.getKey())) {
          _bResult = true;
        }
      }
    }
  }

  protected class InstanceLockStaticDataRuleState extends CommonLockRuleState {

    /**
     * Keyed by the same indices as the inherited _locks. updateInfo fills it on demand, and
     * nothing in this state removes entries.
     */
    private Map<Integer, LockInformation> _lockInformation = new HashMap<Integer, LockInformation>();

    public InstanceLockStaticDataRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * Returns the INSTANCE lock with the highest index and the lvalue of this that reaches it. It
     * returns null if any counted lock is GLOBAL or none is INSTANCE. Locks with path position -1,
     * and locks updateInfo left unclassified, are not counted. For example, with key 0 INSTANCE,
     * key 1 UNKNOWN and key 3 INSTANCE it returns lock 3; if key 1 were GLOBAL it would return
     * null.
     */
    private Pair<LockInfo, ILValue> getInstanceLockIfNoStaticLock() {
      updateInfo();
      int maxIndex = -1;
      for (Entry<Integer, LockInformation> entry : _lockInformation.entrySet()) {
        if (_locks.get(entry.getKey()).getPathPosition() == -1) {
          continue;
        }
        if (LockEnum.GLOBAL.equals(entry.getValue()._lockEnum)) {
          return null;
        } else if (LockEnum.INSTANCE.equals(entry.getValue()._lockEnum)) {
          maxIndex = Math.max(maxIndex, entry.getKey());
        }
      }

      return maxIndex == -1 ? null : new Pair(_locks.get(maxIndex), _lockInformation.get(maxIndex)._val);
    }

    private void updateInfo() {
      // Equal sizes mean every lock is classified, so the work is skipped. A lock left
      // unclassified keeps the sizes apart and is tried again on the next call.
      if (_lockInformation.size() == _locks.size()) {
        return;
      }

      PathSimulationState pathState = getPath().getSimulationState();
      // Locks are for this object.
      IMethodVariables variables = (IMethodVariables) pathState.getEnvironment().getCallsStackVariables().get(0);
      // Without a target object region no lock is classified on this call.
      Region targetObjectRegion = variables.getTargetObjectRegion();
      if (targetObjectRegion == null) {
        return;
      }
      ThisReference thisReference = ThisReference.get(variables.getMethod().getDeclaringType());
      Map<Region, ILValue> thisRegionMap = new HashMap<Region, ILValue>();
      // thisRegionMap maps the region of this and each of its sub-regions to the lvalue that
      // reaches it.
      RegionsUtil.getRegionWithSubRegions(getSimulationContext(), targetObjectRegion, thisReference, thisRegionMap);

      for (Entry<Integer, LockInfo> entry : _locks.entrySet()) {
        if (_lockInformation.containsKey(entry.getKey())) {
          continue;
        }
        ISimpleExpression expression = entry.getValue().getExpression();
        // Non-lvalue lock expressions and lvalues without a region are stored as UNKNOWN. UNKNOWN
        // neither blocks nor triggers a report.
        if (!(expression instanceof ILValue)) {
          _lockInformation.put(entry.getKey(), new LockInformation(LockEnum.UNKNOWN, null));
          continue;
        }
        Region region = USimulationStateReading.getRegion(pathState, (ILValue) expression);
        if (region == null) {
          _lockInformation.put(entry.getKey(), new LockInformation(LockEnum.UNKNOWN, null));
          continue;
        }
        InstanceLockStaticDataSimpleLValueRegionVisitor visitor =
            new InstanceLockStaticDataSimpleLValueRegionVisitor(region, getSimulationContext());
        // The global check runs first, so a region reachable both from a global and from this is
        // classified GLOBAL.
        pathState.getEnvironment().globals().visitSimpleLValueRegionPairs(visitor);
        if (visitor._bResult) {
          _lockInformation.put(entry.getKey(), new LockInformation(LockEnum.GLOBAL, null));
        } else if (thisRegionMap.containsKey(region)) {
          _lockInformation.put(entry.getKey(), new LockInformation(LockEnum.INSTANCE, thisRegionMap.get(region)));
        } else if (expression instanceof TemporaryVariable) {
          Value value = USimulationStateReading.getRegionValue(pathState, region);
          if (value == null) {
            // A null value leaves the lock unclassified, so it is tried again later.
            continue;
          }
          for (Entry<Region, ILValue> regionEntry : thisRegionMap.entrySet()) {
            if (value.equals(USimulationStateReading.getRegionValue(pathState, regionEntry.getKey()))) {
              _lockInformation.put(entry.getKey(), new LockInformation(LockEnum.INSTANCE, regionEntry.getValue()));
              break;
            }
          }
        }
      }
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      InstanceLockStaticDataRuleState state = (InstanceLockStaticDataRuleState) super.deepClone(clones);
      state._lockInformation = new HashMap<Integer, LockInformation>();
      for (Entry<Integer, LockInformation> entry : _lockInformation.entrySet()) {
        state._lockInformation.put(entry.getKey(), entry.getValue());
      }
      return state;
    }
  }

  /**
   * Records the first GlobalVariable whose enclosing element equals the given type, unless its
   * type is excluded or it is a final field of an unchangeable type.
   */
  private class LValueVisitor implements ILValueVisitor {

    private final IModelType _type;
    private GlobalVariable _globalVar = null;

    private LValueVisitor(IModelType type) {
      _type = type;
    }

    @Override
    public void visit(ILValue value) {
      if (_globalVar == null && value instanceof GlobalVariable) {
        GlobalVariable globalVar = (GlobalVariable) value;

        // A null simple type skips the exclusion check.
        IModelType globVarType = globalVar.getType().getSimpleType();
        if (globVarType != null && _excludedTypeMatcher.match(globVarType)) {
          return;
        }

        if (_type.equals(globalVar.getEnclosingElement())) {
          if (!canAccessThisVariable(globalVar, _type)) {
            _globalVar = globalVar;
          }
        }
      }
    }
  }

  /**
   * Returns true only when the type has a field with the global's name that is final and whose
   * declared type cannot change; such constants are not reported.
   */
  private static boolean canAccessThisVariable(GlobalVariable glob, IModelType enclosingElement) {
    for (IModelField field : enclosingElement.getFields()) {
      if (field.getName().equals(glob.getName())) {
        if (UFlags.isFinal(field.getFlags())) {
          if (!canThisTypeBeChanged(field.getGeneralType(), new HashSet<IModelGeneralType>())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks if an object of given type can be changed in the runtime (e.g.
   * representation of constant, simple type without fields, array). This is
   * recursive and works on all types and their fields.
   * 
   * @param type
   * @param visitedTypes
   *          types already visited
   * @return <code>true</code> if the object of current type can be changed
   */
  private static boolean canThisTypeBeChanged(IModelGeneralType type, Set<IModelGeneralType> visitedTypes) {
    // A type already in the visited set yields false. This stops cycles between types that refer
    // to each other.
    if (visitedTypes.add(type)) {
      if (type.isPrimitive()) {
        return false;
      }
      if ("java.lang.String".equals(type.getName())) {
        return false;
      }
      // Non-simple types, and simple types not declared final, count as changeable.
      if (!type.isSimple() || !UFlags.isFinal(type.getSimpleType().getFlags())) {
        return true;
      }
      for (IModelField field : type.getSimpleType().getFields()) {
        // A final type is still changeable if any field is non-final or has a changeable type. For
        // example, a final class with only final int and String fields is unchangeable.
        if (!UFlags.isFinal(field.getFlags()) || canThisTypeBeChanged(field.getGeneralType(), visitedTypes)) {
          return true;
        }
      }
      return false;
    }
    return false;
  }
}
