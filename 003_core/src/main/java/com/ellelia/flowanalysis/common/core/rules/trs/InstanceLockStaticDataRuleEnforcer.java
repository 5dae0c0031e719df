/*
 * Reports uses of a static variable declared by the analysed method's own type while the path
 * holds a lock on instance data but none on global data. The lock list comes from a
 * CommonThreadDataRuleEnforcer passed in through setAdditionalAnalyzer, which must happen before
 * traversal because both the detector and the rule state read it. Each path's rule state
 * classifies every lock index once as global, instance or unknown, by comparing the lock's
 * symbolic region with the regions reachable from globals and from the target object, and caches
 * the result. The detector refreshes that cache before each element, then scans the element's
 * lvalues, skipping excluded types and final fields of unchangeable types, and reports at the
 * position of the highest-numbered instance lock.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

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
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RegionsUtil;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRuleEnforcer.LockInfo;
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
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class InstanceLockStaticDataRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer implements IRequiringAdditionalAnalyzerRuleEnforcer {

	/**
	 * Matches the types of static variables that are never reported; it is built once from the
	 * excludedTypes parameter.
	 */
	private final ITypeMatcher<IModelType>	_excludedTypeMatcher;
	/**
	 * Supplies the lock map; it is null until setAdditionalAnalyzer runs, and both the state and
	 * the detector read it.
	 */
	private CommonThreadDataRuleEnforcer	_commonThreadDataRuleEnforcer;

	public InstanceLockStaticDataRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		_excludedTypeMatcher = createTypesMatcher(parameters);
	}

	/**
	 * Builds one TypeRange per configured entry, keyed by the entry's type name, with the entry's
	 * instanceof property deciding whether subtypes also match, and ORs them together. With an
	 * empty list FALSE_MATCHER is returned, so no global is excluded.
	 */
	private ITypeMatcher<IModelType> createTypesMatcher(ParameterizableMap params) {
		List<IElementInfo> taintedTypes = params.getListValue("excludedTypes");
		if (taintedTypes.isEmpty()) {
			return ITypeMatcher.FALSE_MATCHER;
		}
		List<ITypeMatcher<Object>> matchers = new ArrayList<ITypeMatcher<Object>>();
		for (Iterator<IElementInfo> iterator = taintedTypes.iterator(); iterator.hasNext();) {
			Map<String,String> initializedByTypes = new HashMap<String,String>();
			// Each entry is cast to ElementInfo and must carry an instanceof property, since its
			// boolean value is read directly.
			ElementInfo element = (ElementInfo) iterator.next();
			PropertyInfo propertyMatchSuperTypes = element.getProperty("instanceof");
			String sValue = element.getTypeName().getValue();
			initializedByTypes.put(sValue, Messages.JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE);
			matchers.add(new TypeRange(initializedByTypes, propertyMatchSuperTypes.booleanValue()));
		}
		return (ITypeMatcher) new CompositeOrTypeMatcher(matchers.toArray(new ITypeMatcher[matchers.size()]));
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new InstanceLockStaticDataViolationDetector(state);
	}

	@Override
	public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
		// The cast requires the additional analyzer to be a CommonThreadDataRuleEnforcer; any
		// other type fails with ClassCastException.
		_commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer) additionalAnalyzer;
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new InstanceLockStaticDataRuleState(startingPath, trackedSetFactory);
	}

	private class InstanceLockStaticDataViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected InstanceLockStaticDataViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			InstanceLockStaticDataRuleState state = (InstanceLockStaticDataRuleState) getState();

			// The base detector runs first, and its return value is passed back unchanged on every
			// branch below.
			boolean bResult = super.preSimulation(element);

			// Classifies locks the shared analyzer has added since the last refresh; the check
			// compares only counts, so an index left out of the cache keeps triggering a refresh.
			if (state.shouldUpdateInfo()) {
				state.updateInfo();
			}

			// Method exits are not scanned for global accesses.
			if (element instanceof MethodExit) {
				return bResult;
			}

			// The type whose static variables count is the declaring type of the method at the
			// start of the path, not of any callee reached later.
			IModelType declaringType = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getDeclaringType();
			if (declaringType == null) {
				return bResult;

			}
			LValueVisitor visitor = new LValueVisitor(declaringType);
			LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);

			// Only the first matching global of the element is reported, and the report is placed
			// at the path position of the chosen instance lock rather than at the access.
			if (visitor._globalVar != null) {
				Pair<LockInfo,ILValue> lockInfo = state.getInstanceLockIfNoStaticLock();
				if (lockInfo != null) {
					String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], visitor._globalVar.getName(),
							UExpressionDumper.getPresentationForExpression(getPath(), lockInfo.getSecond()));
					violateAndContinueFlow(sMessage, lockInfo.getFirst().getPathPosition());
				}
			}
			return bResult;
		}
	}

	protected class InstanceLockStaticDataRuleState extends RuleState {

		/**
		 * Maps a lock index in the shared lock map to that lock's classification on this path;
		 * filled by updateInfo and never cleared.
		 */
		private Map<Integer,LockInformation>	_lockInformation;

		public InstanceLockStaticDataRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
			_lockInformation = new HashMap<Integer,LockInformation>();
		}

		private boolean shouldUpdateInfo() {
			return _lockInformation.size() != _commonThreadDataRuleEnforcer.getAllLocks().size();
		}

		/**
		 * Returns the most recent lock taken on instance data, or null when a lock on global data is held.
		 */
		private Pair<LockInfo,ILValue> getInstanceLockIfNoStaticLock() {
			// Refreshes first so that locks added since the last element are classified before the
			// decision.
			updateInfo();
			int iResult = -1;
			// Any held global lock makes the result null whatever the iteration order; otherwise
			// the highest instance lock index wins. Example: entries 0 INSTANCE, 2 INSTANCE, 3
			// UNKNOWN give lock 2 and its lvalue; adding 4 GLOBAL gives null.
			for (Entry<Integer,LockInformation> entry : _lockInformation.entrySet()) {
				// Locks whose path position is -1 are skipped and take no part in the decision.
				if (_commonThreadDataRuleEnforcer.getAllLocks().get(entry.getKey()).getPathPosition() == -1) {
					continue;
				}
				if (LockEnum.GLOBAL.equals(entry.getValue()._lockEnum)) {
					return null;
				}
				if (LockEnum.INSTANCE.equals(entry.getValue()._lockEnum)) {
					iResult = Math.max(iResult, entry.getKey());
				}
			}
			if (iResult == -1) {
				return null;
			}
			// The returned lvalue is the path from this to the locked region and is what the
			// violation message shows for the lock.
			return new Pair(_commonThreadDataRuleEnforcer.getAllLocks().get(iResult), _lockInformation.get(iResult)._val);
		}

		private void updateInfo() {
			// Classifies each lock index not yet cached, using the current symbolic state of the
			// path.
			PathSimulationState pathState = getPath().getSimulationState();
			// Uses the first entry of the call-stack variables; when it has no target object
			// region nothing is classified and the cache stays as it was.
			IMethodVariables variables = pathState.getEnvironment().getCallsStackVariables().get(0);
			Region targetObjectRegion = variables.getTargetObjectRegion();
			if (targetObjectRegion == null) {
				return;
			}
			ThisReference thisReference = ThisReference.get(variables.getMethod().getDeclaringType());

			Map<Region,ILValue> thisRegionMap = new HashMap<Region,ILValue>();
			// Collects the target object's region and its subregions, each mapped to the lvalue
			// reaching it from this, for the instance checks below.
			RegionsUtil.getRegionWithSubRegions(getSimulationContext(), targetObjectRegion, thisReference, thisRegionMap);

			for (Entry<Integer,LockInfo> entry : _commonThreadDataRuleEnforcer.getAllLocks().entrySet()) {
				if (_lockInformation.containsKey(entry.getKey())) {
					continue;
				}
				ISimpleExpression expression = entry.getValue().getExpression();

				// Lock expressions that are not lvalues, or whose region cannot be read, are
				// cached as UNKNOWN and never count as either kind of lock.
				if (!(expression instanceof ILValue)) {
					_lockInformation.put(entry.getKey(), new LockInformation(LockEnum.UNKNOWN, null));
					continue;
				}
				Region region = USimulationStateReading.getRegion(pathState, (ILValue) expression);
				if (region == null) {
					_lockInformation.put(entry.getKey(), new LockInformation(LockEnum.UNKNOWN, null));
					continue;
				}
				InstanceLockStaticDataSimpleLValueRegionVisitor visitor = new InstanceLockStaticDataSimpleLValueRegionVisitor(region,
						getSimulationContext());

				// Checked before the instance map, so a region reachable both from a global and
				// from this is classified GLOBAL.
				pathState.getEnvironment().globals().visitSimpleLValueRegionPairs(visitor);

				if (visitor._bResult) {
					_lockInformation.put(entry.getKey(), new LockInformation(LockEnum.GLOBAL, null));
					continue;
				}

				if (thisRegionMap.containsKey(region)) {
					_lockInformation.put(entry.getKey(), new LockInformation(LockEnum.INSTANCE, thisRegionMap.get(region)));
					continue;
				}

				// a temporary may hold the same value as one of the instance's fields
				if (expression instanceof TemporaryVariable) {
					// Compares the temporary's current value with the value of each region under
					// this and takes the first match in HashMap order; with no value or no match,
					// the index stays out of the cache and is re-examined on every refresh.
					Value value = USimulationStateReading.getRegionValue(pathState, region);
					if (value == null) {
						continue;
					}
					for (Entry<Region,ILValue> regionEntry : thisRegionMap.entrySet()) {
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
			InstanceLockStaticDataRuleState state = ((InstanceLockStaticDataRuleState) super.deepClone(clones));
			state._lockInformation = new HashMap<Integer,LockInformation>();
			for (Entry<Integer,LockInformation> entry : _lockInformation.entrySet()) {
				state._lockInformation.put(entry.getKey(), entry.getValue());
			}
			return state;
		}
	}

	/**
	 * Visits every global variable with its region and sets _bResult when the lock's region is
	 * that region or one of its subregions; the flag is never reset, so each lock needs a new
	 * visitor.
	 */
	private static final class InstanceLockStaticDataSimpleLValueRegionVisitor implements ISimpleLValueRegionVisitor {

		private final Region			_region;
		private final ISimulationContext	_context;
		private boolean				_bResult	= false;

		public InstanceLockStaticDataSimpleLValueRegionVisitor(Region region, ISimulationContext context) {
			_region = region;
			_context = context;
		}

		@Override
		public void visit(ISimpleLValue variable, Region region) {
			Map<Region,ILValue> regionMap = new HashMap<Region,ILValue>();
			RegionsUtil.getRegionWithSubRegions(_context, region, variable, regionMap);
			for (Map.Entry<Region,ILValue> entry : regionMap.entrySet()) {
				if (_region.equals(entry.getKey())) {
					_bResult = true;
				}
			}
		}
	}

	/**
	 * Kind of data a held lock was taken on.
	 */
	enum LockEnum {
		GLOBAL,
		INSTANCE,
		UNKNOWN;
	}

	/**
	 * Cached classification of one lock; _val is the lvalue from this that reaches the locked
	 * region and is set only for INSTANCE.
	 */
	private static class LockInformation {

		LockEnum	_lockEnum;
		ILValue		_val;

		private LockInformation(LockEnum lockEnum, ILValue val) {
			_lockEnum = lockEnum;
			_val = val;
		}
	}

	/**
	 * Scans one path element's lvalues and keeps the first static variable of _type that is
	 * neither of an excluded type nor a final field of an unchangeable type.
	 */
	private class LValueVisitor implements ILValueVisitor {

		private final IModelType	_type;
		private GlobalVariable	_globalVar	= null;

		private LValueVisitor(IModelType type) {
			_type = type;
		}

		@Override
		public void visit(ILValue value) {
			// Once a global has been found, the remaining lvalues are ignored.
			if (_globalVar != null) {
				return;
			}
			if (value instanceof GlobalVariable) {
				GlobalVariable globalVar = (GlobalVariable) value;
				IModelType globVarType = globalVar.getType().getSimpleType();
				// A global whose type has no simple type is not checked against the exclusion
				// matcher.
				if (globVarType != null) {
					if (_excludedTypeMatcher.match(globVarType)) {
						return;
					}
				}

				// Globals enclosed by other types are not reported.
				if (_type.equals(globalVar.getEnclosingElement()) && !canAccessThisVariable(globalVar, _type)) {
					_globalVar = globalVar;
				}
			}
		}
	}

	/**
	 * True if the matching field is final and its value cannot be changed.
	 */
	private static boolean canAccessThisVariable(GlobalVariable glob, IModelType enclosingElement) {
		// Fields are matched by name alone; a non-final field with that name, or a final one of a
		// changeable type, leaves the result false.
		for (IModelField field : enclosingElement.getFields()) {
			if (field.getName().equals(glob.getName()) && UFlags.isFinal(field.getFlags())) {
				if (!canThisTypeBeChanged(field.getGeneralType(), new HashSet<IModelGeneralType>())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Primitives, String, and final classes whose fields are all final and themselves unchangeable
	 * count as fixed; every other type counts as changeable. Example: a final class with a final
	 * int and a final String field gives false; adding one non-final field gives true.
	 */
	private static boolean canThisTypeBeChanged(IModelGeneralType type, Set<IModelGeneralType> visitedTypes) {
		// A type already in visitedTypes returns false, which stops recursion on cyclic field
		// types; the set is shared across sibling fields, so a type is fully checked only on its
		// first visit.
		if (!visitedTypes.add(type)) {
			return false;
		}
		if (type.isPrimitive()) {
			return false;
		}
		if ("java.lang.String".equals(type.getName())) {
			return false;
		}
		if (type.isSimple() && UFlags.isFinal(type.getSimpleType().getFlags())) {
			for (IModelField field : type.getSimpleType().getFields()) {
				if (!UFlags.isFinal(field.getFlags())) {
					return true;
				}
				if (canThisTypeBeChanged(field.getGeneralType(), visitedTypes)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
}
