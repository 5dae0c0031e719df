/*
 * Base for sensitive-data composite rules. Its nested params class wraps a ParameterizableMap and
 * turns keyed lists into method matchers and a variable-name matcher. Subclasses supply the four
 * key names. Each create method reads its list from the map when it is called.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.matcher.ILValueMatcher;
import com.ellelia.flowanalysis.common.core.matcher.ValueNameMatcher;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractSecuritySensitiveDataRule extends CompositeRule {

	protected AbstractSecuritySensitiveDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	/**
	 * Subclasses build params from the given map; the subclasses here pass the result to their
	 * enforcers.
	 */
	protected abstract AbstractSecuritySensParams getRuleParams(ParameterizableMap params);

	public static abstract class AbstractSecuritySensParams {
		/**
		 * Protected and non-final, so subclasses can read or replace the wrapped map.
		 */
		protected ParameterizableMap _params;

		public AbstractSecuritySensParams(ParameterizableMap params) {
			_params = params;
		}

		public abstract ITypeMatcher<IModelType> createStringTypeMatcher();

		protected abstract String getSensitiveMethodsKey();
		
		protected abstract String getValidatingMethodsKey();
		
		protected abstract String getDangerousMethodsKey();
		
		protected abstract String getSensitiveVarNameKey();

		/**
		 * Sensitive and dangerous matchers both use the DANGEROUS_METHOD_MODEL aspect with an
		 * empty label. Only the validating matcher uses VALIDATING_METHOD_MODEL with "validation".
		 */
		public AbstractMethodMatcher<IMethodDescriptor> createSensitiveMethodMatcher() {
			List<IElementInfo> sensitiveMethods = _params.getListValue(getSensitiveMethodsKey());

			return UElementInfo.composeMethodMatcher(ModelAspectId.DANGEROUS_METHOD_MODEL, 
					sensitiveMethods, null, "", //$NON-NLS-1$
					FAExtensions.getXmlModelElementFactory());
		}

		public AbstractMethodMatcher<IMethodDescriptor> createValidatingMethodMatcher() {
			List<IElementInfo> validatingMethods = _params.getListValue(getValidatingMethodsKey()); 

			return UElementInfo.composeMethodMatcher(ModelAspectId.VALIDATING_METHOD_MODEL, 
					validatingMethods, null, "validation",  //$NON-NLS-1$
					FAExtensions.getXmlModelElementFactory());
		}

		public AbstractMethodMatcher<IMethodDescriptor> createDangerousMethodMatcher() {
			List<IElementInfo> dangerousFunctions = _params.getListValue(getDangerousMethodsKey());

			return UElementInfo.composeMethodMatcher(ModelAspectId.DANGEROUS_METHOD_MODEL, 
					dangerousFunctions, null, "", //$NON-NLS-1$ 
					FAExtensions.getXmlModelElementFactory());
		}

		/**
		 * Builds the name pattern from the sensitive-variable list and wraps it in a
		 * ValueNameMatcher. Subclasses may override this to match by something other than name.
		 */
		public ILValueMatcher createSensitiveVarNameMatcher() {
			List<IElementInfo> sensitiveVariableNames = _params.getListValue(getSensitiveVarNameKey());
			Pattern sensVarNamePattern = createSensitiveVarNamePattern(sensitiveVariableNames);
			return new ValueNameMatcher(sensVarNamePattern);
		}

		/**
		 * Joins each element's "name" property into one alternation. Every element must carry that
		 * property. Example: names password and *key give "(password|*key)", then
		 * "(password|.*key)". Regex metacharacters other than * pass through unescaped.
		 */
		private Pattern createSensitiveVarNamePattern(List<IElementInfo> sensitiveVarNames) {
			// Without this guard an empty list would yield ")", an unmatched group that
			// Pattern.compile rejects.
			if (sensitiveVarNames.isEmpty())
				return Pattern.compile(""); //$NON-NLS-1$
			StringBuilder stringBuidler = new StringBuilder("("); //$NON-NLS-1$
			for (IElementInfo element : sensitiveVarNames) {
				stringBuidler.append(element.getProperty("name").getRawValue()); //$NON-NLS-1$
				stringBuidler.append("|"); //$NON-NLS-1$
			}
			// Cuts the trailing "|" left by the loop before closing the group.
			String string = stringBuidler.substring(0, stringBuidler.length() - 1) + ")"; //$NON-NLS-1$
			string = string.replaceAll("\\*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
			return Pattern.compile(string); 
		}
		
		public ParameterizableMap getParameterizableMap(){
			return _params;
		}	
	}
}
