/*
 * Builds the presentation info for a bounds-checking violation. The nested ContextDumper writes
 * the context text from the rule state: element type, array expression, allowed indexes in
 * brackets, then the array length interval. The builder gets the enforcer and the flow path's
 * BoundsCheckingRuleState from the violation and exposes the state's cause and point messages. For
 * each path element it makes a BoundsCheckingElementInfo whose tracked-value text passes through
 * the context's dumpTrackedRegions.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import static com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper.dumpExpression;
import static com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper.getArrayLengthDumper;

import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper.ArrayLengthDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.ImportantValuesDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.rules.presentation.TrackedAndImportantValuesProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;

import java.util.Collection;
import java.util.Collections;

class BoundsCheckingInfoBuilder extends TrackedAndImportantValuesProvider<BoundsCheckingRuleState> {
		
	static class ContextDumper extends ImportantValuesDumper {

		private final MessageDumpingContext _context;
		protected final BoundsCheckingRuleState _state;
		
		ContextDumper(MessageDumpingContext causeDumper, BoundsCheckingRuleState state) {
			_context = causeDumper;
			_state = state;
		}
		
		@Override
		protected String dump(Collection<Reference> importantValues, ReferenceDumper referenceDumper) {
			// With element type int and expression arr this gives "int arr[" plus the allowed
			// indexes, "]", then the length interval text.
			StringBuilder sb = new StringBuilder(_state.getArrayElementType().getName());
			sb.append(" "); //$NON-NLS-1$
			sb.append(dumpExpression(_state, _state.getArrayExpression()));
			sb.append("["); //$NON-NLS-1$
			ArrayLengthDumper dumper = getArrayLengthDumper(_state);
			String allowedIndexes = dumper.dumpAllowedIndexes();
			sb.append(allowedIndexes);
			sb.append("]"); //$NON-NLS-1$
			sb.append(dumper.dumpArrayLengthInterval(_context.getErrorMessageIntervalDumper(), true));
			return sb.toString();
		}
	}
	
	/**
	 * Kept as the concrete ContextDumper so the element info can reach its MessageDumpingContext
	 * and rule state.
	 */
	private final ContextDumper _context;
	
	BoundsCheckingInfoBuilder(IViolation violation) {
		// Both casts require the violation to come from a BoundsCheckingRuleEnforcer whose flow
		// path holds a BoundsCheckingRuleState.
		this(violation, (BoundsCheckingRuleEnforcer)violation.getRuleEnforcer(), 
			new ContextDumper(((BoundsCheckingRuleEnforcer)violation.getRuleEnforcer()).getViolationCauseDumper(), ((BoundsCheckingRuleState)violation.getPath().getFlowPath().getState())));
	}
	
	BoundsCheckingInfoBuilder(IViolation violation, BoundsCheckingRuleEnforcer ruleEnforcer, ContextDumper contextDumper) {
		super(violation, ruleEnforcer, contextDumper);
		_context = contextDumper;
	}
	
	public String getCauseMessage() {
		return _state._causeMessage;
	}
	
	public String getPoinMessage() {
		return _state._pointMessage;
	}
	
	@Override
	protected final TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo(PresentationInformation presentationInformation, IFlowPathElementPointer pathElement, Collection<Reference> importantValues) {
		// Values added here stay in _trackedRegions, so once the set is non-empty
		// showAllTrackedRegions is false for later elements and only showAllValues can add more.
		if (showAllTrackedRegions(pathElement) || _context._state.showAllValues()) {
			_trackedRegions.addAll(importantValues);
		}
		// Important values reach the element info through _trackedRegions; the separate list
		// passed is always empty.
		return new BoundsCheckingElementInfo(pathElement, presentationInformation, Collections.<Reference> emptyList(), _trackedRegions) {
			@Override
			protected String dumpTrackedValues() {
				// Wraps the default tracked-value text in the context's own rendering for this
				// rule state.
				return _context._context.dumpTrackedRegions((BoundsCheckingRuleState)_state, super.dumpTrackedValues());
			}
		};
	}

	public String getErrorMessage(IViolation violation) {
		return UOverflowMessageDumper.dumpErrorMessage(_state, violation, _context._context);
	}
	
	public boolean showAllTrackedRegions(IFlowPathElementPointer pathElement) {
		// True only while nothing is tracked yet and the element's CFG element lies inside a loop.
		return _trackedRegions.isEmpty() && UControlFlowElement.isInsideLoop(pathElement.getPathElement().getCfgElement());
	}
}
