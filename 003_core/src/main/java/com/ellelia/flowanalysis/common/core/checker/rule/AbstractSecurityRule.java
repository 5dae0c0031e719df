/*
 * Base for tainted-data rules. It runs setDefaultSecurityParameters on every parameter map it gets
 * from its superclass. It builds a TaintedDataMatchersBundle from a subclass-supplied model
 * factory and keeps that bundle for the last parameter map it saw.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractSecurityRule extends Rule {

	/**
	 * The cached bundle is valid only for _cachedParameters; the two fields are updated together.
	 */
	private TaintedDataMatchersBundle _cachedMatchersBundle = null;
	private ParameterizableMap _cachedParameters = null;

	protected AbstractSecurityRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		ParameterizableMap result = super.getRuleParametersMap();
		setDefaultSecurityParameters(result);
		return result;
	}

	protected abstract AbstractTaintedDataModelFactory getFactory();
	
	/**
	 * Synchronized so the compare and the two-field update happen as one step. The bundle is
	 * rebuilt only when params is not equal to the previous map. On the first call
	 * _cachedParameters is null, and equals(null) is false by contract, so a bundle is built.
	 */
	protected final synchronized TaintedDataMatchersBundle getMatchersBundle(ParameterizableMap params) {
		if (!params.equals(_cachedParameters)) {
			AbstractTaintedDataModelFactory factory = getFactory();
			// A null factory falls back to DUMMY_INSTANCE with a warning instead of failing.
			if (factory == null) {
				Logger.INSTANCE.warn("Tainted data model factory is null, using dummy instance!"); //$NON-NLS-1$
				factory = AbstractTaintedDataModelFactory.DUMMY_INSTANCE;
			}
			// The legacy flag is read only when the bundle is rebuilt. A change to the flag has no
			// effect until the parameters change.
			boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId());
			_cachedMatchersBundle = new TaintedDataMatchersBundle(params, factory, bLegacyMessage);
			_cachedParameters = params;
		}
		return _cachedMatchersBundle;
	}

	protected abstract void setDefaultSecurityParameters(ParameterizableMap params);
}
