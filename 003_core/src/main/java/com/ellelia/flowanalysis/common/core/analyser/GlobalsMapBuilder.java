/*
 * Collects, for each analysed method graph, the global variables it reads or defines, and records
 * the defining expression of constant globals (or arrays of constants) set from integer, string or
 * array-initializer expressions. analyzeGraph runs once per graph and fills one Builder per
 * method. postInitialize then pushes each method's own globals up the call graph to its callers
 * for GLOBAL_VARIABLES_DEPTH levels, flattens the builders into the method-to-globals map and
 * discards them. setMethodCallGraph must be called before postInitialize, and getResult only after
 * it, because getResult wraps the maps filled there.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes set of accessed globals for methods.
 */
public class GlobalsMapBuilder implements IPreAnalyseLogic2 {

	/**
	 * Stays null until setMethodCallGraph; propagation dereferences it.
	 */
	private IMethodCallGraph _callGraph = null;
	/**
	 * Keeps the order in which graphs were analysed, which is the order propagation runs in;
	 * emptied at the end of postInitialize.
	 */
	private final Map<IModelMethod, Builder> _buildersMap = new LinkedHashMap<IModelMethod, Builder>();		// global variables accessed by methods together with method callers
	/**
	 * Holds only methods with at least one accessed global.
	 */
	private final Map<IModelMethod, GlobalVariable[]> _globalsMap = new HashMap<IModelMethod, GlobalVariable[]>(); // global variables accessed by methods
	/**
	 * A later definition of the same global overwrites the expression stored for an earlier one.
	 */
	private final Map<GlobalVariable, IExpression> _globalsValuesMap = new LinkedHashMap<GlobalVariable, IExpression>(); //map of final global variables and dedicated defining expression
	private final PerformanceMeter _postInitializePerformanceMeter = UProfiler.getImportantMeter(getClass().getSimpleName() + ".postInitialize"); //$NON-NLS-1$

	/**
	 * Number of caller levels reached: with 2, globals reach direct callers (depth 2) and their
	 * callers (depth 1); the recursion stops before depth 0.
	 */
	public static final int GLOBAL_VARIABLES_DEPTH = 2;

	public GlobalsMapBuilder() {
		// nothing to do
	}

	public void setMethodCallGraph(IMethodCallGraph callGraph) {
		_callGraph = callGraph;
	}

	public IGlobalsMap getResult() {
		GlobalsMap globalsMap = new GlobalsMap(_globalsMap, _globalsValuesMap);
		// Each call builds a new map over the same backing maps, not copies, and installs it in
		// Environment, replacing any earlier one.
		Environment.setGlobalsMap(globalsMap);
		return globalsMap;
	}

	public void preInitialize(IParasoftServiceContext context, IProgressMonitor progress) throws InitializationFailedException {
	}

	public void analyzeGraph(IMethodCfg graph, IProgressMonitor progressMonitor) throws InitializationFailedException {
		final Builder builder = new Builder();

		ILValueVisitor visitor = new ILValueVisitor() {
			public void visit(ILValue value) {
				if (value instanceof GlobalVariable) {
					builder.addGlobal((GlobalVariable) value);
				}
			}
		};

		for (IControlFlowElement cfe : graph) {
			for (ISimpleExpression expression : cfe.getAccessedValues()) {
				expression.visitAllLValues(visitor);
			}

			if (cfe instanceof IDefinition) {
				IDefinition definition = (IDefinition) cfe;
				// Definitions of zero or several variables are skipped after their reads are
				// counted, so their targets are neither collected nor checked for constant values.
				if (definition.getDefinedVariables().length != 1) {
					continue;
				}
				ILValue definedVariable = definition.getDefinedVariables()[0];
				if (definedVariable == null) {
					continue;
				}
				// The defined variable counts as accessed too, including any globals nested inside
				// it such as array bases.
				definedVariable.visitAllLValues(visitor);
				if (definedVariable instanceof GlobalVariable) {
					GlobalVariable var = (GlobalVariable) definedVariable;
					IModelGeneralType type = var.getType();
					// Only const types, or arrays whose component type is const, may get a
					// recorded value.
					if (UModelGeneralType.isConst(type) || (type.isArray() && UModelGeneralType.isConst(type.getComponentType()))) { // consts or arrays of consts
						IExpression definingExp = findDefiningExpression((ISingleDefinition) cfe);
						// Other defining expressions are ignored, leaving the global with no
						// recorded value.
						if (definingExp instanceof IntegerConstant) {
							_globalsValuesMap.put((GlobalVariable) definedVariable, definingExp);
						} else if (definingExp instanceof StringConstant) {
							_globalsValuesMap.put((GlobalVariable) definedVariable, definingExp);
						} else if (definingExp instanceof ArrayInitValueProvider) {
							_globalsValuesMap.put((GlobalVariable) definedVariable, definingExp);
						}
					}
				}

			}
		}

		// A second graph for the same method replaces the builder from the first.
		_buildersMap.put(graph.getMethod(), builder);
	}

