package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MccStrRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	private AbstractMethodMatcher<ModelMethodDescriptor> _notNullCharParamMatcher = null;
	
	public MccStrRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelStreams) {
		super(parameters, descriptor);
		
		IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NOT_NULL_CHARACTER, "not-contain-null-character");
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelStreams, new IModelInterpreter[]{paramInterpreter});
		
		_notNullCharParamMatcher=builder.getModeler(ModelAspectId.NOT_NULL_CHARACTER);
	}
	
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new MccstrRuleViolationDetector(state);
	}

	private class MccstrRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		private static final String _TYPE = "char";
		
		protected MccstrRuleViolationDetector(RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		public boolean preSimulation(IPathElement element) {
			if(!(element instanceof MethodExit)){
				return super.preSimulation(element);
			}
			MethodExit methodExit= (MethodExit)element;
			IMethodCall methodCall=methodExit.getMethodCall();
			IModelMethod calledMethod=methodCall.getTargetMethod();
			ModelMethodDescriptor descriptor=_notNullCharParamMatcher.getAssociatedObject(calledMethod);
			if(descriptor==null){
				return super.preSimulation(element);
			}
			List<String> violationMessages = new ArrayList<>();
			ISimpleExpression[] parameters = methodExit.getMethodCall().getParameters();
			for (int i = 0; i < parameters.length; i++) {
				if (!descriptor.getParameterDescriptor(i).isAffected() || !(parameters[i] instanceof ILValue)) {
					continue;
				}
				ILValue lValParam = (ILValue) parameters[i];
				if (UModelGeneralType.getRootElementType(lValParam.getType()).getName().equals(_TYPE) && containsNullCharacter(lValParam)) {
					String violationMessage = constructMsg(lValParam, i);
					if (!violationMessage.equals("unknown"))
						violationMessages.add(violationMessage);
				}
			}
			reportViolation(violationMessages);
			return super.preSimulation(element);
		}

		private boolean containsNullCharacter(ILValue parameter) {
			PathSimulationState state = getPath().getSimulationState();
			Region scalarRegion = USimulationStateReading.getRegion(state, parameter);
			Region refRegion = USimulationStateReading.getReferenceTarget(state, scalarRegion);
			if(!(refRegion instanceof ArrayRegion)){
				return  false;
			}
			ArrayRegion arrayRegion = (ArrayRegion) refRegion;
			Value value = USimulationStateReading.getRegionValue(state, arrayRegion);
			IValueProvider valueProvider = arrayRegion.getValueProvider();
			Map<Value, Value> arraySubRegionsValue = new HashMap<>();
			if(value instanceof StringConstant){
				collectIndexesWithNullTerminatedChar((StringConstant) value, arraySubRegionsValue);
			} else if(valueProvider instanceof ArrayInitValueProvider){
				collectIndexesWithNullTerminatedChar((ArrayInitValueProvider) valueProvider, arraySubRegionsValue);
			}
			for (Entry<Value, Region> entry : arrayRegion.getSubRegionsEntrySet()) {
				Value index = entry.getKey();
				Value indexValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), entry.getValue());
				arraySubRegionsValue.put(index, indexValue);
			}
			for (Entry<Value, Value> entry : arraySubRegionsValue.entrySet()) {
				Value index = entry.getKey(), entryValue = entry.getValue();
				if(isInBounds(index, arrayRegion) && UConstant.isZero(entryValue)) {
					return true;
				}
			} 
			if (isSetZeroByDefault(valueProvider) && !allIndexesArOverwritten(arraySubRegionsValue.keySet(), arrayRegion)) {
				return true;
			}
			return false;
		}

		/**
		 * This check is necessary when programmer wants to put a terminating character 
		 * right after the end of array i.e. arr[arr.length] = '\u0000';
		 */
		private boolean isInBounds(Value index, ArrayRegion arrayRegion){
			Value arrayLength = arrayRegion.getLength();
			if (arrayLength.equals(index)) {
				return false;
			}
			InequalitiesGraph inGraph = getPath().getSimulationState().getInequalitiesGraph();
			InequalityOperator comparison = inGraph.compare(index, arrayRegion.getLength());
			if(comparison != null && comparison.equals(InequalityOperator.LESS_THAN)) {
				return true;
			}
			return false;
		}

		private String constructMsg(ILValue parameter,int paramIndex){
			PathSimulationState state = getPath().getSimulationState();
			Region scalarRegion = USimulationStateReading.getRegion(state, parameter);
			Region refRegion = USimulationStateReading.getReferenceTarget(state, scalarRegion);
			if(!(refRegion instanceof ArrayRegion)){
				return "unknown";
			}
			ArrayRegion arrayRegion = (ArrayRegion) refRegion;
			Value value = USimulationStateReading.getRegionValue(state, arrayRegion);
			IModelGeneralType paramType = parameter.getType();
			String paramName = UExpressionDumper.getPresentationForExpression(getPath(), parameter);
			int messageIndex = 2;
			if(value instanceof StringConstant && !paramType.isArray()){
				paramName = ((StringConstant)value).getStringValue().replaceAll(StringConstant.TERMINATOR, "");
				paramName = UString.toSourceCodeString(paramName, false);
			} else if(paramType.isArray() || paramType.isPointer()){
				messageIndex = 3;
			}
			
			return UFormat.format(getDescriptor().getErrorMessagePatterns()[messageIndex],new Object[] {paramIndex+1, paramName});
		}
		
		private void reportViolation(List<String> violMsgArgs) {
            if (violMsgArgs.size() == 2) {
            	violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] {violMsgArgs.get(0), violMsgArgs.get(1)}));
            } else if (violMsgArgs.size() == 1) {
            	violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {violMsgArgs.get(0)}));
            } 
		}

		private void collectIndexesWithNullTerminatedChar(StringConstant stringConstant, Map<Value, Value> arraySubRegionsValue) {
			IModelGeneralType intType = UConstant.getIntegerType(getState().getLanguageDialect());
			String stringValue = stringConstant.getStringValue();
			for (int i = 0; i < stringValue.length(); i++) {
				if (stringValue.charAt(i) == '\0') {
					IntegerConstant key = IntegerConstant.get(intType, BigInteger.valueOf(i));
					IntegerConstant value = UConstant.getZero(getState().getLanguageDialect());
					arraySubRegionsValue.put(key, value);
				}
			}
		}

		private void collectIndexesWithNullTerminatedChar(ArrayInitValueProvider arrayValueProvider, Map<Value, Value> arraySubRegionsValue) {
			IModelGeneralType intType = UConstant.getIntegerType(getState().getLanguageDialect());
			for (Entry<Integer, ISimpleExpression>  entry : arrayValueProvider.getSetValues().entrySet()) {
				Value value = USimulationStateReading.getValue(getPath().getSimulationState(), entry.getValue());
				IntegerConstant key = IntegerConstant.get(intType, BigInteger.valueOf(entry.getKey()));
				arraySubRegionsValue.put(key, value);
			}
		}

		private boolean isSetZeroByDefault(IValueProvider valueProvider) {
			if (valueProvider instanceof DefaultValueProvider) {
				IModelGeneralType intType = UConstant.getIntegerType(getState().getLanguageDialect());
				ISimpleExpression defaultValue = ((DefaultValueProvider) valueProvider).getValue(intType);
				return UConstant.isZero(defaultValue);
			}
			return false;
		}

		private boolean allIndexesArOverwritten(Set<Value> indexes,ArrayRegion arrayRegion) {
			Value length = arrayRegion.getLength();
			if(!(length instanceof IntegerConstant)) {
				return false;
			}
			int arrayLength = ((IntegerConstant) length).getValue().intValue();
			Set<Integer> intIndexes = new HashSet<>();
			for (Value value : indexes) { 
				if (!(value instanceof IntegerConstant)) {
					continue;
				}
				intIndexes.add(((IntegerConstant) value).getValue().intValue());
			}
			return arrayLength == intIndexes.size();
		}
		
	}
	
}
