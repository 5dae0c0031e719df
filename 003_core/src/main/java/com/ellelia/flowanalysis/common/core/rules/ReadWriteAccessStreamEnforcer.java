/*
 * Detects a file opened again while an earlier open of the same file, with an incompatible mode,
 * is still tracked on the same flow path. At every method exit the detector resolves the file-name
 * argument to a symbolic value and derives the open mode from the integer or character mode
 * arguments. It then asks the rule state whether an earlier open of an equal name conflicts, and
 * reports one if so. It also records the new open together with the region of the returned handle.
 * The rule state keeps four parallel lists indexed like its tracked sets, and slots are emptied
 * when the handle is passed to a close method or when the open's return-value constraint is
 * broken.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 *  Opening a Stream with Read-Write Access
 */
public class ReadWriteAccessStreamEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * These four matchers come from the supplied model, one per aspect: integer mode argument,
	 * character mode argument, close method and file-name argument; postSimulation queries all
	 * four at each method exit.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> modeIntegerMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> modeCharMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> methodCloseMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> fileNameMatcher;
	/**
	 * Built from the XML open-resource model rather than the supplied stream, and only used to
	 * fetch the return-value constraint of the method that opened the file.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor> _openMatcher;

	public ReadWriteAccessStreamEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		// Each interpreter maps one model section name to the aspect id that the matchers below
		// are later fetched by.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
				new IModelInterpreter[] { new SimpleModelAspectInterpreter(ModelAspectId.MODE_INT_MODEL, "mode_int"), //$NON-NLS-1$
						new SimpleModelAspectInterpreter(ModelAspectId.MODE_CHAR_MODEL, "mode_char"), //$NON-NLS-1$
						new SimpleModelAspectInterpreter(ModelAspectId.CLOSE_FILE_METHOD, "stream_close"), //$NON-NLS-1$
						new SimpleModelAspectInterpreter(ModelAspectId.OPEN_FILE_NAME, "file_name") }); //$NON-NLS-1$
		modeIntegerMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.MODE_INT_MODEL));
		modeCharMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.MODE_CHAR_MODEL));
		methodCloseMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.CLOSE_FILE_METHOD));
		fileNameMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.OPEN_FILE_NAME));
		IModelersBuilder<ModelMethodDescriptor> modelBuilder = new ResourceParameters(true, true).getModelersBuilder(UModels
				.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL));
		_openMatcher = modelBuilder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new ReadWriteAccessStreamViolationDetector(state);
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new ReadWriteAccessStreamRuleState(startingPath, trackedSetFactory);
	}

	/**
	 * Only READ with READ or WRITE with WRITE count as compatible; any other mode on either side
	 * conflicts, so READ then WRITE on the same name, or any mode paired with a third mode, is
	 * reported.
	 */
	private static boolean areCompatible(UOpenFileMode.OpenMode mode1, UOpenFileMode.OpenMode mode2) {
		if (mode1 == UOpenFileMode.OpenMode.READ) {
			return mode2 == UOpenFileMode.OpenMode.READ;
		}
		if (mode1 == UOpenFileMode.OpenMode.WRITE) {
			return mode2 == UOpenFileMode.OpenMode.WRITE;
		}
		return false;
	}

	/**
	 * Returns null unless there is exactly one file-name expression and it is an l-value;
	 * otherwise it yields the value of its region after following references.
	 */
	private static Value getFileNameValue(List<ISimpleExpression> fileNames, PathSimulationState simulationState) {
		if (fileNames.size() != 1) {
			return null;
		}
		ISimpleExpression fileName = fileNames.get(0);
		if (fileName instanceof ILValue) {
			Region fileNameRegion = USimulationStateReading.getRegion(simulationState, (ILValue) fileName);
			Value fileNameValue = USimulationStateReading.getRegionValue(simulationState, fileNameRegion);
			// Follows reference targets while each target still holds a value, so a variable
			// pointing at a region holding a string constant yields that constant; the last value
			// seen is returned once the chain ends or a target has no value.
			while (true) {
				Region referencedRegion = USimulationStateReading.getReferenceTarget(simulationState, fileNameRegion);
				if (referencedRegion == null) {
					return fileNameValue;
				}
				Value referencedValue = USimulationStateReading.getRegionValue(simulationState, referencedRegion);
				if (referencedValue == null) {
					return fileNameValue;
				}
				fileNameRegion = referencedRegion;
				fileNameValue = referencedValue;
			}
		}
		return null;
	}

	private class ReadWriteAccessStreamViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		public ReadWriteAccessStreamViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * A string constant is shown trimmed and quoted as source text; any other value falls back
		 * to the printed form of the argument expression.
		 */
		private String getFileName(Value fileNameValue, ISimpleExpression fileName) {
			if (fileNameValue instanceof StringConstant) {
				return UString.toSourceCodeString(((StringConstant) fileNameValue).getStringValue().trim(), false);
			}
			return UExpressionDumper.getPresentationForExpression(getPath(), fileName);
		}

		@Override
		public void postSimulation(IPathElement element) {
			ReadWriteAccessStreamRuleState ruleState = (ReadWriteAccessStreamRuleState) getState();
			// Runs before every element, not only method exits, so an open whose returned handle
			// has since broken its constraint (for example, been found to be the failure value) no
			// longer conflicts with later opens.
			ruleState.closeFilesWhichFailedToOpen();
			if (!(element instanceof MethodExit)) {
				super.postSimulation(element);
				return;
			}
			PathSimulationState simulationState = getPath().getSimulationState();
			MethodExit methodExit = (MethodExit) element;
			IMethodCall methodCall = methodExit.getMethodCall();
			IMethodDescriptor methodIntegerDescriptor = modeIntegerMatcher.getAssociatedObject(methodExit.getMethodCall(),
					methodExit.getTargetMethod(), simulationState);
			IMethodDescriptor methodCharDescriptor = modeCharMatcher.getAssociatedObject(methodExit.getMethodCall(),
					methodExit.getTargetMethod(), simulationState);
			IMethodDescriptor methodCloseDescriptor = methodCloseMatcher.getAssociatedObject(methodExit.getMethodCall(),
					methodExit.getTargetMethod(), simulationState);
			IMethodDescriptor methodFileNameDescriptor = fileNameMatcher.getAssociatedObject(methodExit.getMethodCall(),
					methodExit.getTargetMethod(), simulationState);
			// The file-name argument is resolved first; without a concrete value nothing is
			// checked or recorded, though close handling below still runs.
			List<ISimpleExpression> fileNameValues = UAffectedElement.getAffectedElements(methodFileNameDescriptor, methodCall,
					ruleState);
			Value fileNameValue = getFileNameValue(fileNameValues, simulationState);
			if (fileNameValue != null) {
				boolean bIntegerMode = methodIntegerDescriptor != null;
				// The integer-mode descriptor wins when it matches; otherwise the character-mode
				// arguments are used, and the flag tells getOpenMode how to read them.
				List<ISimpleExpression> modes = bIntegerMode ? UAffectedElement.getAffectedElements(methodIntegerDescriptor,
						methodCall, ruleState) : UAffectedElement.getAffectedElements(methodCharDescriptor, methodCall, getState());
				UOpenFileMode.OpenMode openMode = UOpenFileMode.getOpenMode(modes, simulationState, bIntegerMode);
				if (openMode != UOpenFileMode.OpenMode.UNKNOWN) {
					// A non-null result is the path size recorded for the earlier conflicting
					// open; the violation is anchored two positions before that recorded size, and
					// the flow continues so the new open is still recorded.
					Integer elementOrdinal = ruleState.canOpenFile(fileNameValue, openMode);
					if (elementOrdinal != null) {
						String sFileName = getFileName(fileNameValue, fileNameValues.get(0));
						violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sFileName),
								elementOrdinal - 2);
					}
					ILValue definedVariable = methodCall.getDefinedVariable();
					ILValueConstraint constraint = null;
					// The constraint is kept so closeFilesWhichFailedToOpen can later drop this
					// open if the returned value turns out to violate it.
					ModelMethodDescriptor des = _openMatcher.getAssociatedObject(methodExit.getTargetMethod());
					if (des instanceof ResourceMethodDescriptor) {
						constraint = ((ResourceMethodDescriptor) des).getReturnValueConstraint();
					}
					// The current path size is stored as the ordinal, so a later conflict can
					// point back to where this open happened.
					ruleState.addOpenedFile(USimulationStateReading.getRegion(simulationState, definedVariable), fileNameValue,
							openMode, getPath().getSize(), constraint);
				}
			}
			// Every region passed to a close method empties each tracked set that contains it,
			// releasing the matching slots.
			Collection<Region> closedFiles = UAffectedElement.getRegions(
					UAffectedElement.getAffectedElements(methodCloseDescriptor, methodCall, ruleState), ruleState);
			for (Region region : closedFiles) {
				ruleState.closeFile(region);
			}
			super.postSimulation(element);
		}
	}

	/**
	 * The four lists are parallel and share their index with the tracked-set list: slot i
	 * describes the file whose handle regions live in tracked set i.
	 */
	class ReadWriteAccessStreamRuleState extends RuleState {

		private List<Value> _fileNameValues = new ArrayList<Value>();
		private List<UOpenFileMode.OpenMode> _openModes = new ArrayList<UOpenFileMode.OpenMode>();
		private List<Integer> _elementOrdinal = new ArrayList<Integer>();
		private List<ILValueConstraint> _returnedValueConstraints = new ArrayList<ILValueConstraint>();

		public ReadWriteAccessStreamRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}

		private void addOpenedFile(Region definedRegion, Value fileNameValue, UOpenFileMode.OpenMode openMode,
				Integer elementOrdinal, ILValueConstraint constraint) {
			// The first open reuses the default tracked set and later opens add new ones, keeping
			// list index and tracked-set index aligned; since closed slots are nulled rather than
			// removed, the size test is true only before the very first open.
			TrackedSet trackedSet = _fileNameValues.size() == 0 ? getDefaultTrackedSet() : addNewTrackedSet();
			if (definedRegion != null) {
				trackedSet.add(definedRegion);
			}
			_fileNameValues.add(fileNameValue);
			_openModes.add(openMode);
			_elementOrdinal.add(elementOrdinal);
			_returnedValueConstraints.add(constraint);
		}

		/**
		 * Slots are nulled instead of removed so the indexes of all other open files stay valid.
		 */
		private void closeFile(int index) {
			getTrackedSetsArrayList().get(index).clear();
			_fileNameValues.set(index, null);
			_openModes.set(index, null);
			_elementOrdinal.set(index, null);
			_returnedValueConstraints.set(index, null);
		}

		/**
		 * A region may sit in several tracked sets, so every set holding it is closed, not just
		 * the first.
		 */
		private void closeFile(Region region) {
			int index = 0;
			for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
				if (trackedSet.contains(region)) {
					closeFile(index);
				}
				++index;
			}
		}

		/**
		 * Scans in open order and returns the ordinal of the first equal name whose mode
		 * conflicts; closed slots hold null, which an equals following the usual contract never
		 * matches, and null is returned when nothing conflicts.
		 */
		private Integer canOpenFile(Value fileNameValue, UOpenFileMode.OpenMode openMode) {
			int index = 0;
			for (Value value : _fileNameValues) {
				if (fileNameValue.equals(value)) {
					if (!areCompatible(openMode, _openModes.get(index))) {
						return _elementOrdinal.get(index);
					}
				}
				++index;
			}
			return null;
		}

		private void closeFilesWhichFailedToOpen() {
			int index = 0;
			for (TrackedSet trackedSet : getTrackedSetsArrayList()) {
				boolean bFailedToOpen = false;
				// The default tracked set exists before any file is recorded, so the tracked-set
				// list can be longer than the constraint list; indexes past its end are treated as
				// having no constraint.
				ILValueConstraint constraint = (index >= _returnedValueConstraints.size()) ? null : _returnedValueConstraints
						.get(index);
				if (constraint != null) {
					for (Region region : trackedSet) {
						if (ULValueConstraint.isConstraintBroken(this, region, constraint)) {
							bFailedToOpen = true;
							break;
						}
					}
					if (bFailedToOpen) {
						closeFile(index);
					}
				}
				index++;
			}
		}

		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			// Fresh lists are built so later set and add calls on one path's state do not alter
			// the other; the elements themselves are shared, not cloned.
			ReadWriteAccessStreamRuleState clone = (ReadWriteAccessStreamRuleState) super.deepClone(clones);
			clone._fileNameValues = new ArrayList<Value>();
			for (Value value : _fileNameValues) {
				clone._fileNameValues.add(value);
			}
			clone._openModes = new ArrayList<UOpenFileMode.OpenMode>();
			for (UOpenFileMode.OpenMode mode : _openModes) {
				clone._openModes.add(mode);
			}
			clone._elementOrdinal = new ArrayList<Integer>();
			for (Integer ordinal : _elementOrdinal) {
				clone._elementOrdinal.add(ordinal);
			}
			clone._returnedValueConstraints = new ArrayList<ILValueConstraint>();
			for (ILValueConstraint constraint : _returnedValueConstraints) {
				clone._returnedValueConstraints.add(constraint);
			}
			return clone;
		}
	}
}