	/**
	 * If the defining expression is a temporary, walks back through elements that have exactly one
	 * predecessor to the nearest single definition of that temporary and returns its expression.
	 * For example, with t1 = 5 followed by g = t1, it returns 5. The walk stops at a merge point
	 * or the entry.
	 */
	private IExpression findDefiningExpression(ISingleDefinition definition) {
		IExpression definingExp = definition.getDefiningExpression();
		if (definingExp instanceof TemporaryVariable) {
			ISingleDefinition tempDefinition = null;
			IControlFlowElement prev = definition;
			while (prev.getPreviousFlowElements().length == 1) {
				prev = prev.getPreviousFlowElements()[0];
				if (prev instanceof ISingleDefinition && definingExp.equals(((ISingleDefinition) prev).getDefinedVariable())) {
					tempDefinition = (ISingleDefinition) prev;
					break;
				}
			}
			if (tempDefinition != null) {
				return tempDefinition.getDefiningExpression();
			}
		}
		// Also reached when the walk finds no definition, so the temporary itself is returned.
		return definition.getDefiningExpression();
	}

	public void postInitialize(IProgressMonitor progressMonitor) throws InitializationFailedException {
		_postInitializePerformanceMeter.start();
		UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize started"); //$NON-NLS-1$

		// One tick per method builder, given in the first loop.
		progressMonitor.startTask(Messages.GlobalsBuilder_TASK, _buildersMap.size());
		try {
		GlobalVariablesPropagator propagator = new GlobalVariablesPropagator();
		for (Map.Entry<IModelMethod, Builder> entry : _buildersMap.entrySet()) {
			// Methods without direct globals have nothing to push to callers.
			if (entry.getValue()._globalsSet.size() > 0) {
					// Only the method's own globals are passed on, so inherited globals never
					// travel further than the depth limit allows.
					propagator.propagate(entry.getKey(), entry.getValue(), GLOBAL_VARIABLES_DEPTH);
				}
				progressMonitor.tick();
			}

			// Runs after all propagation has finished, because build merges inherited globals into
			// each builder's own set.
			for (Map.Entry<IModelMethod, Builder> entry : _buildersMap.entrySet()) {
				GlobalVariable[] globalVariables = entry.getValue().build();
			if (globalVariables.length > 0) {
				_globalsMap.put(entry.getKey(), globalVariables);
			}
		}
			
			UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize finished successfully"); //$NON-NLS-1$
		} finally {
			progressMonitor.endTask();
			// Cleared even when propagation fails, so builders cannot be reused and postInitialize
			// cannot be rerun on the same data.
			_buildersMap.clear(); // release resources
			UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize finished"); //$NON-NLS-1$
			_postInitializePerformanceMeter.stop();
		}

	}

	/**
	 * Keeps a method's own globals apart from those inherited from callees, so propagation pushes
	 * only the former.
	 */
	static class Builder {

		private final Set<GlobalVariable> _globalsSet = new LinkedHashSet<GlobalVariable>();
		private final Set<GlobalVariable> _globalsInCalledMethods = new LinkedHashSet<GlobalVariable>();

		void addGlobal(GlobalVariable variable) {
			_globalsSet.add(variable);
		}

		GlobalVariable[] build() {
			// Mutates the own-globals set, so it must only run after propagation; the set removes
			// duplicates between both sources.
			_globalsSet.addAll(_globalsInCalledMethods);
			return _globalsSet.toArray(new GlobalVariable[_globalsSet.size()]);
		}
		
		void addGlobalsFromCalledMethod(Builder builder) {
			_globalsInCalledMethods.addAll(builder._globalsSet);
		}
	}
	
	private final class GlobalVariablesPropagator  {
		
		/**
		 * Recursion is bounded by depth, so call-graph cycles still end; adding to sets makes
		 * repeated visits harmless.
		 */
		void propagate(IModelMethod method, Builder info, int depth) {
			for (IModelMethod caller : _callGraph.getMethodsCallingMethod(method)) {
				Builder callerBuilder = _buildersMap.get(caller);
				// Callers with no analysed graph receive nothing, but the recursion still
				// continues through them to their own callers.
				if (callerBuilder != null) {
					callerBuilder.addGlobalsFromCalledMethod(info);
				}
				if (depth - 1 > 0) {
					propagate(caller, info, depth - 1);
				}
			}
		}
	}

	/**
	 * Dumps only the final maps; the per-method builders are already gone after postInitialize.
	 */
	public void dumpPreanalysisData(PreanalysisDumper dumper) {
		dumper.startDumpingAnalyser("GlobalsMapBuilder_results");
		dumper.sortAndDumpMap(_globalsMap, "Globals_map");
		dumper.sortAndDumpMap(_globalsValuesMap, "Globals_values_map");
		dumper.endDumpingAnalyser();
	}
}
