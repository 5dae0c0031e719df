/*
 * Flags a stream region that is written and then read, or read and then written, on one simulated
 * path without a matching positioning call in between. The constructor builds five method-call
 * matchers from one model stream. At each method exit the detector runs every matcher and hands
 * each matched region to a listener tagged with an operation kind. The listener keeps, per tracked
 * set, the first operation's name, its kind and the path length at that point. It clears sets on
 * positioning calls, links returned regions on propagation and reports on the first opposite
 * operation. The presentation provider turns the stored names into cause and point messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class CppStreamInputOutputRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
	/**
	 * Each matcher recognizes the calls listed under one model aspect and yields the region of
	 * that aspect's affected value.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _writeToStreamMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _readFromStreamMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _inOutPositioningStreamMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _outInPositioningStreamMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _propagateStreamMatcher;

	/**
	 * Only WRITE_TO_STREAM and READ_FROM_STREAM are ever stored as a tracked set's first
	 * operation. The positioning and propagation kinds only steer the listener's branch.
	 */
	private enum OperationType
	{
		WRITE_TO_STREAM, READ_FROM_STREAM, POSITION_BYTES_ON_STREAM_IN_OUT, POSITION_BYTES_ON_STREAM_OUT_IN, PROPAGATE_STREAM;
	}

	/**
	 * Constructor.
	 */
	protected CppStreamInputOutputRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor)
	{
		super(parameters, descriptor);
		// Each interpreter pairs a model aspect with the name of the argument it treats as the
		// affected value, such as "output_stream" for writes.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[5];
		aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL, "output_stream");
		aModelInterpreters[1] = new SingleAffectedValueInterpreter(ModelAspectId.READ_FROM_STREAM_METHODS_MODEL, "input_stream");
		aModelInterpreters[2] = new SingleAffectedValueInterpreter(ModelAspectId.POSITION_STREAM_METHODS_IN_OUT_MODEL, "in_out_positioned_stream");
		aModelInterpreters[3] = new SingleAffectedValueInterpreter(ModelAspectId.POSITION_STREAM_METHODS_OUT_IN_MODEL, "out_in_positioned_stream");
		aModelInterpreters[4] = new SingleAffectedValueInterpreter(ModelAspectId.PROPAGATE_STREAM_MODEL, "propagate_stream");

		// All five aspects are read from the single model stream in one build. The builder then
		// hands out one modeler per aspect.
		final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
		
		_writeToStreamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL));
		_readFromStreamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.READ_FROM_STREAM_METHODS_MODEL));
		_inOutPositioningStreamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.POSITION_STREAM_METHODS_IN_OUT_MODEL));
		_outInPositioningStreamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.POSITION_STREAM_METHODS_OUT_IN_MODEL));
		_propagateStreamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.PROPAGATE_STREAM_MODEL));
	}

	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer#getPresentationProvider(com.ellelia.flowanalysis.common.core.ruleengine.IViolation)
	 */
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation)
	{
		// The cast holds for the violations this enforcer raises, since performAction only creates
		// StreamInputOutputViolation. Any other violation type would throw ClassCastException
		// here.
		return new StreamInputOutputPresentationProvider((StreamInputOutputViolation) violation);
	}

	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer#createViolationDetector(com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState)
	 */
	@Override
	protected ViolationDetector createViolationDetector(RuleState state)
	{
		// Each call returns a fresh detector bound to the given rule state, so tracked sets live
		// in that state rather than in the detector.
		return new CppStreamInputOutputVD(state);
	}

	/**
	 * Model-based detector of input-output operations for stream objects.
	 */
	private class CppStreamInputOutputVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
	{
		/**
		 * Constructor.
		 */
		protected CppStreamInputOutputVD(RuleState ruleState)
		{
			super(ruleState);
		}

		/* (non-Javadoc)
		 * @see com.ellelia.flowanalysis.common.core.rules.ViolationDetector#postSimulation(com.ellelia.flowanalysis.common.cfg.element.IPathElement)
		 */
		@Override
		public void postSimulation(IPathElement element)
		{
			// Base traversal handling runs before the stream checks on the same element.
			super.postSimulation(element);
			// Only a method exit carries the completed call whose stream effect is checked. Other
			// path elements change nothing here.
			if (element instanceof MethodExit)
			{
				final IMethodCall methodCall = ((MethodExit)element).getMethodCall();
				final String sMethodName = methodCall.getTargetMethod().getName();
				// The matchers are tried in the order write, in-out positioning, out-in
				// positioning, read, propagate. A call modeled as both a write and an out-in
				// positioning first records the write, and the following listener then clears that
				// set again.
				UAffectedElement.invokeActionOnAffectedElement(_writeToStreamMatcher, methodCall, getState(),
						false, new StreamOperationAffectedListener(OperationType.WRITE_TO_STREAM, sMethodName));
				UAffectedElement.invokeActionOnAffectedElement(_inOutPositioningStreamMatcher, methodCall, getState(),
						false, new StreamOperationAffectedListener(OperationType.POSITION_BYTES_ON_STREAM_IN_OUT, sMethodName));
				UAffectedElement.invokeActionOnAffectedElement(_outInPositioningStreamMatcher, methodCall, getState(),
						false, new StreamOperationAffectedListener(OperationType.POSITION_BYTES_ON_STREAM_OUT_IN, sMethodName));
				UAffectedElement.invokeActionOnAffectedElement(_readFromStreamMatcher, methodCall, getState(),
						false, new StreamOperationAffectedListener(OperationType.READ_FROM_STREAM, sMethodName));
				UAffectedElement.invokeActionOnAffectedElement(_propagateStreamMatcher, methodCall, getState(),
						false, new StreamOperationAffectedListener(OperationType.PROPAGATE_STREAM, sMethodName));
			}
		}

		/**
		 * Listener for operations using streams.
		 */
		private class StreamOperationAffectedListener extends AbstractAffectedElementListener
		{
			/**
			 * Keys into a tracked set's value map: the first function's name, its OperationType,
			 * and the path length when it ran.
			 */
			private static final String FIRST_FUNCTION_NAME = "fn_name";   //$NON-NLS-1$
			private static final String FIRST_FUNCTION = "firstFunction";  //$NON-NLS-1$
			private static final String PATH_SIZE = "path_size";           //$NON-NLS-1$

			/**
			 * Fixed at construction. A new listener is created for each matcher at each method
			 * exit.
			 */
			private OperationType _operation;
			private String _sFunctionName;

			/**
			 * Constructor.
			 */
			public StreamOperationAffectedListener(OperationType operation, String sFunctionName)
			{
				this._operation = operation;
				this._sFunctionName = sFunctionName;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void performAction(ILValue value, Region region)
			{
				// Reads and writes go through the record-or-compare logic. The other kinds only
				// edit existing tracked sets.
				if (_operation == OperationType.WRITE_TO_STREAM || _operation == OperationType.READ_FROM_STREAM)
				{
					performAction(region, _operation);
				}
				else if (_operation == OperationType.POSITION_BYTES_ON_STREAM_OUT_IN)
				{
					// An out-in positioning call drops every set holding this region whose first
					// operation was a write, so a later read on the same stream is not reported.
					for (TrackedSet ts : getState().getTrackedSetsArrayList())
					{
						// Sets created only by propagation have no first operation; null never
						// equals WRITE_TO_STREAM, so those sets survive.
						if (ts.contains(region) && ((OperationType)ts.getValue(FIRST_FUNCTION)) == OperationType.WRITE_TO_STREAM)
						{
							ts.clear();
						}
					}
				}
				else if (_operation == OperationType.POSITION_BYTES_ON_STREAM_IN_OUT)
				{
					// An in-out positioning call drops every set holding this region whose first
					// operation was a read, so a later write is not reported.
					for (TrackedSet ts : getState().getTrackedSetsArrayList())
					{
						if (ts.contains(region) && ((OperationType)ts.getValue(FIRST_FUNCTION)) == OperationType.READ_FROM_STREAM)
						{
							ts.clear();
						}
					}
				}
				else if (_operation == OperationType.PROPAGATE_STREAM)
				{
					boolean found = false;
					// The last path element is the exit being simulated, and its defined variable
					// is the call's result.
					MethodExit methodExit = (MethodExit)getPath().getLastPathElement();
					Region returnedRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), methodExit.getDefinedVariable());
					// If the result has no region there is nothing to link, and the stream is left
					// as it was.
					if (returnedRegion == null)
					{
						return;
					}
					// The returned region joins every set that already holds the stream, so a
					// later read or write through the result is compared with the stream's first
					// operation.
					for (TrackedSet ts : getState().getTrackedSetsArrayList())
					{
						if (ts.contains(region))
						{
							found = true;
							ts.add(returnedRegion);
						}
					}
					// For an untracked stream, a fresh set groups both regions with no first
					// operation. The first read or write on either region is then found by
					// getFirstContainsTrackedSet and recorded as the first operation.
					if (!found)
					{
						TrackedSet ts = getState().getFirstEmptyTrackedSet();
						ts.add(region);
						ts.add(returnedRegion);
					}
				}
			}

			/**
			 * Records the first read or write on a region, or reports when the opposite kind
			 * follows. A repeat of the same kind, such as write after write, changes nothing.
			 */
			private void performAction(Region region, OperationType functionType)
			{
				// Reuses the set that already holds the region, including one built by
				// propagation, and otherwise takes the first empty set.
				TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
				if (trackedSet == null)
				{
					trackedSet = getState().getFirstEmptyTrackedSet();
				}

				if (trackedSet.getValue(FIRST_FUNCTION) == null)
				{
					trackedSet.add(region);
					// Stores the number of elements before the current one; a path of 7 elements
					// stores 6. This value is later passed to getPath as the number of omitted
					// elements.
					trackedSet.addValue(PATH_SIZE, getPath().getSize() - 1);
					trackedSet.addValue(FIRST_FUNCTION_NAME, _sFunctionName);
					trackedSet.addValue(FIRST_FUNCTION, functionType);
				}
				else
				{
					// Reaching here means the set already has a first operation, so only a kind
					// different from it raises a violation.
					if (functionType != (OperationType)trackedSet.getValue(FIRST_FUNCTION))
					{
						final String sFirstFunctionName = (String)trackedSet.getValue(FIRST_FUNCTION_NAME);
						// The first error pattern is filled with the first function's name and
						// then the current one.
						final String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { sFirstFunctionName, _sFunctionName });
						final int noOfOmittedElements = ((Integer)trackedSet.getValue(PATH_SIZE)).intValue();
						// The reported path is rebuilt from the path size stored at the first
						// operation.
						final FinishedFlowPath path = getPath(noOfOmittedElements);
						StreamInputOutputViolation violation = new StreamInputOutputViolation(path, path.getFlowPath().getViolationBeginningPointer(), CppStreamInputOutputRuleEnforcer.this, sMessage, (OperationType)trackedSet.getValue(FIRST_FUNCTION), sFirstFunctionName, _sFunctionName);
						violateAndContinueFlow(violation);

						// Clearing the set after reporting means the next read or write starts a
						// new first operation instead of repeating the same report.
						trackedSet.clear();
					}
				}
			}
		}
	}

	/**
	 * Keeps the first operation's kind and both function names so the presentation provider can
	 * build its messages without re-simulating.
	 */
	private final class StreamInputOutputViolation extends Violation
	{
		private static final long serialVersionUID = 1L;

		private final OperationType _type;
		private final String _sFirstFunction;
		private final String _sSecondFunction;

		public StreamInputOutputViolation(FinishedFlowPath path, IFlowPathElementPointer beginningPointer, IRuleEnforcer enforcer, String sErrorMessagePattern, OperationType type, String sFirstFunction, String sSecondFunction)
		{
			super(path, beginningPointer, enforcer, sErrorMessagePattern, 'P');
			this._type = type;
			this._sFirstFunction = sFirstFunction;
			this._sSecondFunction = sSecondFunction;
		}
	}

	/**
	 * Presentation provider for stream I-O.
	 */
	private static final class StreamInputOutputPresentationProvider extends PredefinedPresentationProvider
	{
		private final StreamInputOutputViolation _violation;

		/**
		 * Constructor.
		 * 
		 * @param violation Current violation.
		 */
		public StreamInputOutputPresentationProvider(StreamInputOutputViolation violation)
		{
			super(violation, null, null);
			this._violation = violation;
		}

		/* (non-Javadoc)
		 * @see com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider#getCauseMessage(com.ellelia.flowanalysis.common.core.ruleengine.IViolation)
		 */
		@Override
		public String getCauseMessage(IViolation violation)
		{
			// The cause message describes the first operation: the read text when it was a read,
			// otherwise the write text.
			final String sMessage = _violation._type == OperationType.READ_FROM_STREAM ? Messages.STREAMINOUT_READ : Messages.STREAMINOUT_WRITE;
			return UFormat.format(sMessage, new Object[] { _violation._sFirstFunction });
		}

		/* (non-Javadoc)
		 * @see com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider#getPointMessage(com.ellelia.flowanalysis.common.core.ruleengine.IViolation)
		 */
		@Override
		public String getPointMessage(IViolation violation)
		{
			// The second operation is always the opposite kind of the first, so the point message
			// uses the other text from getCauseMessage, filled with the second function's name.
			final String sMessage = _violation._type == OperationType.READ_FROM_STREAM ? Messages.STREAMINOUT_WRITE : Messages.STREAMINOUT_READ;
			return UFormat.format(sMessage, new Object[] { _violation._sSecondFunction });
		}
	}
}
