/*
 * Refines incomplete types in the symbolic simulator's state. Before a graph is simulated, each
 * simple value type that still holds incomplete types is updated against a list of complete types.
 * That list comes from the method's parent unit when there is one; otherwise it is gathered by
 * walking the graph's object network and cached per graph in a weak map that clear() empties. The
 * other update methods hand the new type straight to the value type or array region. The lock
 * types of the C++11 threads builder are named as keeping their value when passed to unknown
 * methods.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.util.ObjectNetworkTraverser;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * C++ specific extension of the simulator.
 */
public class CppSimulatorExtension implements ISimulatorExtension {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#updateSimulationStateForCfg(com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState,
	 * com.ellelia.flowanalysis.common.cfg.IMethodCfg)
	 */
	@Override
	public void updateSimulationStateForCfg(SimulationState simulationState, IMethodCfg graph) {
		// The meter is started before the try so that the finally block stops it even when a type
		// update throws.
		_TYPES_COMPLETION_METER.start();
		try {
			// The complete-type list is fetched lazily, at most once per call, and only when some
			// value type needs it; a state with no incomplete types never touches the graph.
			IModelType[] types = null;
			for (RefineableGeneralType refineableType : simulationState.getValueTypeMap().values()) {
				// Only simple refineable types are refined here; other general types are left as
				// they are.
				if (refineableType.isSimple()) {
					RefineableType simpleType = refineableType.getSimpleType();
					if (simpleType.hasIncompleteTypes()) {
						if (types == null) {
							types = getAllCompleteModelTypesFromGraph(graph);
						}
						simpleType.updateType(types);
					}
				}
			}
		}
		finally {
			_TYPES_COMPLETION_METER.stop();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#updateType(com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType, com.ellelia.flowanalysis.common.language.IModelType)
	 */
	@Override
	public void updateType(RefineableGeneralType valueType, IModelType type) {
		// A null value type is ignored, unlike the RefineableType overload below, which
		// dereferences its argument directly.
		if (valueType != null) {
			valueType.updateType(type);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#updateType(com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType, com.ellelia.flowanalysis.common.language.IModelType)
	 */
	@Override
	public void updateType(RefineableType valueType, IModelType type) {
		valueType.updateType(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#updateComponentType(com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion,
	 * com.ellelia.flowanalysis.common.language.IModelGeneralType)
	 */
	@Override
	public void updateComponentType(ArrayRegion region, IModelGeneralType type) {
		region.getGeneralType().updateComponentType(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#clear()
	 */
	@Override
	public void clear() {
		_TYPES_FROM_GRAPH_CACHE.clear();
	}
	
	// types of the method's unit without flag 0x10000, or the complete types reachable from the graph (cached)
	private static IModelType[] getAllCompleteModelTypesFromGraph(IMethodCfg graph) {
		// When the method has a parent unit, its types are filtered afresh on every call and
		// nothing is cached; the cache serves only methods without a parent unit.
		final IModelMethod method = graph.getMethod();
		final IModelUnit parent = method.getParentUnit();
		if (parent != null) {
			IModelType[] result = parent.getTypes();
			int length = result.length;
			ArrayList<IModelType> filteredResult = new ArrayList<IModelType>(length);
			IModelType type;
			for (int i = 0; i < length; i++) {
				type = result[i];
				// A type is kept only when the incomplete bit in its flags is clear.
				if ((type.getFlags() & UFlags.L_FLAG_INCOMPLETE) == 0L) {
					filteredResult.add(type);
				}
			}
			return UModelType.toArray(filteredResult);
		}
		
		// Lookup, traversal and store all run under the map's lock, so two threads never traverse
		// the same graph at once, and a graph is collected only once while it stays cached.
		synchronized (_TYPES_FROM_GRAPH_CACHE) {
			IModelType[] result = _TYPES_FROM_GRAPH_CACHE.get(graph);
			if (result != null) {
				return result;
			}
			final CompleteTypesCollector completeTypesCollector = new CompleteTypesCollector();
			ObjectNetworkTraverser.traverse(graph, completeTypesCollector);
			result = completeTypesCollector.getCompleteTypes();
			_TYPES_FROM_GRAPH_CACHE.put(graph, result);
			return result;
		}
	}
	
	private final static class CompleteTypesCollector implements ObjectNetworkTraverser.Listener {

		public boolean visitObject(Object object) {
			// A complete type is recorded and answered with false; incomplete types and every
			// other object are answered with true.
			if (object instanceof IModelType && !UFlags.isIncomplete(((IModelType)object).getFlags())) {
				_types.add((IModelType)object);
				return false;
			}
			return true;
		}
		
		public IModelType[] getCompleteTypes() {
			return UModelType.toArray(_types);
		}
		
		private final Collection<IModelType> _types = new ArrayList<IModelType>();		
	}

	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension#getTypesRetainingValueWhenPassedToUnknownMethod()
	 */
	@Override
	public String[] getTypesRetainingValueWhenPassedToUnknownMethod() {
		return Cpp11ThreadsCodeModelCfgBuilder.getLockTypes();
	}
	
	/**
	 * Weak keys let an entry vanish once its graph is no longer strongly referenced. The
	 * synchronized wrapper covers single calls, and the compound lookup above also locks the map
	 * explicitly.
	 */
	private static final Map<IMethodCfg, IModelType[]> _TYPES_FROM_GRAPH_CACHE = Collections.synchronizedMap(
		new WeakHashMap<IMethodCfg, IModelType[]>()
	);
	private static final PerformanceMeter _TYPES_COMPLETION_METER = UProfiler.getMeter(
		"USimulationState.updateSimulationStateWithTypesFromGraph");
}
