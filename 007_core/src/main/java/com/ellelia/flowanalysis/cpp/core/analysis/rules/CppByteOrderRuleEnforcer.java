/*
 * Walks each flow path from a method's leader and reports byte-order problems in C++ code. Data
 * received into 16- or 32-bit unsigned buffers must go through ntohs or ntohl before it is used,
 * and 16- or 32-bit integers must go through htons or htonl before they are passed to a send or
 * write function. The constructor turns a model stream into eight method-call matchers that sort
 * calls into receive, send, conversion and validation functions. The detector reacts after each
 * path element is simulated: method exits record receives, sends and conversions, method entries
 * catch received data handed to htonl or htons, and assignments carry these facts from region to
 * region. All facts live in eight indexed tracked sets in the rule state, next to a per-region
 * count map and a set of typed right-hand regions, and deepClone copies them.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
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
import com.ellelia.flowanalysis.cpp.core.language.TypedefGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Extends the traverse-all-paths enforcer and supplies its own detector, rule state and
 * presentation provider through the three factory overrides below.
 */
public class CppByteOrderRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * The four names are used only as text in violation messages, to suggest the conversion to
	 * apply, and are joined as "ntohs/ntohl" or "htons/htonl" when the width cannot be decided.
	 */
	private static final String NTOHS_FUNCTION = "ntohs";

	private static final String NTOHL_FUNCTION = "ntohl";

	private static final String HTONS_FUNCTION = "htons";

	private static final String HTONL_FUNCTION = "htonl";

	/**
	 * Indexes into the rule state's tracked-set list, which ByteOrderRuleState pads to eight
	 * entries so that 0 to 7 are valid. SHORT and LONG hold regions filled with received 16- and
	 * 32-bit data.
	 */
	private static final int SHORT = 0;

	private static final int LONG = 1;

	/**
	 * The two CHECKED indexes hold regions converted by htons or htonl, and only those may be
	 * passed to a send function. The same values are also returned as width codes by the array
	 * helpers.
	 */
	private static final int CHECKED_SHORT_BEFORE_SEND = 2;

	private static final int CHECKED_LONG_BEFORE_SEND = 3;

	/**
	 * The VALID indexes hold regions that passed through a validated ntohs or ntohl call. They are
	 * also returned as width codes, and -1 means none.
	 */
	private static final int VALID_SHORT_AFTER_READ = 4;

	private static final int VALID_LONG_AFTER_READ = 5;

	/**
	 * The LOOP indexes mark conversions made inside a loop body, which may cover only some
	 * elements of an array.
	 */
	private static final int LOOP_CHECKED_BEFORE_SEND = 6;

	private static final int LOOP_CHECKED_AFTER_RECV = 7;

	/**
	 * getAssociatedObject on each matcher returns the model descriptor for a matching call and
	 * null otherwise, so null checks decide which handler runs.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> recvFunctionMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> htonlFunctionMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> htonsFunctionMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> ntohlFunctionMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> ntohsFunctionMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> ntohlFunctionValidatedMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> ntohsFunctionValidatedMatcher;

	private final IMethodCallMatcher<ModelMethodDescriptor> sendWriteFunctionMatcher;

	/**
	 * When true, a conversion done only inside a loop counts for every array element, and the
	 * loop-only branches in the send and read checks never report.
	 */
	private boolean assumeThatAllArrayElementsAreCheckedIfAtLeastOneIsChecked;

	protected CppByteOrderRuleEnforcer(InputStream model, ParameterizableMap parameters,
			IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		assumeThatAllArrayElementsAreCheckedIfAtLeastOneIsChecked = parameters
				.getBooleanValue("allElementssOfArrayAreConvertedIfAtLeastOneIs"); //$NON-NLS-1$

		// Each interpreter ties one aspect id to a tag in the model. The getModeler lookups below
		// depend on every aspect used having been registered here.
		IModelInterpreter[] modelInterpreters = new IModelInterpreter[8];
		modelInterpreters[0] = new SimpleModelAspectInterpreter(ModelAspectId.RECV_BUFFER, "byte_buffer"); //$NON-NLS-1$
		modelInterpreters[1] = new SimpleModelAspectInterpreter(ModelAspectId.HTONL_VALIDATED, "htonl_validated"); //$NON-NLS-1$
		modelInterpreters[2] = new SimpleModelAspectInterpreter(ModelAspectId.HTONS_VALIDATED, "htons_validated"); //$NON-NLS-1$
		modelInterpreters[3] = new SimpleModelAspectInterpreter(ModelAspectId.NTOHL_ARG, "ntohl_arg"); //$NON-NLS-1$
		modelInterpreters[4] = new SimpleModelAspectInterpreter(ModelAspectId.NTOHS_ARG, "ntohs_arg"); //$NON-NLS-1$
		modelInterpreters[5] = new SimpleModelAspectInterpreter(ModelAspectId.NTOHL_VALIDATED, "ntohl_validated"); //$NON-NLS-1$
		modelInterpreters[6] = new SimpleModelAspectInterpreter(ModelAspectId.NTOHS_VALIDATED, "ntohs_validated"); //$NON-NLS-1$
		modelInterpreters[7] = new SimpleModelAspectInterpreter(ModelAspectId.BYTE_BUFFER_SEND, "byte_buffer_send"); //$NON-NLS-1$
		// All eight aspects are read from the one model stream passed in.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
				modelInterpreters);
		recvFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.RECV_BUFFER));
		htonlFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.HTONL_VALIDATED));
		htonsFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.HTONS_VALIDATED));
		ntohlFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NTOHL_ARG));
		ntohsFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NTOHS_ARG));
		ntohlFunctionValidatedMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NTOHL_VALIDATED));
		ntohsFunctionValidatedMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NTOHS_VALIDATED));
		sendWriteFunctionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.BYTE_BUFFER_SEND));
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new ByteOrderViolationDetector(state);
	}

	/**
	 * The factory is passed through unchanged. The state constructor then adds tracked sets until
	 * eight exist.
	 */
	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new ByteOrderRuleState(startingPath, trackedSetFactory);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new ByteOrderPresentationProvider(violation);
	}

	private class ByteOrderViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected ByteOrderViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * A null descriptor means the call did not match, so nothing happens. Otherwise each
		 * affected lvalue argument is resolved to its region, and a read violation is raised when
		 * the predicate says the region holds unconverted received data. Because
		 * getProperReadFunction is used, the message suggests ntohl or ntohs rather than the
		 * function actually called.
		 */
		private void handleViolateReadInMethodEntering(IMethodDescriptor methodDescriptor,
				Predicate<Region> checkFunction, IMethodCall methodCall) {
			if (methodDescriptor != null) {
				ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
				List<ISimpleExpression> args = UAffectedElement.getAffectedElements(methodDescriptor, methodCall,
						ruleState);
				for (ISimpleExpression arg : args) {
					if (arg instanceof ILValue) {
						Region argRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(),
								(ILValue) arg);
						if (checkFunction.test(argRegion)) {
							violateRead(argRegion, ruleState, getVariableNameFromExpression(arg));
						}
					}
				}
			}
		}

		/**
		 * Checks the call on entry, before its exit updates any state: received long data handed
		 * to htonl, or short data handed to htons, is reported. Both checks run when a call
		 * matches both aspects.
		 */
		private void handleMethodEntering(MethodEntering methodEntering) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			PathSimulationState simulationState = ruleState.getSimulationState();
			IMethodCall methodCall = methodEntering.getMethodCall();
			IModelMethod targetMethod = methodEntering.getTargetMethod();

			IMethodDescriptor htonlFunctionDescriptor = htonlFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor htonsFunctionDescriptor = htonsFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			handleViolateReadInMethodEntering(htonlFunctionDescriptor, region -> ruleState.isAddedToLong(region),
					methodCall);
			handleViolateReadInMethodEntering(htonsFunctionDescriptor, region -> ruleState.isAddedToShort(region),
					methodCall);
		}

		/**
		 * Acts only when the receive call affects exactly one buffer region. If that region's type
		 * is not a 2- or 4-byte unsigned type, or a pointer or array of one, the regions that
		 * refer to the buffer are tried in turn, and the first one that qualifies is tracked. For
		 * example, a raw buffer reached through a uint16_t pointer gets the pointer's region
		 * tracked as SHORT.
		 */
		private void handleRecvFunctionBufferDescriptor(IMethodDescriptor recvFunctionBufferDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			PathSimulationState simulationState = ruleState.getSimulationState();
			List<Region> byteBuffersRegions = UAffectedElement.getAffectedElementsRegions(recvFunctionBufferDescriptor,
					methodCall, ruleState);

			if ((byteBuffersRegions.size() == 1)
					&& !(tryAddScalarRegionToTrackedSet(byteBuffersRegions.get(0), ruleState))) {
				Collection<Region> referringRegions = USimulationStateReading.getReferringRegions(simulationState,
						byteBuffersRegions.get(0));
				for (Region region : referringRegions) {
					if (tryAddScalarRegionToTrackedSet(region, ruleState)) {
						break;
					}
				}
			}
		}

		/**
		 * Accepts unsigned 2- or 4-byte types, also as array or pointer element types, and short
		 * or int whose bit width is exactly 16 or 32. For example, a short of size 2 with a
		 * dialect byte size of 8 gives 16 bits and is valid.
		 */
		private boolean isValidType(IModelGeneralType type) {
			int sizeOfByte = getSimulationContext().getLanguageDialect().getSizeOfByte();
			return isUint16_t(type) || isUint32_t(type) || isValidIntType(type, sizeOfByte);
		}

		private boolean isValidType(Region region) {
			IModelGeneralType generalType = USimulationState.getType(region);
			return generalType != null && isValidType(generalType);
		}

		/**
		 * Returns the region itself when its type qualifies. Otherwise it returns the first region
		 * in _castedRegions, in insertion order, whose reference target is this region and whose
		 * type qualifies. A null result makes the send check skip the call.
		 */
		private Region getBestMatchingRegion(Region region) {
			if (isValidType(region)) {
				return region;
			}
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			return ruleState._castedRegions.stream().filter(reg -> {
				return region
						.equals(USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), reg))
						&& isValidType(reg);
			}).findFirst().orElse(null);
		}

		/**
		 * Checks a send or write call that has exactly one buffer expression and one region. Calls
		 * with several or no affected buffers are ignored.
		 */
		private void handleSendWriteFunctionsDescriptor(IMethodDescriptor sendWriteFunctionsDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			List<Region> byteBuffersRegions = UAffectedElement.getAffectedElementsRegions(sendWriteFunctionsDescriptor,
					methodCall, getState());
			List<ISimpleExpression> byteBuffers = UAffectedElement.getAffectedElements(sendWriteFunctionsDescriptor,
					methodCall, getState());

			if (byteBuffers.size() == 1 && byteBuffersRegions.size() == 1) {

				Region region = getBestMatchingRegion(byteBuffersRegions.get(0));
				if (region == null) {
					return;
				}
				String bufferName = getVariableNameFromExpression(byteBuffers.get(0));
				boolean isArray = isArrayElementOrPointsToArrayElement(region);
				IModelGeneralType generalType = USimulationState.getType(region);
				boolean isValidType = isValidType(generalType);
				boolean isGeneralValidation = ruleState.canBePassedToSendMethod(region);
				boolean isRegionValidatedInLoop = ruleState.isAddedToCheckedInLoopBeforeSend(region);
				boolean isValidationWithoutLoop = isGeneralValidation && !isRegionValidatedInLoop;
				boolean isAnyValidation = isGeneralValidation || isRegionValidatedInLoop;
				boolean shouldReportWhenOnlyLoopViolation = !assumeThatAllArrayElementsAreCheckedIfAtLeastOneIsChecked;

				// A region of any other type is never reported here. With no conversion at all,
				// the call is reported: an unconverted uint16_t x passed to send gives the message
				// for x with "htons". In the second branch isValidationWithoutLoop is always false
				// because isRegionValidatedInLoop is true, so a loop conversion of an array region
				// is reported when the option is off.
				if (isValidType) {
					int sizeOfByte = getSimulationContext().getLanguageDialect().getSizeOfByte();
					if (!isAnyValidation) {
						violateSend(bufferName, getProperSendFunction(generalType, sizeOfByte));
					} else if (isRegionValidatedInLoop && !isValidationWithoutLoop
							&& shouldReportWhenOnlyLoopViolation && isArray) {
						violateSend(bufferName, getProperSendFunction(generalType, sizeOfByte));
					}
				}
			}
		}

		/**
		 * Marks each lvalue argument of htonl as converted for a long send. A call inside a loop
		 * body also sets the loop mark, and a call outside one clears any earlier loop mark for
		 * that region.
		 */
		private void handleHtonlFunctionDescriptor(IMethodDescriptor htonlFunctionDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			List<ISimpleExpression> ntohlArgs = UAffectedElement.getAffectedElements(htonlFunctionDescriptor,
					methodCall, getState());

			for (ISimpleExpression arg : ntohlArgs) {
				if (arg instanceof ILValue) {
					Region argRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), (ILValue) arg);
					ruleState.setRegionLongAsCheckedBeforeSend(argRegion);
					tryToSetRegionAsCheckedInLoopBeforeSend(methodCall, argRegion);
				}
			}
		}

		/**
		 * Same as the htonl handler, but for the short send set.
		 */
		private void handleHtonsFunctionDescriptor(IMethodDescriptor htonsFunctionDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			List<ISimpleExpression> ntohsArgs = UAffectedElement.getAffectedElements(htonsFunctionDescriptor,
					methodCall, getState());

			for (ISimpleExpression arg : ntohsArgs) {
				if (arg instanceof ILValue) {
					Region argRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), (ILValue) arg);
					ruleState.setRegionShortAsCheckedBeforeSend(argRegion);
					tryToSetRegionAsCheckedInLoopBeforeSend(methodCall, argRegion);
				}
			}
		}

		/**
		 * Records each affected region as validated long data and sets the flag that
		 * isValidatedLongRegionAfterRead requires. The loop mark follows the same set-or-clear
		 * rule as for sends.
		 */
		private void handleNtohlFunctionValidateDescriptor(IMethodDescriptor ntohlFunctionValidateDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			List<Region> validatedRegions = UAffectedElement.getAffectedElementsRegions(ntohlFunctionValidateDescriptor,
					methodCall, getState());

			for (Region region : validatedRegions) {
				ruleState.addValidatedLongRegionAfterRead(region);
				tryToSetRegionAsCheckedInLoopAfterRead(methodCall, region);
			}
		}

		/**
		 * The short counterpart, which records into VALID_SHORT_AFTER_READ and sets the ntohs
		 * flag.
		 */
		private void handleNtohsFunctionValidateDescriptor(IMethodDescriptor ntohsFunctionValidateDescriptor,
				IMethodCall methodCall) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			List<Region> validatedRegions = UAffectedElement.getAffectedElementsRegions(ntohsFunctionValidateDescriptor,
					methodCall, getState());

			for (Region region : validatedRegions) {
				ruleState.addValidatedShortRegionAfterRead(region);
				tryToSetRegionAsCheckedInLoopAfterRead(methodCall, region);
			}
		}

		/**
		 * The else-if chain treats a call as at most one of receive, send, htonl, htons, ntohl or
		 * ntohs, in that priority, while the two validation matchers run on their own afterwards.
		 * canViolateOnThisMethod is cleared for a receive call, so the buffer it just filled is
		 * not reported, and for ntohl or ntohs applied to tracked data of the matching width.
		 */
		private void handleMethodExit(MethodExit methodExit) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			PathSimulationState simulationState = ruleState.getSimulationState();
			IMethodCall methodCall = methodExit.getMethodCall();
			IModelMethod targetMethod = methodExit.getTargetMethod();

			boolean canViolateOnThisMethod = true;
			IMethodDescriptor htonlFunctionDescriptor = htonlFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor htonsFunctionDescriptor = htonsFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor ntohlFunctionDescriptor = ntohlFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor ntohsFunctionDescriptor = ntohsFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor ntohlFunctionValidateDescriptor = ntohlFunctionValidatedMatcher
					.getAssociatedObject(methodCall, targetMethod, simulationState);
			IMethodDescriptor ntohsFunctionValidateDescriptor = ntohsFunctionValidatedMatcher
					.getAssociatedObject(methodCall, targetMethod, simulationState);
			IMethodDescriptor recvFunctionBufferDescriptor = recvFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);
			IMethodDescriptor sendWriteFunctionsDescriptor = sendWriteFunctionMatcher.getAssociatedObject(methodCall,
					targetMethod, simulationState);

			if (recvFunctionBufferDescriptor != null) {
				canViolateOnThisMethod = false;
				handleRecvFunctionBufferDescriptor(recvFunctionBufferDescriptor, methodCall);
			} else if (sendWriteFunctionsDescriptor != null) {
				handleSendWriteFunctionsDescriptor(sendWriteFunctionsDescriptor, methodCall);
			} else if (htonlFunctionDescriptor != null) {
				handleHtonlFunctionDescriptor(htonlFunctionDescriptor, methodCall);
			} else if (htonsFunctionDescriptor != null) {
				handleHtonsFunctionDescriptor(htonsFunctionDescriptor, methodCall);
			} else if (ntohlFunctionDescriptor != null) {
				// ntohl on data tracked as LONG is the expected use, so no read violation is
				// raised for this call. ntohl on SHORT data leaves reporting enabled.
				List<ISimpleExpression> ntohlArgs = UAffectedElement.getAffectedElements(ntohlFunctionDescriptor,
						methodCall, getState());

				for (ISimpleExpression arg : ntohlArgs) {
					// Only lvalue arguments have a region; constants and computed values are
					// skipped.
					if (!(arg instanceof ILValue)) {
						continue;
					}
					Region argRegion = USimulationStateReading.getRegion(simulationState, (ILValue) arg);
					if (ruleState.isAddedToLong(argRegion)) {
						canViolateOnThisMethod = false;
					}
				}
			} else if (ntohsFunctionDescriptor != null) {
				List<ISimpleExpression> ntohsArg = UAffectedElement.getAffectedElements(ntohsFunctionDescriptor,
						methodCall, getState());

				for (ISimpleExpression arg : ntohsArg) {
					if (!(arg instanceof ILValue)) {
						continue;
					}
					Region argRegion = USimulationStateReading.getRegion(simulationState, (ILValue) arg);
					if (ruleState.isAddedToShort(argRegion)) {
						canViolateOnThisMethod = false;
					}
				}
			}

			if (ntohlFunctionValidateDescriptor != null) {
				handleNtohlFunctionValidateDescriptor(ntohlFunctionValidateDescriptor, methodCall);
			}

			if (ntohsFunctionValidateDescriptor != null) {
				handleNtohsFunctionValidateDescriptor(ntohsFunctionValidateDescriptor, methodCall);
			}

			// Accessed values of the call are checked for unconverted received data only when the
			// element one step back on the path is a MethodEntering.
			ISimpleExpression[] accessedValues = methodCall.getAccessedValues();

			if (accessedValues.length > 0) {
				if (canViolateOnThisMethod && getPath().getPathElementFromEnd(1) instanceof MethodEntering) {
					for (ISimpleExpression value : accessedValues) {
						tryViolateRead(value);
					}
				}
			}
		}

		/**
		 * For each lvalue on the right when the left side is also an lvalue: received-data
		 * tracking is copied to the left region with its omitted-element count, or the left region
		 * loses its tracking if it was tracked and the right one is not. Then array facts are
		 * carried over, and any right-hand value of a qualifying type is remembered for
		 * getBestMatchingRegion.
		 */
		private void handleAssignment(ISimpleAssignment assignment) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			PathSimulationState simulationState = ruleState.getSimulationState();
			IExpression rightExpression = assignment.getDefiningExpression();
			IExpression leftExpression = assignment.getDefinedVariable();
			ISimpleExpression[] expressions = rightExpression.getValues();

			for (ISimpleExpression expression : expressions) {
				if (expression instanceof ILValue && leftExpression instanceof ILValue) {
					Region rightRegion = USimulationStateReading.getRegion(simulationState, (ILValue) expression);
					Region leftRegion = USimulationStateReading.getRegion(simulationState, (ILValue) leftExpression);

					if (ruleState.containsRegion(rightRegion)) {
						ruleState.addAssignedRegionToTracked(leftRegion, rightRegion);

						// A count of 0 means no entry was found, so nothing is copied, and an
						// earlier count on the left region stays.
						int index = ruleState.getNoOfOmmitedElements(rightRegion, simulationState);
						if (index != 0) {
							ruleState.addNoOfOmmitedElements(leftRegion, index);
						}

					} else if (ruleState.containsRegion(leftRegion)) {
						ruleState.removeRegion(leftRegion);
					}

					// An element read such as x = buf[i] inherits loop validation from the array.
					// A plain lvalue that refers to an array inherits the array's before-send
					// marks.
					if (expression instanceof ArrayElementAccess) {
						handleArrayElementAccess((ArrayElementAccess) expression, leftRegion);
					} else {
						Region rightRegionReferenceTarget = USimulationStateReading
								.getReferenceTarget(simulationState, rightRegion);
						if (rightRegionReferenceTarget instanceof ArrayRegion) {
							handleAssignmentOfArrayBeforeSend(leftRegion, (ArrayRegion) rightRegionReferenceTarget);
						}
					}

					IModelGeneralType type = ((ILValue) expression).getType();
					if (isValidType(type)) {
						ruleState._castedRegions.add(rightRegion);
					}
				}
			}
		}

		/**
		 * Calls super first, so the simulation state already reflects the element. Send sets are
		 * then pruned by type on every element before dispatching on the element kind.
		 */
		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();

			checkRegionsType(ruleState);

			if (element instanceof MethodEntering) {
				handleMethodEntering((MethodEntering) element);
			} else if (element instanceof MethodExit) {
				handleMethodExit((MethodExit) element);
			} else if (element instanceof ISimpleAssignment) {
				handleAssignment((ISimpleAssignment) element);
			}
		}

		/**
		 * An array region counts at once. Otherwise the region counts when any subregion of any
		 * array region in the current state stores the same symbolic value, as a scalar copied
		 * from buf[0] does. This scans every region in the state.
		 */
		private boolean isArrayElementOrPointsToArrayElement(Region region) {
			if (region instanceof ArrayRegion) {
				return true;
			}

			List<ArrayRegion> arrayRegions = getState().getSimulationState().getRegions().stream()
					.filter(ArrayRegion.class::isInstance).map(reg -> (ArrayRegion) reg).collect(Collectors.toList());
			Value value = USimulationStateReading.getRegionValue(getState().getSimulationState(), region);
			Set<Region> regionsWithValue = getState().getSimulationState().getRegionsStoringValue(value);

			for (ArrayRegion arrayRegion : arrayRegions) {
				if (arrayRegion.getSubRegions().stream().anyMatch(subReg -> regionsWithValue.contains(subReg))) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Non-lvalues are ignored. The short check runs before the long one, and a region tracked
		 * in both sets can be reported twice.
		 */
		private void tryViolateRead(ISimpleExpression value) {
			if (!(value instanceof ILValue)) {
				return;
			}
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), (ILValue) value);
			tryViolateReadGeneral(region, (ILValue) value,
					reg -> ruleState.isValidatedShortRegionAfterRead(reg), reg -> ruleState.isAddedToShort(reg));
			tryViolateReadGeneral(region, (ILValue) value,
					reg -> ruleState.isValidatedLongRegionAfterRead(reg), reg -> ruleState.isAddedToLong(reg));
		}

		/**
		 * Only regions holding tracked received data of the given width are considered. Reporting
		 * happens when there is no validation of any kind, or, with the option off, when the
		 * accessed element was validated only inside a loop.
		 */
		private void tryViolateReadGeneral(Region region, ILValue value, Predicate<Region> isValidateAfterRead,
				Predicate<Region> isAdd) {

			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			String varName = getVariableNameFromExpression(value);
			boolean isNowAccessingElementValidatedInLoop = isAccessToElementThatWasValidatedInLoop(region, value);
			boolean isAnyValidation = isValidateAfterRead.test(region)
					|| ruleState.isValidatedRegionInLoopAfterRead(region) || isNowAccessingElementValidatedInLoop;
			boolean isValidationWithoutLoop = isValidateAfterRead.test(region);
			boolean shouldReportWhenOnlyLoopViolation = !assumeThatAllArrayElementsAreCheckedIfAtLeastOneIsChecked;

			if (isAdd.test(region)) {
				if (!isAnyValidation) {
					violateRead(region, ruleState, varName);
				} else if (isNowAccessingElementValidatedInLoop && !isValidationWithoutLoop
						&& shouldReportWhenOnlyLoopViolation) {
					violateRead(region, ruleState, varName);
				}
			}
		}

		/**
		 * The loop mark reflects only the most recent conversion of the region: inside a loop body
		 * it is set, outside one it is removed.
		 */
		private void tryToSetRegionAsCheckedInLoopBeforeSend(IMethodCall methodCall, Region region) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			if (isInLoopBody(methodCall)) {
				ruleState.setRegionAsCheckedInLoopBeforeSend(region);
			} else {
				ruleState.removeRegionFromCheckedInLoopBeforeSend(region);
			}
		}

		private void tryToSetRegionAsCheckedInLoopAfterRead(IMethodCall methodCall, Region region) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			if (isInLoopBody(methodCall)) {
				ruleState.setRegionValidatedInLoopAfterRecv(region);
			} else {
				ruleState.removeRegionFromValidatedInLoopAfterRecv(region);
			}
		}

		/**
		 * When any element of the referenced array was validated inside a loop, the left region
		 * gets direct validation of the width reported by
		 * getIndexIfAnySubregionOfThisArrayValidatedAfterRead, plus the loop mark. Before-send
		 * marks are then carried over whatever the validation state.
		 */
		private void handleArrayElementAccess(ArrayElementAccess arrayElementAccess, Region leftRegion) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			ILValue arrayValue = arrayElementAccess.getArray();
			Region arrayRegion = USimulationStateReading.getRegion(getState().getSimulationState(), arrayValue);
			Region arrayRegionReferenceTarget = USimulationStateReading.getReferenceTarget(getState()
					.getSimulationState(), arrayRegion);

			if (arrayRegionReferenceTarget instanceof ArrayRegion) {
				int indexToAdd = getIndexIfAnySubregionOfThisArrayValidatedAfterRead(
						(ArrayRegion) arrayRegionReferenceTarget);
				if (indexToAdd == VALID_SHORT_AFTER_READ) {
					ruleState.addValidatedShortRegionAfterRead(leftRegion);
					ruleState.setRegionValidatedInLoopAfterRecv(leftRegion);
				} else if (indexToAdd == VALID_LONG_AFTER_READ) {
					ruleState.addValidatedLongRegionAfterRead(leftRegion);
					ruleState.setRegionValidatedInLoopAfterRecv(leftRegion);
				}

				handleAssignmentOfArrayBeforeSend(leftRegion, (ArrayRegion) arrayRegionReferenceTarget);
			}
		}

		/**
		 * True when the region, or a sibling subregion through checkWithOtherSubregions, is
		 * loop-validated, or when the value indexes an array any of whose subregions is
		 * loop-validated. A null array region falls through to false.
		 */
		private boolean isAccessToElementThatWasValidatedInLoop(Region region, ISimpleExpression value) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();

			if (ruleState.isValidatedRegionInLoopAfterRead(region)) {
				return true;
			}

			if (value instanceof ArrayElementAccess) {
				ArrayElementAccess arrayElementAccess = (ArrayElementAccess) value;
				Region arrayRegion = USimulationStateReading.getRegion(getState().getSimulationState(),
						arrayElementAccess.getArray());
				if (arrayRegion != null) {
					Region arrayRegionReferenceTarget = USimulationStateReading.getReferenceTarget(getState()
							.getSimulationState(),
							arrayRegion);
					if (arrayRegionReferenceTarget instanceof ArrayRegion) {
						return getIndexIfAnySubregionOfThisArrayValidatedAfterRead(
								(ArrayRegion) arrayRegionReferenceTarget) != -1;
					}
				}
			}

			return false;
		}

		private boolean isInLoopBody(IMethodCall methodCall) {
			// 512 is the flag marking elements placed inside a loop body
			return UCfeFlags.testFlag(methodCall, UCfeFlags.LOOP_BODY);
		}

		/**
		 * Both the left region and its reference target get marked, so sending either the pointer
		 * or its target passes. The loop mark needs only one loop-converted element, while the
		 * direct send mark needs every element converted.
		 */
		private void handleAssignmentOfArrayBeforeSend(Region leftRegion, ArrayRegion arrayRegion) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			Region leftRegionReferenceTarget = USimulationStateReading.getReferenceTarget(ruleState
					.getSimulationState(),
					leftRegion);

			int indexToAdd = getIndexIfAnyArrayElementIsCheckedInLoopBeforeSend(arrayRegion);
			if (indexToAdd != -1) {
				ruleState.setRegionAsCheckedInLoopBeforeSend(leftRegion);
				ruleState.setRegionAsCheckedInLoopBeforeSend(leftRegionReferenceTarget);
			}

			indexToAdd = getIndexIfAllArrayElemensAreCheckedBeforeSend(arrayRegion);
			if (indexToAdd != -1) {
				if (indexToAdd == CHECKED_SHORT_BEFORE_SEND) {
					ruleState.setRegionShortAsCheckedBeforeSend(leftRegion);
					ruleState.setRegionShortAsCheckedBeforeSend(leftRegionReferenceTarget);
				} else if (indexToAdd == CHECKED_LONG_BEFORE_SEND) {
					ruleState.setRegionLongAsCheckedBeforeSend(leftRegion);
					ruleState.setRegionLongAsCheckedBeforeSend(leftRegionReferenceTarget);
				}
			}
		}

		/**
		 * Picks any loop-validated subregion, because findAny gives no order, and reports
		 * VALID_LONG_AFTER_READ if it is also long-validated, otherwise VALID_SHORT_AFTER_READ.
		 * The result is -1 when none is found.
		 */
		private int getIndexIfAnySubregionOfThisArrayValidatedAfterRead(ArrayRegion arrayRegion) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			return arrayRegion.getSubRegions().stream().filter(subRegion -> {
				return ruleState.isValidatedRegionInLoopAfterRead(subRegion);
			}).findAny().map(region -> {
				return ruleState.isValidatedLongRegionAfterRead(region) ? VALID_LONG_AFTER_READ
						: VALID_SHORT_AFTER_READ;
			}).orElse(-1);
		}

		/**
		 * Returns a width code for any loop-converted element, or -1. The only caller compares the
		 * result against -1 alone.
		 */
		private int getIndexIfAnyArrayElementIsCheckedInLoopBeforeSend(ArrayRegion arrayRegion) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			return arrayRegion.getSubRegions().stream().filter(subRegion -> {
				return ruleState.isAddedToCheckedInLoopBeforeSend(subRegion);
			}).findAny().map(region -> {
				return ruleState.get(CHECKED_SHORT_BEFORE_SEND).contains(region) ? CHECKED_SHORT_BEFORE_SEND
						: CHECKED_LONG_BEFORE_SEND;
			}).orElse(-1);
		}

		/**
		 * Returns -1 as soon as one element is not in either send set. The width comes from the
		 * first element only: for elements [short, long], all converted, the result is
		 * CHECKED_SHORT_BEFORE_SEND. An array with no subregions also gives -1.
		 */
		private int getIndexIfAllArrayElemensAreCheckedBeforeSend(ArrayRegion arrayRegion) {
			ByteOrderRuleState ruleState = (ByteOrderRuleState) getState();
			int indexToAdd = -1;
			for (Region subRegion : arrayRegion.getSubRegions()) {
				if (!ruleState.canBePassedToSendMethod(subRegion)) {
					return -1;
				} else if (indexToAdd == -1) {
					indexToAdd = (ruleState.get(CHECKED_SHORT_BEFORE_SEND).contains(subRegion)
							? CHECKED_SHORT_BEFORE_SEND
							: CHECKED_LONG_BEFORE_SEND);
				}
			}
			return indexToAdd;
		}

		/**
		 * Uses error pattern 0 with the variable name and the suggested ntoh function. It also
		 * passes the omitted-element count recorded for the region, which is 0 when none was
		 * recorded.
		 */
		private void violateRead(Region argRegion, ByteOrderRuleState ruleState, String varName) {
			violateAndContinueFlow(UFormat.format(CppByteOrderRuleEnforcer.this.getDescriptor()
					.getErrorMessagePatterns()[0],
					new Object[] { varName, getProperReadFunction(argRegion, ruleState) }),
					ruleState.getNoOfOmmitedElements(argRegion, ruleState.getSimulationState()));
		}

		/**
		 * Uses error pattern 1 with the buffer name and the suggested hton function.
		 */
		private void violateSend(String varName, String properFunc) {
			violateAndContinueFlow(UFormat.format(CppByteOrderRuleEnforcer.this.getDescriptor()
					.getErrorMessagePatterns()[1],
					new Object[] { varName, properFunc }));
		}

		/**
		 * Tries 32-bit before 16-bit. The stored count is the path size minus one at this point:
		 * on a 10-element path it is 9. Returning false lets the caller try the referring regions
		 * instead.
		 */
		private boolean tryAddScalarRegionToTrackedSet(Region region, ByteOrderRuleState ruleState) {
			IModelGeneralType generalType = USimulationState.getType(region);
			int noOfOmmitedElements = getPath().getSize() - 1;

			if (isUint32_t(generalType)) {
				ruleState.addUint32RegionToTrackedSet(region);
				ruleState.addNoOfOmmitedElements(region, noOfOmmitedElements);
				return true;
			} else if (isUint16_t(generalType)) {
				ruleState.addUint16RegionToTrackedSet(region);
				ruleState.addNoOfOmmitedElements(region, noOfOmmitedElements);
				return true;
			}
			return false;
		}

		/**
		 * Unwraps typedef chains recursively before testing for short or int.
		 */
		private boolean isValidIntType(IModelGeneralType type, int sizeOfByte) {
			if (type instanceof TypedefGeneralType) {
				return isValidIntType(((TypedefGeneralType) type).getProxyObject(), sizeOfByte);
			}
			return isShortInt(type, sizeOfByte) || isLongInt(type, sizeOfByte);
		}

		/**
		 * Strips one level of array, pointer or reference, so a uint16_t* buffer is judged by its
		 * element type. The size is compared in bytes.
		 */
		private boolean isUintWithSize(IModelGeneralType bufferGeneralType, int size) {
			if (UModelGeneralType.isArrayOrPointerOrByRef(bufferGeneralType)) {
				bufferGeneralType = bufferGeneralType.getElementType();
			}
			return (bufferGeneralType != null) && (UModelGeneralType.isUnsigned(bufferGeneralType))
					&& (bufferGeneralType.getSize() == size);
		}

		private boolean isUint16_t(IModelGeneralType bufferGeneralType) {
			return isUintWithSize(bufferGeneralType, 2); // 2 bytes == 16 bits
		}

		private boolean isUint32_t(IModelGeneralType bufferGeneralType) {
			return isUintWithSize(bufferGeneralType, 4); // 4 bytes == 32 bits
		}

		/**
		 * Requires the exact short type of the language model, and 16 bits by the dialect's byte
		 * size.
		 */
		private boolean isShortInt(IModelGeneralType generalType, int sizeOfByte) {
			if ((generalType != null) && ((generalType.equals(CppLanguage.SHORT_TYPE)))) {
				return (generalType.getSize() * sizeOfByte == 16);
			}
			return false;
		}

		/**
		 * Requires the exact int type of the language model, and 32 bits by the dialect's byte
		 * size.
		 */
		private boolean isLongInt(IModelGeneralType generalType, int sizeOfByte) {
			if ((generalType != null) && (generalType.equals(CppLanguage.INT_TYPE))) {
				return (generalType.getSize() * sizeOfByte == 32);
			}
			return false;
		}

		private String getVariableNameFromExpression(ISimpleExpression simpleExpr) {
			return UExpressionDumper.getPresentationForExpression(getPath(), simpleExpr);
		}

		/**
		 * SHORT is tested first, and a region in neither set gets both names.
		 */
		private String getProperReadFunction(Region region, ByteOrderRuleState ruleState) {
			if (ruleState.isAddedToShort(region)) {
				return NTOHS_FUNCTION;
			} else if (ruleState.isAddedToLong(region)) {
				return NTOHL_FUNCTION;
			} else {
				return NTOHS_FUNCTION + "/" + NTOHL_FUNCTION;
			}
		}

		/**
		 * Typedefs are unwrapped first. For example, an int of size 4 with a byte size of 8
		 * matches isLongInt and gives htonl.
		 */
		private String getProperSendFunction(IModelGeneralType generalType, int sizeOfByte) {
			if (generalType instanceof TypedefGeneralType) {
				return getProperSendFunction(((TypedefGeneralType) generalType).getProxyObject(), sizeOfByte);
			}
			if (isUint16_t(generalType) || isShortInt(generalType, sizeOfByte)) {
				return HTONS_FUNCTION;
			} else if (isUint32_t(generalType) || isLongInt(generalType, sizeOfByte)) {
				return HTONL_FUNCTION;
			} else {
				return HTONS_FUNCTION + "/" + HTONL_FUNCTION;
			}
		}

		/**
		 * Iterates over copies so that removals do not change the collection being iterated.
		 * Scalar regions whose type is no longer uint16_t or uint32_t lose their send marks, while
		 * non-scalar regions are kept.
		 */
		private void checkRegionsType(ByteOrderRuleState ruleState) {
			Set<Region> sendRegions16 = new HashSet<Region>(ruleState.get(CHECKED_SHORT_BEFORE_SEND).getContainer());
			Set<Region> sendRegions32 = new HashSet<Region>(ruleState.get(CHECKED_LONG_BEFORE_SEND).getContainer());

			for (Region region : sendRegions16) {
				if ((region instanceof ScalarRegion) && (!isUint16_t(((ScalarRegion) region).getType()))) {
					ruleState.removeShortRegionCheckedBeforeSend(region);
				}
			}
			for (Region region : sendRegions32) {
				if ((region instanceof ScalarRegion) && (!isUint32_t(((ScalarRegion) region).getType()))) {
					ruleState.removeLongRegionCheckedBeforeSend(region);
				}
			}
		}
	}

	/**
	 * Violations whose beginning element is a MethodExit get the receive-specific cause and point
	 * messages, and all others get the enforcer's defaults.
	 */
	private class ByteOrderPresentationProvider extends PredefinedPresentationProvider {

		public ByteOrderPresentationProvider(IViolation violation) {
			super(violation, null, null);

		}

		@Override
		public String getCauseMessage(IViolation violation) {
			IPathElement pathElement = violation.getBeginning().getPathElement();
			if (pathElement instanceof MethodExit) {
				return Messages.BYTE_ORDER_CAUSE_MESSAGE_RECV;
			}

			return CppByteOrderRuleEnforcer.this.getDefaultCauseMessage();
		}

		public String getPointMessage(IViolation violation) {
			IPathElement pathElement = violation.getBeginning().getPathElement();
			if (pathElement instanceof MethodExit) {
				return Messages.BYTE_ORDER_POINT_MESSAGE_RECV;
			}

			return CppByteOrderRuleEnforcer.this.getDefaultViolationPointMessage();
		}
	}

	/**
	 * Keeps the eight tracked sets through the base RuleState, plus the extra maps and flags
	 * below.
	 */
	private class ByteOrderRuleState extends RuleState {

		/**
		 * Path-size count per received region, set in tryAddScalarRegionToTrackedSet and copied on
		 * assignment.
		 */
		private Map<Region, Integer> noOfOmittedElements = new HashMap<>();

		/**
		 * Right-hand regions of qualifying type, in insertion order, searched by
		 * getBestMatchingRegion.
		 */
		private Set<Region> _castedRegions = new LinkedHashSet<>();

		/**
		 * The two flags record that a validated ntohs or ntohl was seen. The
		 * isValidated...AfterRead queries return false until the matching flag is set.
		 */
		private boolean _ntohsWasCalled = false;

		private boolean _ntohlWasCalled = false;

		private void addNoOfOmmitedElements(Region region, int noOfOmmitedElements) {

			this.noOfOmittedElements.put(region, noOfOmmitedElements);
		}

		/**
		 * Returns the count of the first entry, in HashMap order, whose key equals the region, or
		 * whose key is an array with a subregion equal to the region or storing the same value.
		 * The result is 0 when nothing matches.
		 */
		private int getNoOfOmmitedElements(Region region, AbstractSimulationState simulationState) {

			for (Map.Entry<Region, Integer> entry : noOfOmittedElements.entrySet()) {
				if (entry.getKey().equals(region)) {
					return entry.getValue();
				}

				Value value = USimulationStateReading.getRegionValue(simulationState, region);
				if (entry.getKey() instanceof ArrayRegion) {
					for (Region subRegion : ((ArrayRegion) entry.getKey()).getSubRegions()) {
						if (subRegion.equals(region)) {

							return entry.getValue();
						}

						Value subRegionValue = USimulationStateReading.getRegionValue(getSimulationState(), subRegion);
						if (subRegionValue != null && subRegionValue.equals(value)) {

							return entry.getValue();
						}
					}
				}
			}
			return 0;
		}

		/**
		 * Tracked sets are added until eight exist, so every index constant can be used with get.
		 */
		public ByteOrderRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
			while (getTrackedSetsArrayList().size() < 8) {
				addNewTrackedSet();
			}
		}

		/**
		 * Null regions are ignored, so callers may pass unresolved lookups directly.
		 */
		private void add(Region region, int index) {
			if (region != null) {
				get(index).add(region);
			}
		}

		private void addUint16RegionToTrackedSet(Region region) {
			add(region, SHORT);
		}

		private void addUint32RegionToTrackedSet(Region region) {
			add(region, LONG);
		}

		/**
		 * Copies membership in either width set, and a region in both sets is copied into both.
		 */
		private void addAssignedRegionToTracked(Region regionNew, Region regionOld) {
			if (get(SHORT).contains(regionOld)) {
				add(regionNew, SHORT);
			}
			if (get(LONG).contains(regionOld)) {
				add(regionNew, LONG);
			}
		}

		/**
		 * Removes the region from the two received-data sets only. Validation and send marks stay.
		 */
		private void removeRegion(Region region) {
			get(SHORT).remove(region);
			get(LONG).remove(region);
		}

		private void setRegionShortAsCheckedBeforeSend(Region region) {
			add(region, CHECKED_SHORT_BEFORE_SEND);
		}

		private void removeShortRegionCheckedBeforeSend(Region region) {
			get(CHECKED_SHORT_BEFORE_SEND).remove(region);
		}

		private void setRegionLongAsCheckedBeforeSend(Region region) {
			add(region, CHECKED_LONG_BEFORE_SEND);
		}

		private void removeLongRegionCheckedBeforeSend(Region region) {
			get(CHECKED_LONG_BEFORE_SEND).remove(region);
		}

		private void setRegionAsCheckedInLoopBeforeSend(Region region) {
			add(region, LOOP_CHECKED_BEFORE_SEND);
		}

		private void removeRegionFromCheckedInLoopBeforeSend(Region region) {
			get(LOOP_CHECKED_BEFORE_SEND).remove(region);
		}

		/**
		 * Direct membership counts, and so does membership of any subregion of a region that
		 * contains this one. For example, with buf[0] marked, a query for buf[1] succeeds through
		 * its binding to buf.
		 */
		private boolean checkWithOtherSubregions(Region region, int index) {
			if (get(index).contains(region)) {
				return true;
			}

			for (SubRegionBinding binding : getPath().getSimulationState().getSubRegionBindings(region)) {
				if (binding.getContainingRegion().getSubRegions().stream()
						.anyMatch(reg -> get(index).contains((Region) reg))) {
					return true;
				}
			}

			return false;
		}

		private boolean isAddedToCheckedInLoopBeforeSend(Region region) {
			return checkWithOtherSubregions(region, LOOP_CHECKED_BEFORE_SEND);
		}

		/**
		 * Checks direct membership only, without the sibling lookup used for loop marks.
		 */
		private boolean canBePassedToSendMethod(Region region) {
			return get(CHECKED_SHORT_BEFORE_SEND).contains(region) || get(CHECKED_LONG_BEFORE_SEND).contains(region);
		}

		private boolean containsRegion(Region region) {
			return get(SHORT).contains(region) || get(LONG).contains(region);
		}

		private boolean isAddedToShort(Region region) {
			return ifTrackedSetContainsRegion(region, SHORT);
		}

		private boolean isAddedToLong(Region region) {
			return ifTrackedSetContainsRegion(region, LONG);
		}

		/**
		 * Matches the region directly, as a subregion of a tracked array, or through a tracked
		 * array subregion that holds the same symbolic value.
		 */
		private boolean ifTrackedSetContainsRegion(Region region, int index) {
			Value regionValue = USimulationStateReading.getRegionValue(getSimulationState(), region);

			for (Region trackedRegion : get(index).getContainer()) {
				if (trackedRegion.equals(region)) {
					return true;
				}

				if (trackedRegion instanceof ArrayRegion) {
					for (Region subRegion : ((ArrayRegion) trackedRegion).getSubRegions()) {
						if (subRegion.equals(region)) {
							return true;
						}
						Value subRegionValue = USimulationStateReading.getRegionValue(getSimulationState(), subRegion);
						if (subRegionValue != null && subRegionValue.equals(regionValue)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		private void addValidatedShortRegionAfterRead(Region validatedRegion) {
			_ntohsWasCalled = true;
			add(validatedRegion, VALID_SHORT_AFTER_READ);
		}

		private void setRegionValidatedInLoopAfterRecv(Region region) {
			add(region, LOOP_CHECKED_AFTER_RECV);
		}

		private void removeRegionFromValidatedInLoopAfterRecv(Region region) {
			get(LOOP_CHECKED_AFTER_RECV).remove(region);
		}

		private boolean isValidatedRegionInLoopAfterRead(Region region) {
			return checkWithOtherSubregions(region, LOOP_CHECKED_AFTER_RECV);
		}

		private boolean isValidatedShortRegionAfterRead(Region validatedRegion) {
			return _ntohsWasCalled && get(VALID_SHORT_AFTER_READ).contains(validatedRegion);
		}

		private void addValidatedLongRegionAfterRead(Region validatedRegion) {
			_ntohlWasCalled = true;
			add(validatedRegion, VALID_LONG_AFTER_READ);
		}

		private boolean isValidatedLongRegionAfterRead(Region validatedRegion) {
			return _ntohlWasCalled && get(VALID_LONG_AFTER_READ).contains(validatedRegion);
		}

		/**
		 * The index must be 0 to 7, and the index constants double as positions in this list.
		 */
		private TrackedSet get(int type) {
			return getTrackedSetsArrayList().get(type);
		}

		/**
		 * The count map and the typed-region set are replaced by new collections with the same
		 * entries, so later changes to one copy do not show in the other. The Region keys are
		 * shared, not cloned.
		 */
		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			ByteOrderRuleState state = (ByteOrderRuleState) super.deepClone(clones);

			state.noOfOmittedElements = new HashMap<>();
			for (Map.Entry<Region, Integer> entry : noOfOmittedElements.entrySet()) {
				state.noOfOmittedElements.put(entry.getKey(), entry.getValue());
			}

			state._castedRegions = new LinkedHashSet<>(_castedRegions);
			return state;
		}
	}
}
