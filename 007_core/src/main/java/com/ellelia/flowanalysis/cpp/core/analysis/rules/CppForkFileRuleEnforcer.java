/*
 * Detects a file descriptor or stream (including stdin and stdout) that is used both by the parent
 * and by the child after a fork call. While paths are simulated, the detector hands each fork call
 * and each descriptor use to the per-path rule state. At a fork, the state snapshots the path
 * twice: once assuming the returned value is zero (child) and once assuming it is non-zero
 * (parent). Each later descriptor use is replayed from both snapshots, and the use is filed in the
 * parent or child map under the fork path when the replay is feasible. After all paths of a
 * suspicious point are built, postBuildPaths evaluates the descriptor value reached in each filed
 * path and reports one violation per fork when a parent and child path end on the same constant or
 * pre-fork value. notifySuspiciousPointAnalysisFinished then empties both maps.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.PathValiditySimulator;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.util.UMacroResolver;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Definition of rule enforcer for CPP_FORK_FILE rule. Based on TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.
 */
public class CppForkFileRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Each matcher is bound to one aspect of the interpreted model: fork calls, generic descriptor
	 * or stream uses, stdin uses and stdout uses.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _forkMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _descUseMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _stdinUseMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _stdoutUseMatcher;

	/**
	 * Keyed by the path cloned at the fork call, so the last element of a key is the fork's method
	 * exit; each value holds clones of paths ending at a descriptor use that stays feasible under
	 * the "fork returned non-zero" assumption.
	 */
	private final Map<FlowPath, Set<FlowPath>> _parentDescUses = new LinkedHashMap<FlowPath, Set<FlowPath>>();
	/**
	 * Same key as the parent map; the values are paths whose descriptor use stays feasible under
	 * the "fork returned zero" assumption.
	 */
	private final Map<FlowPath, Set<FlowPath>> _childDescUses = new LinkedHashMap<FlowPath, Set<FlowPath>>();
	/**
	 * These two sentinel values stand for stdin and stdout, so any two uses of stdin (or of
	 * stdout) evaluate to the same object and compare equal. They are also added to the pre-fork
	 * values, so such uses always qualify as shared.
	 */
	private final UnknownValue _fakeStdinUnknownValue = new UnknownValue();
	private final UnknownValue _fakeStdoutUnknownValue = new UnknownValue();

	/**
	 * Rule enforcer constructor.
	 * 
	 * @param model
	 *        interpreted model
	 * @param parameters
	 *        rule parameters
	 * @param ruleDescriptor
	 *        proper IRuleDescriptor object
	 */
	protected CppForkFileRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor ruleDescriptor) {
		super(parameters, ruleDescriptor);
		// The four interpreters read the aspects tagged "fork", "use_desc_or_stream", "use_stdin"
		// and "use_stdout" from the single model stream.
		IModelInterpreter[] modelInterpreter = new IModelInterpreter[] {
			new SimpleModelAspectInterpreter(ModelAspectId.FORK_MODEL, "fork"),
			new SimpleModelAspectInterpreter(ModelAspectId.USE_DESC_OR_STREAM_MODEL, "use_desc_or_stream"),
			new SimpleModelAspectInterpreter(ModelAspectId.USE_STDIN_MODEL, "use_stdin"),
			new SimpleModelAspectInterpreter(ModelAspectId.USE_STDOUT_MODEL, "use_stdout") };
		IModelersBuilder<ModelMethodDescriptor> buildModel = UModels.buildModel(
			new InputStream[] { model }, modelInterpreter);
		_forkMatcher = new MethodCallMatcher(buildModel.getModeler(ModelAspectId.FORK_MODEL));
		_descUseMatcher = new MethodCallMatcher(buildModel.getModeler(ModelAspectId.USE_DESC_OR_STREAM_MODEL));
		_stdinUseMatcher = new MethodCallMatcher(buildModel.getModeler(ModelAspectId.USE_STDIN_MODEL));
		_stdoutUseMatcher = new MethodCallMatcher(buildModel.getModeler(ModelAspectId.USE_STDOUT_MODEL));
	}

	/**
	 * This hook makes the traversal of the base class use the fork-aware detector, which feeds
	 * events into ForkFileRuleState.
	 */
	protected ViolationDetector createViolationDetector(RuleState ruleState) {
		return new ForkFileViolationDetector(ruleState);
	}

	/**
	 * Every path traversed by the base class gets a ForkFileRuleState, which holds the fork
	 * snapshots for that path.
	 */
	protected RuleState createRuleState(FlowPath roughFlowPath, ITrackedSetFactory trackedSetFactory) {
		return new ForkFileRuleState(roughFlowPath, trackedSetFactory);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// The violation's own important points and comments are reused as they are for
		// presentation.
		return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null,
			violation.getComments(), null, true);
	}

	@Override
	public void postBuildPaths() {
		super.postBuildPaths();
		// This set holds the fork elements that have not yet been reported. Several keys can end
		// at the same fork element, and removing the element after a report makes later keys for
		// it be skipped.
		Set<IPathElement> forks = new HashSet<IPathElement>();
		for (Map.Entry<FlowPath, Set<FlowPath>> entry : _parentDescUses.entrySet()) {
			forks.add(entry.getKey().getLastPathElement());
		}
		for (Map.Entry<FlowPath, Set<FlowPath>> entry : _parentDescUses.entrySet()) {
			if (!forks.contains(entry.getKey().getLastPathElement())) {
				// fork already reported
				continue;
			}
			// A fork is only reportable if descriptor uses were found on both sides.
			Set<FlowPath> childPaths = _childDescUses.get(entry.getKey());
			if (childPaths == null) {
				// must have desc. usage in child also
				continue;
			}
			Set<FlowPath> parentPaths = entry.getValue();
			// initialize values
			FlowPath beginPath = entry.getKey().clone();
			Set<IControlFlowElement> doneElements = new HashSet<IControlFlowElement>();
			initializePath(beginPath, parentPaths, doneElements);
			initializePath(beginPath, childPaths, doneElements);
			// Candidate values that are "known before the fork" are the two sentinels plus every
			// region value in the initialized prefix state. Because initializePath has already
			// run, the l-values read by later elements appear here too.
			Set<Value> valuesBeforeFork = new HashSet<Value>();
			valuesBeforeFork.add(_fakeStdinUnknownValue);
			valuesBeforeFork.add(_fakeStdoutUnknownValue);
			for (Region region : beginPath.getSimulationState().getRegions()) {
				Value value = USimulationStateReading.getRegionValue(beginPath.getSimulationState(), region);
				valuesBeforeFork.add(value);
			}
			// get values in parent & child path and search for intersection
			List<Value> parentValues = new ArrayList<Value>();
			// getValues appends exactly one entry per path, in the set's iteration order. Position
			// i in parentValues therefore belongs to the i-th path of parentPaths, which the index
			// loops below rely on.
			getValues(beginPath, parentPaths, parentValues);
			List<Value> childValues = new ArrayList<Value>();
			getValues(beginPath, childPaths, childValues);
			// Merges both lists while dropping duplicates and keeping first-seen order. Candidates
			// are tried in this order, so ties in the size comparison are won by the earlier
			// value.
			Set<Value> allValues = new LinkedHashSet<Value>();
			allValues.addAll(parentValues);
			allValues.addAll(childValues);
			// crucial part - search for final paths
			FlowPath sameValuePath = null;
			FlowPath parentPath = null;
			FlowPath childPath = null;
			Pair<FlowPath, FlowPath> bestPair = new Pair(null, null);
			for (final Value value : allValues) {
				// Null entries, meaning an infeasible path or no resolvable descriptor, are
				// skipped. Values created after the fork are also skipped, because the two
				// processes could not share them.
				if (value != null && (value instanceof Constant || valuesBeforeFork.contains(value))) {
					// constant or value known before the fork
					FlowPath bestPath = null;
					int index = -1;
					// For the current value, this loop keeps the shortest parent path that yields
					// it. sameValuePath is not reset between values, so it ends up as the shortest
					// path over all candidates that is in the parent set, yields a candidate
					// value, and is also contained in the child set.
					for (FlowPath path : parentPaths) {
						index++;
						if (value.equals(parentValues.get(index))) {
							if (bestPath == null || bestPath.getSize() > path.getSize()) {
								bestPath = path;
							}
						}
						if (value.equals(parentValues.get(index)) && childPaths.contains(path)) {
							if (sameValuePath == null || sameValuePath.getSize() > path.getSize()) {
								sameValuePath = path;
							}
						}
					}
					FlowPath childBestPath = null;
					index = -1;
					// This loop keeps the shortest child path yielding the current value, by the
					// same index alignment with childValues.
					for (FlowPath path : childPaths) {
						index++;
						if (value.equals(childValues.get(index))) {
							if (childBestPath == null || childBestPath.getSize() > path.getSize()) {
								childBestPath = path;
							}
						}
					}
					// The pair with the smallest combined length wins. For example, a parent of
					// size 5 with a child of size 7 (sum 12) replaces an earlier pair of 6 and 8
					// (sum 14), but not one of 4 and 6 (sum 10).
					if (bestPath != null && childBestPath != null) {
						if (bestPair.getFirst() == null ||
						// both parent and child must be smallest sum
							bestPath.getSize() + childBestPath.getSize() < bestPair.getFirst().getSize() +
								bestPair.getSecond().getSize()) {
							bestPair = new Pair<FlowPath, FlowPath>(bestPath, childBestPath);
						}
					}
				}
			}
			// A single use that is feasible in both branches takes precedence over a parent/child
			// pair and produces a one-path violation.
			if (sameValuePath != null) {
				// there is path when at the end we've got same value in
				// parent and child
				FlowPath finalSameValuePath = getFlowPath((RuleState)sameValuePath.getState(), beginPath.getSize() - 1,
					null, null);
				TraverseAllPathsBeginWithMethodLeaderViolation sameValueViolation = new TraverseAllPathsBeginWithMethodLeaderViolation(
					new FinishedFlowPath(finalSameValuePath), finalSameValuePath.getViolationBeginningPointer(),
					this, getMessage(sameValuePath), 'P', new HashSet<Integer>(), new ViolationPathComments());
				reportViolation(sameValueViolation);
				// Marks this fork as reported so that other keys ending at the same fork element
				// are skipped.
				forks.remove(entry.getKey().getLastPathElement());
				continue;
			}
			// Reached only when no single shared path exists; the violation is built on the parent
			// path and carries both paths as named paths.
			if (bestPair.getFirst() != null) {
				parentPath = getFlowPath((RuleState)bestPair.getFirst().getState(), beginPath.getSize() - 1, null, null);
				childPath = getFlowPath((RuleState)bestPair.getSecond().getState(), beginPath.getSize() - 1, null, null);
				TraverseAllPathsBeginWithMethodLeaderViolation violation = new TraverseAllPathsBeginWithMethodLeaderViolation(
					new FinishedFlowPath(parentPath), parentPath.getViolationBeginningPointer(), this,
					getMessage(parentPath, childPath), 'P', new HashSet<Integer>(), new ViolationPathComments());
				violation.addNamedPath(Messages.TRS_FORKFILE_PARENT_PATH, parentPath);
				violation.addNamedPath(Messages.TRS_FORKFILE_CHILD_PATH, childPath);
				forks.remove(entry.getKey().getLastPathElement());
				reportViolation(violation);
			}
		}
	}

	/**
	 * The two maps collect results for one suspicious point and are consumed by postBuildPaths, so
	 * they are emptied before the next point starts.
	 */
	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		_parentDescUses.clear();
		_childDescUses.clear();
	}

	/**
	 * Formats the first message pattern with one file name. It returns null when no name can be
	 * derived from the path's last element.
	 */
	private String getMessage(FlowPath parentPath) {
		String fileName = getFileNameForMessage(parentPath);
		if (fileName == null) {
			return null;
		}
		String pattern = getDescriptor().getErrorMessagePatterns()[0];
		return UFormat.format(pattern, new Object[] { fileName });
	}

	/**
	 * Identical names use the one-name pattern at index 0; different names use the two-name
	 * pattern at index 1. If either name is unresolved, the result is null.
	 */
	private String getMessage(FlowPath parentPath, FlowPath childPath) {
		String parentFileName = getFileNameForMessage(parentPath);
		String childFileName = getFileNameForMessage(childPath);
		if (parentFileName == null || childFileName == null) {
			return null;
		}
		if (parentFileName.equals(childFileName)) {
			String pattern = getDescriptor().getErrorMessagePatterns()[0];
			return UFormat.format(pattern, new Object[] { parentFileName });
		}
		String pattern = getDescriptor().getErrorMessagePatterns()[1];
		return UFormat.format(pattern, new Object[] { parentFileName, childFileName });
	}

	/**
	 * The name is resolved from the path's last element. A call matching the stdin or stdout model
	 * yields that word directly. A descriptor-use call contributes its affected expressions, and a
	 * definition contributes its file expression. Only the first expression is used: it becomes
	 * "stdin" or "stdout" when the macro resolver recognizes it, and otherwise its printed
	 * presentation.
	 */
	private String getFileNameForMessage(FlowPath parentPath) {
		List<ISimpleExpression> usedDesc = null;
		PathSimulationState simulationState = parentPath.getSimulationState();
		IPathElement lastPathElement = parentPath.getLastPathElement();
		if (lastPathElement instanceof MethodExit) {
			MethodExit methodExit = (MethodExit)lastPathElement;
			IMethodCall methodCall = methodExit.getMethodCall();
			if (_stdinUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null) {
				return "stdin";
			}
			if (_stdoutUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null) {
				return "stdout";
			}
			IMethodDescriptor descUseDescr = _descUseMatcher.getAssociatedObject(methodCall,
				methodExit.getTargetMethod(), simulationState);
			if (descUseDescr != null) {
				usedDesc = UAffectedElement.getAffectedElements(descUseDescr, methodCall, (RuleState)parentPath.getState());
			}
		} else if (lastPathElement instanceof IDefinition) {
			ISimpleExpression fileExpression = UMacroResolver.getFileExpression(lastPathElement);
			if (fileExpression != null) {
				usedDesc = new ArrayList<ISimpleExpression>();
				usedDesc.add(fileExpression);
			}
		}
		if (usedDesc != null && usedDesc.size() > 0) {
			ISimpleExpression used = usedDesc.iterator().next();
			UMacroResolver.StdinOutEnum res = UMacroResolver.isThisStdinOrStdout(used, simulationState);
			if (res == UMacroResolver.StdinOutEnum.STDIN) {
				return "stdin";
			}
			if (res == UMacroResolver.StdinOutEnum.STDOUT) {
				return "stdout";
			}
			return UExpressionDumper.getPresentationForExpression(parentPath, used);
		}
		return null;
	}

	/**
	 * Reads every l-value accessed by the elements of the given paths (after the begin path)
	 * in the simulation context of the begin path, so that their values exist before the paths
	 * are simulated from the begin path.
	 */
	private void initializePath(FlowPath beginPath, Set<FlowPath> paths, Set<IControlFlowElement> doneElements) {
		for (FlowPath path : paths) {
			// The scan starts at the first element after the fork prefix, so only elements
			// simulated after the fork are initialized.
			for (int index = beginPath.getSize(); index < path.getSize(); index++) {
				IControlFlowElement element = path.getElementPointer(index).getPathElement().getCfgElement();
				// add returns false for an element already handled for the other branch, which
				// avoids repeated reads.
				if (doneElements.add(element)) {
					for (ISimpleExpression expression : element.getAccessedValues()) {
						if (expression instanceof ILValue) {
							USimulationState.getValue(beginPath.getSimulationContext(), (ILValue)expression);
						}
					}
				}
			}
		}
	}

	/**
	 * Each path is replayed on a fresh clone of the prefix. Its descriptor value is read from the
	 * replayed state, and the slot for the path is left null when the replay fails or no value
	 * applies.
	 */
	private void getValues(FlowPath beginPath, Set<FlowPath> paths, List<Value> values) {
		for (FlowPath path : paths) {
			// add dummy always, to be possible replace with really right value (if exists)
			values.add(null);
			FlowPath actBeginPath = beginPath.clone();
			if (!new PathValiditySimulator(actBeginPath).simulate(path, getPathBuildingEnvironment())) {
				continue;
			}
			// see descriptor or first stream pointer used
			List<ISimpleExpression> usedDesc = null;
			PathSimulationState simulationState = actBeginPath.getSimulationState();
			IPathElement lastPathElement = actBeginPath.getLastPathElement();
			if (lastPathElement instanceof MethodExit) {
				MethodExit methodExit = (MethodExit)lastPathElement;
				IMethodCall methodCall = methodExit.getMethodCall();
				if (_stdinUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null) {
					// now we set it as unknown value, not really existing element
					// thanks to that we can perform our intersections, and we are sure that
					// this is really only used this way
					values.set(values.size() - 1, _fakeStdinUnknownValue);
				} else if (_stdoutUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null) {
					// now we set it as unknown value, not really existing element
					// thanks to that we can perform our intersections, and we are sure that
					// this is really only used this way
					values.set(values.size() - 1, _fakeStdoutUnknownValue);
				}
				IMethodDescriptor descUseDescr = _descUseMatcher.getAssociatedObject(methodCall,
					methodExit.getTargetMethod(), simulationState);
				if (descUseDescr != null) {
					// Affected elements are taken from the call as described by the descriptor-use
					// model; only the first is evaluated below.
					usedDesc = UAffectedElement.getAffectedElements(descUseDescr, methodCall, (RuleState)beginPath.getState());
				}
			} else if (lastPathElement instanceof IDefinition) {
				ISimpleExpression fileExpression = UMacroResolver.getFileExpression(lastPathElement);
				if (fileExpression != null) {
					usedDesc = new ArrayList<ISimpleExpression>();
					usedDesc.add(fileExpression);
				}
			}
			if (usedDesc != null && usedDesc.size() > 0) {
				// compute value for first expression found
				ISimpleExpression used = usedDesc.iterator().next();
				// The value is read from the replayed state, so it reflects assignments made along
				// this specific path.
				Value value = USimulationStateReading.getValue(simulationState, used);
				UMacroResolver.StdinOutEnum res = UMacroResolver.isThisStdinOrStdout(used, simulationState);
				if (res == UMacroResolver.StdinOutEnum.STDIN) {
					// now we set it as unknown value, not really existing element
					// thanks to that we can perform our intersections, and we are sure that
					// this is really only used this way
					value = _fakeStdinUnknownValue;
				} else if (res == UMacroResolver.StdinOutEnum.STDOUT) {
					// now we set it as unknown value, not really existing element
					// thanks to that we can perform our intersections, and we are sure that
					// this is really only used this way
					value = _fakeStdoutUnknownValue;
				}
				if (used instanceof Constant == false && value instanceof Constant) {
					// a non-constant expression evaluated to a constant is not used
					value = null;
				}
				if (value != null) {
					// Replaces the null placeholder for this path, keeping the list aligned with
					// the path set.
					values.set(values.size() - 1, value);
				}
			}
		}
	}

	/**
	 * The detector translates simulated elements into fork and descriptor-use notifications on the
	 * rule state of the current path.
	 */
	private class ForkFileViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		public ForkFileViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement element) {
			// The base class runs first, so the path and simulation state read here already
			// include this element.
			super.postSimulation(element);
			ForkFileRuleState state = (ForkFileRuleState)getState();
			if (element instanceof MethodExit) {
				MethodExit methodExit = (MethodExit)element;
				PathSimulationState simulationState = getPath().getSimulationState();
				IMethodCall methodCall = methodExit.getMethodCall();

				IMethodDescriptor forkDescr = _forkMatcher.getAssociatedObject(methodCall,
					methodExit.getTargetMethod(), simulationState);
				// Fork is tested before the use models; a call that matches the fork model is
				// therefore never counted as a descriptor use as well.
				if (forkDescr != null) {
					List<ISimpleExpression> usedDesc = UAffectedElement.getAffectedElements(forkDescr, methodCall,
						getState());
					Set<Region> usedRegions = UAffectedElement.getRegions(usedDesc, getState());
					if (usedRegions.size() > 0) {
						// Only one region is passed on, the first returned from the set; with no
						// region, the fork is ignored.
						state.forkCalled(usedRegions.iterator().next());
					}
				} else if (_descUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null
					|| _stdinUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null
					|| _stdoutUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState) != null) {
					state.descriptorUsed();
				}
			} else if (element instanceof IDefinition && UMacroResolver.getFileExpression(element) != null) {
				state.descriptorUsed();
			}
		}

	}

	/**
	 * The three lists run in parallel, with one index per fork call seen on this path. A branch
	 * snapshot is set to null once that branch becomes infeasible, and the index is kept so the
	 * alignment holds.
	 */
	private class ForkFileRuleState extends RuleState {

		private List<FlowPath> _forkPaths = new ArrayList<FlowPath>();
		// two parts of paths to search for any detection
		private List<FlowPath> _forkParentPath = new ArrayList<FlowPath>();
		private List<FlowPath> _forkChildPath = new ArrayList<FlowPath>();

		/**
		 * RuleState constructor.
		 * 
		 * @param roughFlowPath
		 *        starting path
		 * @param trackedSetFactory
		 *        factory for the tracked sets of the new object
		 */
		public ForkFileRuleState(FlowPath roughFlowPath, ITrackedSetFactory trackedSetFactory) {
			super(roughFlowPath, trackedSetFactory);
		}

		/**
		 * Notification that fork was called.
		 * 
		 * @param returnRegion
		 *        region holding the value returned by fork
		 */
		private void forkCalled(Region returnRegion) {
			Value value = USimulationStateReading.getRegionValue(getSimulationState(), returnRegion);
			if (!(value instanceof UnknownValue) || !(returnRegion instanceof ScalarRegion)) {
				// only an unknown scalar result can be split into parent and child
				return;
			}
			// All three lists grow together here, which keeps index i pointing to the same fork in
			// each.
			_forkPaths.add(getPath().clone());
			FlowPath clonedPath = getPath().clone();
			// value = 0 (making a child)
			IModelGeneralType type = ((ScalarRegion)returnRegion).getType();
			// The child snapshot fixes the region to a zero of the region's own type; for example,
			// an int result becomes the integer constant 0.
			Value zeroValue = IntegerConstant.get(type, BigInteger.ZERO);
			clonedPath.getSimulationState().setValue(returnRegion, zeroValue);
			_forkChildPath.add(clonedPath);
			// value != 0 (making a parent)
			clonedPath = getPath().clone();
			clonedPath.getSimulationState().assertNotEquality(getSimulationContext(), (UnknownValue)value, zeroValue);
			_forkParentPath.add(clonedPath);
		}

		/**
		 * Uses are grouped under the fork path that started them. The LinkedHashSet keeps
		 * insertion order, which getValues and postBuildPaths depend on for index alignment.
		 */
		private void addResultFlowPath(Map<FlowPath, Set<FlowPath>> descUses, FlowPath beginPath, FlowPath actPath) {
			Set<FlowPath> paths = descUses.get(beginPath);
			if (paths == null) {
				paths = new LinkedHashSet<FlowPath>();
				descUses.put(beginPath, paths);
			}
			paths.add(actPath.clone());
		}

		/**
		 * Notification that descriptor was used.
		 */
		private void descriptorUsed() {
			// For each fork, the current path is replayed from both snapshots. A path feasible
			// from both is filed in both maps, and postBuildPaths can then pick it as
			// sameValuePath.
			for (int i = 0; i < _forkPaths.size(); i++) {
				if (_forkParentPath.get(i) != null) {
					PathValiditySimulator pvs = new PathValiditySimulator(_forkParentPath.get(i));
					if (pvs.simulate(getPath(), getPathBuildingEnvironment())) {
						// path is valid, i.e. use descriptor after condition,
						// which assumes value != 0 (this suggests parent case).
						addResultFlowPath(_parentDescUses, _forkPaths.get(i), getPath());
					} else {
						// A null marks the parent branch as infeasible, and it is skipped for
						// every later use on this path.
						_forkParentPath.set(i, null);
					}
				}
				if (_forkChildPath.get(i) != null) {
					PathValiditySimulator pvs = new PathValiditySimulator(_forkChildPath.get(i));
					if (pvs.simulate(getPath(), getPathBuildingEnvironment())) {
						// path is valid, i.e. use descriptor after condition,
						// which assumes value == 0 (this suggests child case).
						addResultFlowPath(_childDescUses, _forkPaths.get(i), getPath());
					} else {
						// The child branch is dropped the same way when the zero assumption
						// contradicts the current path.
						_forkChildPath.set(i, null);
					}
				}
			}
		}

		/**
		 * The list of fork paths is copied while its paths are shared. The branch snapshots are
		 * cloned one by one, with nulls kept, so that diverging paths do not share snapshot
		 * objects.
		 */
		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			ForkFileRuleState state = (ForkFileRuleState)super.deepClone(clones);
			state._forkPaths = new ArrayList<FlowPath>(_forkPaths);
			state._forkParentPath = new ArrayList<FlowPath>();
			for (FlowPath path : _forkParentPath) {
				state._forkParentPath.add(path == null ? null : path.clone());
			}
			state._forkChildPath = new ArrayList<FlowPath>();
			for (FlowPath path : _forkChildPath) {
				state._forkChildPath.add(path == null ? null : path.clone());
			}
			return state;
		}

	}

}
