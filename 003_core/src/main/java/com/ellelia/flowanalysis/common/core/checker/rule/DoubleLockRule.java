/*
 * Describes the double-lock rule and builds its enforcer. The constructor reads the boolean
 * reportOnTryLocks parameter. getEnforcer registers a DoubleLockInterpreter for DOUBLE_LOCK and
 * returns a ForbiddenCallInSectionRuleEnforcer. That enforcer's model interpreter combines the
 * multithreading interpreter with another DoubleLockInterpreter. The nested interpreter sorts
 * model entries into aspects by their "semantics" property. It drops the whole model once an entry
 * of kind "multiple" appears.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.leaks.ForbiddenCallInSectionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.interpreters.CompositeModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Implementation of a rule concerning double locking
 * and associated metadata like rule name, error messages
 */
@SuppressWarnings("serial")
public class DoubleLockRule extends AbstractMultithreadingRule {

	protected static final String _sReportOnTryLocks = "reportOnTryLocks";

	private final boolean _bReportOnTryLocks;

	public DoubleLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
		Boolean bReportOnTryLocks = getRuleParametersMap().getBooleanValue(_sReportOnTryLocks);
		// A missing parameter gives null, which this treats as false instead of unboxing it.
		_bReportOnTryLocks = bReportOnTryLocks != null && bReportOnTryLocks;
	}

	public IRuleEnforcer getEnforcer( final ParameterizableMap params) {
		// Every call registers a new interpreter instance, and a second instance is created inside
		// the composite below; both get the same flag.
		UModelInterpreter.registerInterpreter(ModelAspectId.DOUBLE_LOCK, new DoubleLockInterpreter(_bReportOnTryLocks));
		return new ForbiddenCallInSectionRuleEnforcer(new MultithreadingRuleParameters() {
			@Override
			protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter listener) {
				return CompositeModelInterpreter.create( super.getInterpreter(listener), 
						new DoubleLockInterpreter(_bReportOnTryLocks) );
			}
		}, params){
			// The rule itself is the descriptor, so the enforcer takes its messages from the
			// methods below.
			public IRuleDescriptor getDescriptor() { return DoubleLockRule.this; }
			protected boolean forbiddenCallOnAnyVariable() { return false; }
		};
	}

	public String getDefaultCauseMessage() {
		return Messages.DOUBLE_LOCK_RULE_SOURCE;
	}
	
	public String getDefaultPointMessage() {
		return Messages.DOUBLE_LOCK_RULE_POINT;
	}	

	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.DOUBLE_LOCK_RULE_MESSAGE };
	}

	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.DOUBLE_LOCK_RULE_VALUE;
	}	
	
	private static class DoubleLockInterpreter extends ResourceModelInterpreter {

		/**
		 * A copy of the outer flag, since this static nested class cannot read the rule's field.
		 */
		private final boolean _bReportOnTryLocks;
		
		private DoubleLockInterpreter(boolean bReportOnTryLocks) { _bReportOnTryLocks = bReportOnTryLocks; }
		
		/**
		 * Set when the model declares multiple locking; all further entries are then skipped.
		 */
		private boolean _multipleLocking = false;
		private final static String MULTIPLE_VAL = "multiple";
		
		@Override
		public void clearState() {
			super.clearState();
			_multipleLocking = false;
		}

		@Override
		public boolean match(IMethodElement.Method method, ModelAttribute attr) {
			
			// After a "multiple" entry, it and every later entry are rejected until clearState
			// runs.
			if (MULTIPLE_VAL.equals(attr.getProperty("kind"))) {
				_multipleLocking = true;
				return false; // skip this entry - not important for us
			} else if (_multipleLocking) {
				return false;
			}
			return super.match(method, attr);
		}
		
		@Override
		public IModelDescriptor[] end() throws ModelException {
			// An empty result discards even the entries accepted before the "multiple" one. For
			// example, with open, multiple, open, nothing is returned.
			return _multipleLocking ? IModelDescriptor.EMPTY : super.end();
		}
		
		protected ModelAspectId getAspect(ModelAttribute attr) {
			// Boolean.valueOf treats a missing or non-"true" value as false, so only
			// recursive="true" removes the entry.
			String isRecursive = attr.getProperty("recursive");
			if (Boolean.valueOf(isRecursive)) {
				return null;
			}
		
			String semantics = attr.getProperty("semantics");
			if ("open".equals(semantics)) { // checked method increases lock counter
				return ModelAspectId.DOUBLE_LOCK;
			} else if ("no_dlock".equals(semantics) && !_bReportOnTryLocks) {
				return ModelAspectId.NO_DLOCK_METHOD_MODEL;
			} else if ("initMutex".equals(semantics)) {
				return ModelAspectId.ATTRIBUTE_INIT_MUTEX;
			} else if ("initMutexType".equals(semantics)) {
				return ModelAspectId.ATTRIBUTE_INIT_MUTEX_TYPE;
			} 
			
			// Any other or missing semantics value gives no aspect.
			return null;
		}
	}
}
