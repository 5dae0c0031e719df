/*
 * Builds a tainted-data rule whose dangerous methods, tainting types and tainting methods come
 * from rule parameters, and joins them with a language-specific factory that subclasses supply.
 * getRuleParametersMap registers the three user lists. getFactory wraps the custom factory and the
 * language factory in one composite. The anonymous factory from getCustomFactory keeps no fields
 * and turns each list into a matcher each time one of its create methods is called with a
 * parameter map.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrTypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.PropertyInfo;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ParameterizableCustomTaintedDataRule extends AbstractTaintedDataRule {
	
	protected ParameterizableCustomTaintedDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// The inherited map is extended in place, and the keys "taintingTypes" and
		// "taintingMethods" added below must match the keys the custom factory reads back.
		ParameterizableMap result = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, result, "dangerousMethods", true); //$NON-NLS-1$
		// Tainting types go through the plain list reader because their entries are type names,
		// while the two method lists use the methods-list reader.
		RuleTestConfigParamsReader.addListParamFromTestConfig(this, result, "taintingTypes", true); //$NON-NLS-1$
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, result, "taintingMethods", true); //$NON-NLS-1$
		return result;
	}
	
	@Override
	protected AbstractTaintedDataModelFactory getFactory() {
		// The custom factory comes first in the array and the language factory second, so the
		// composite receives user-defined models together with the language's built-in ones.
		return new CompositeTaintedDataModelFactory(new AbstractTaintedDataModelFactory[] { getCustomFactory(),
				getLanguageFactory() });
	}

	/**
	 * Subclasses return the factory with the built-in models for their language; it is combined
	 * with the custom one in getFactory.
	 */
	abstract protected LanguageTaintedDataModelFactory getLanguageFactory();

	/**
	 * Static, and returns a new anonymous instance on each call, so it needs no rule instance and
	 * shares no state between callers.
	 */
	public static AbstractTaintedDataModelFactory getCustomFactory() {

		return new AbstractTaintedDataModelFactory() {
			@Override
			public AbstractMethodMatcher createDangerousMethodsMatcher(ParameterizableMap params) {
				return createCustomDangerousMethodMatcher(params);
			}

			@Override
			public ITypeMatcher createTaintedTypesMatcher(ParameterizableMap params, boolean bLegacyMessage) {
				List<IElementInfo> taintedTypes = params.getListValue("taintingTypes"); //$NON-NLS-1$
				// With no user types this returns FALSE_MATCHER, so no type is treated as tainted
				// and no empty OR composite is built.
				if (taintedTypes.isEmpty()) {
					return ITypeMatcher.FALSE_MATCHER;
				}

				// one type range per user defined tainted type, combined with OR
				List<ITypeMatcher<Object>> matchers = new ArrayList<ITypeMatcher<Object>>();
				for (IElementInfo elem : taintedTypes) {
					// A fresh single-entry map per element makes each TypeRange cover exactly one
					// type, with its own flag.
					Map<String, String> initializedByTypes = new HashMap<String, String>();
					// The cast requires every list entry to be an ElementInfo; any other
					// IElementInfo would throw ClassCastException here.
					ElementInfo element = (ElementInfo) elem;
					// booleanValue is called without a null check, so each type entry must carry
					// an "instanceof" property.
					PropertyInfo propertyMatchSuperTypes = element.getProperty("instanceof"); //$NON-NLS-1$
					String sValue = element.getTypeName().getValue();
					initializedByTypes.put(sValue, Messages.JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE);
					matchers.add(new TypeRange(initializedByTypes, propertyMatchSuperTypes.booleanValue()));
				}
				// Example: entries A with instanceof true and B with false give two TypeRanges,
				// and a type matches when either range matches it.
				return new CompositeOrTypeMatcher(matchers.toArray(new ITypeMatcher[matchers.size()]));
			}

			@Override
			public AbstractMethodMatcher createTaintingMethodMatcher(ParameterizableMap params, boolean bLegacyMessage) {
				// bLegacyMessage is ignored here and in createTaintedTypesMatcher, so both message
				// modes give the same user-defined message.
				List<IElementInfo> taintingMethods = params.getListValue("taintingMethods"); //$NON-NLS-1$
				return UElementInfo.composeMethodMatcher(ModelAspectId.TAINTING_METHOD_MODEL, taintingMethods, null,
						Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_USER_DEFINED,
						FAExtensions.getXmlModelElementFactory());
			}

			@Override
			public AbstractMethodMatcher createTaintedParametersMatcher(ParameterizableMap params) {
				// The custom part never matches tainted parameters, so any such matching comes
				// from the language factory.
				return FalseMethodMatcher.INSTANCE;
			}

		};
	}
}
