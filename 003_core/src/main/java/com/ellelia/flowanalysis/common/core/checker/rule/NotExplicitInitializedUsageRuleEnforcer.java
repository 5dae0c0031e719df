/*
 * Provides the enforcer base for uses of values that were never explicitly initialized. Only
 * definitions can be suspicious points. The matcher from createSuspiciousPointMatcher tracks
 * scalar, structure and array regions whose allocation value is unknown. It skips structures
 * without data, arrays whose length cannot be positive, and arrays whose element type has no
 * fields. Violation detection is delegated to IncorrectUsageDetector, and since both factory
 * methods are final, subclasses supply only isFunctionPointerType.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.IncorrectUsageRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.NotInitializedUsageRuleEnforcerOld;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class NotExplicitInitializedUsageRuleEnforcer extends NotInitializedUsageRuleEnforcerOld {
	protected NotExplicitInitializedUsageRuleEnforcer(IDefaultValuesFactory defaultValuesFactory, ParameterizableMap parameters) {
		super(defaultValuesFactory, parameters);
	}

	/**
	 * Implemented by subclasses; the enforcer built in NotExplicitInitializedUsageRule returns
	 * false for every type.
	 */
	protected abstract boolean isFunctionPointerType(IModelGeneralType generalType);
	
	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		// Rules out any element that is not a definition before matching starts.
		return (element instanceof IDefinition);
	}

	@Override
	protected final SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
		return new NotInitializedUsageRuleEnforcerOld.DefaultDefinitionMatcher(state) {			
			// Tracks the region only when the allocated value is unknown, through
			// addTracked(Region, IValueProvider).
			public void scalarAllocation(ScalarRegion scalarRegion, IValueProvider allocationValue) {
				addTracked(scalarRegion, allocationValue);
			}
			
			public void structureAllocation(StructureRegion structureRegion, IValueProvider allocationStructure) {
				if (USimulationState.isUnknown(allocationStructure))
				{
					// A structure whose fields hold no data has nothing to leave uninitialized, so
					// it is not tracked.
					if (!isEmptyStructureRegion(structureRegion))
						addTracked(structureRegion);
				}
			}

			public void arrayAllocation(ArrayRegion arrayRegion, IValueProvider array) {
				ISimulationContext simulationContext = getSimulationContext();
				SimulationState state = simulationContext.getSimulationState();
  
				Value length = arrayRegion.getLength();
				IntegerConstant zero = UConstant.getZero(getState().getLanguageDialect());
				
				InequalityOperator cmp = state.getInequalitiesGraph().compare(length, zero);
				
				/* skip arrays whose length cannot be positive */
				if (cmp != null && InequalityOperator.LESS_THAN.equals(cmp.getStrict()))
					return;

				RefineableGeneralType componentGeneralType = arrayRegion.getGeneralType();
				// A missing general type or component type leaves simpleComponentType null, and
				// the array is then tracked without the field check.
				IModelGeneralType componentType = componentGeneralType != null ? componentGeneralType.getInitialComponentType() : null;
				
				IModelType simpleComponentType = componentType != null ? componentType.getSimpleType() : null;
				// Skips arrays whose element type has no fields, counting inherited ones.
				if (simpleComponentType != null && !containsFields(simpleComponentType))
					return;
				
				// Asserted before the unknown-value check inside addTracked, so the simulation
				// state gains length > 0 even when the array then goes untracked.
				state.assertInequality(simulationContext, length, zero, InequalityOperator.GREATER_THAN);

				addTracked(arrayRegion, array);	
			}
			
			private boolean containsFields(IModelType modelType) {
				// A type with no fields of its own still counts when any supertype returned by
				// getAllSupertypes has fields.
				IModelField[] fields = modelType.getFields();
				
				if (fields.length > 0)
					return true;
				
				IModelType[] supertypes = modelType.getAllSupertypes();
				for (IModelType type : supertypes)
					if (containsFields(type))
						return true;
				
				return false;
			}
			
			private void addTracked(Region region, IValueProvider valueProvider) {
				// A region whose allocation value is known is left untracked.
				if (USimulationState.isUnknown(valueProvider))
					addTracked(region);
			}
			
			private boolean isEmptyStructureRegion(StructureRegion structureRegion) {
				RefineableType type = structureRegion.getType();
				return isEmptyStructureType(type.getDefined(), new ArrayList<IModelType>());
			}
			
			// A type is empty when each of its instance fields has a simple type that is itself
			// empty; a type with no instance fields is empty. For example, a type whose only field
			// has a type with no instance fields is empty, while any field of non-simple type
			// makes it non-empty.
			private boolean isEmptyStructureType(IModelType modelType, List<IModelType> processedTypes)
			{
				if (processedTypes.contains(modelType))
					return false; // avoid recursive structure types
				
				// Recorded before its fields are walked, so a field that refers back to this type
				// stops the recursion.
				processedTypes.add(modelType);
				
				Collection<IModelField> fields = UModelField.getAllInstanceFields(modelType);
				for (IModelField field : fields)
				{
					IModelGeneralType generalType = field.getGeneralType();
					boolean isEmpty = generalType.isSimple() && isEmptyStructureType(generalType.getSimpleType(), processedTypes);
					if (!isEmpty)
						return false;
				}
				
				return true;
			}
		};
	}

	@Override
	protected final ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		// Violations are found by the shared IncorrectUsageDetector, which is given this enforcer.
		return new IncorrectUsageRuleEnforcer.IncorrectUsageDetector(state, this);
	}
}
