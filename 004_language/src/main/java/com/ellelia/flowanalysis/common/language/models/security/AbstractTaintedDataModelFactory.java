/*
 * Base for factories that build matchers for tainted-data analysis from a ParameterizableMap
 * configuration. Subclasses must supply the tainting-method, dangerous-method, tainted-type and
 * tainted-parameter matchers. Validation-method and excluded-type matchers have overridable
 * defaults. A static helper wraps user-listed dangerous methods. DUMMY_INSTANCE answers every
 * abstract method with a matcher that never matches.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.SingleAssociatedObjectMethodMatcherFake;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IXmlModelElementFactory;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;

import java.util.List;

public abstract class AbstractTaintedDataModelFactory {
	
	/**
	 * Keys into the configuration map; in this class only PARAM_VALIDATING_METHODS and
	 * PARAM_DANGEROUS_METHODS are read.
	 */
	public static final String PARAM_TAINTED_TYPES = "taintingTypes"; //$NON-NLS-1$
	public static final String PARAM_TAINTING_METHODS = "taintingMethods"; //$NON-NLS-1$
	public static final String PARAM_VALIDATING_METHODS = "validatingMethods"; //$NON-NLS-1$
	public static final String PARAM_DANGEROUS_METHODS = "dangerousMethods"; //$NON-NLS-1$
	public static final String PARAM_NUMERICAL_DATA_NOT_TAINTED = "isNumericalDataNotTainted"; //$NON-NLS-1$
	
	/**
	 * Protected, so only subclasses, including the anonymous DUMMY_INSTANCE, can create instances.
	 */
	protected AbstractTaintedDataModelFactory() {
		// avoid instanciation from outside
	}
	
	public abstract AbstractMethodMatcher createTaintingMethodMatcher(ParameterizableMap guiConfig, boolean bLegacyMessage);
	
	public abstract AbstractMethodMatcher createDangerousMethodsMatcher(ParameterizableMap guiConfig);
	
	public abstract ITypeMatcher createTaintedTypesMatcher(ParameterizableMap guiConfig, boolean bLegacyMessage);
	
	public abstract AbstractMethodMatcher createTaintedParametersMatcher(ParameterizableMap guiConfig);
	
	public AbstractMethodMatcher createValidationMethodsMatcher(ParameterizableMap guiConfig, IXmlModelElementFactory xmlModelElementFactory){
		// Reads the list stored under PARAM_VALIDATING_METHODS and composes one matcher tagged
		// VALIDATING_METHOD_MODEL; the null and empty-string arguments are passed through to
		// UElementInfo as they stand.
		List<IElementInfo> validatingMethods = guiConfig.getListValue(PARAM_VALIDATING_METHODS);
		return UElementInfo.composeMethodMatcher(ModelAspectId.VALIDATING_METHOD_MODEL, validatingMethods, null, "", xmlModelElementFactory); //$NON-NLS-1$
	}
	
	public ITypeMatcher createExcludedTypesMatcher(ParameterizableMap guiConfig) {
		// By default no type is excluded; subclasses override this method to exclude types.
		return ITypeMatcher.FALSE_MATCHER;
	}
	
	protected static AbstractMethodMatcher createCustomDangerousMethodMatcher(ParameterizableMap guiConfig) {
		// Wraps the matcher composed from PARAM_DANGEROUS_METHODS so that every hit yields one
		// fixed descriptor. That descriptor is DANGEROUS_METHOD_MODEL, unconditional, not reading
		// and not an entry point, with no category, the user-defined dangerous-API message and no
		// user-defined name. Being static and protected, it can be called from subclass overrides
		// of createDangerousMethodsMatcher.
		return new SingleAssociatedObjectMethodMatcherFake<>(
				UElementInfo.composeMethodMatcher(guiConfig.getListValue(PARAM_DANGEROUS_METHODS)),
				new TaintedDataMethodDescriptor(ModelAspectId.DANGEROUS_METHOD_MODEL,
												true, /* isUnconditional */
												false, /* isReading */
												false /* isEntryPoint */,
												null, /* taintedDataCategory */
												Messages.TaintedDataCategory_DANGEROUS_API_USER_DEFINED,
												null /* userDefinedName */));
	}

	/**
	 * Null-object factory whose abstract matchers all match nothing; it inherits the two defaults,
	 * so createValidationMethodsMatcher on it still reads guiConfig.
	 */
	public static final AbstractTaintedDataModelFactory DUMMY_INSTANCE = new AbstractTaintedDataModelFactory(){

		@Override
		public AbstractMethodMatcher createTaintingMethodMatcher(ParameterizableMap guiConfig, boolean bLegacyMessage) {
			return FalseMethodMatcher.INSTANCE;
		}

		@Override
		public AbstractMethodMatcher createDangerousMethodsMatcher(ParameterizableMap guiConfig) {
			return FalseMethodMatcher.INSTANCE;
		}

		@Override
		public ITypeMatcher createTaintedTypesMatcher(ParameterizableMap guiConfig, boolean bLegacyMessage) {
			return ITypeMatcher.FALSE_MATCHER;
		}

		@Override
		public AbstractMethodMatcher createTaintedParametersMatcher(ParameterizableMap guiConfig) {
			return FalseMethodMatcher.INSTANCE;
		}
		
	};

}
