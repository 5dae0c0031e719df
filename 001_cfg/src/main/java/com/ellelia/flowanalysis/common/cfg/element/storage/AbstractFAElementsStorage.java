/*
 * Base storage that interns values so equal inputs share one result: source locations through a
 * hash map, element arrays through a multimap keyed by their contents, and empty arrays through
 * one static map per component type. Subclasses supply getCFE for single elements and may override
 * compact0 to shrink locations.
 */
package com.ellelia.flowanalysis.common.cfg.element.storage;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractFAElementsStorage implements IFAElementsStorage {
	
	private final MultiMap<List<IControlFlowElement>, IControlFlowElement[]> _elements =
			new MultiMap<List<IControlFlowElement>, IControlFlowElement[]>();
	private final Map<SourceLocation, SourceLocation> _ranges = new HashMap<SourceLocation, SourceLocation>();

	@Override
	public final SourceLocation compact(SourceLocation source) {
		if (source == null) {
			return null;
		}
		// HashMap lookup uses equals, so for equal locations a and b, compact(a) then compact(b)
		// returns the value stored for a.
		SourceLocation result = _ranges.get(source);
		if (result == null) {
			result = compact0(source);
		}
		// Also runs on a cache hit, where it just stores the same value again.
		_ranges.put(source, result);
		return result;
	}

	protected SourceLocation compact0(SourceLocation source) {
		return source;
	}

	@Override
	public IControlFlowElement[] getElements(IControlFlowElement[] aSourceElements) {
		final Class<?> componentType = aSourceElements.getClass().getComponentType();
		// Empty arrays skip mapping and return one shared instance per component type; the first
		// empty array of an unseen type becomes that instance. The map is static, so all storages
		// share it.
		if (aSourceElements.length == 0) {
			IControlFlowElement[] emptyArray =
					(IControlFlowElement[]) _CFE_EMPTY_ARRAYS.get(componentType);
			if (emptyArray == null) {
				emptyArray = aSourceElements;
				_CFE_EMPTY_ARRAYS.put(componentType, emptyArray);
			}
			return emptyArray;
		}
		// Keeps the caller's component type, so an IPossibleTerminal[] input yields an
		// IPossibleTerminal[] result the caller can cast back.
		IControlFlowElement[] aResult = (IControlFlowElement[]) Array.newInstance(componentType,
				aSourceElements.length);
		for (int i = 0; i < aResult.length; i++) {
			aResult[i] = getCFE(aSourceElements[i]);
		}
		return AbstractFAElementsStorage.getCachedArray(_elements, aResult);
	}
	
	protected static <T> T[] getCachedArray(MultiMap<List<T>, T[]> map, T[] array) {
		List<T> key = Arrays.asList(array);
		Set<T[]> cachedSet = map.get(key);
		if (cachedSet != null) {
			for (Iterator<T[]> i = cachedSet.iterator(); i.hasNext();) {
				T[] stored = i.next();
				// A stored array is reused only if its class fits the requested one: a stored
				// IPossibleTerminal[] with equal contents can answer an IControlFlowElement[]
				// request, but not the reverse, which adds the new array beside it.
				if (array.getClass().isAssignableFrom(stored.getClass())) {
					return stored;
				}
			}
			cachedSet.add(array);
			return array;
		}
		map.add(key, array);
		return array;
	}
	
	protected static final Map<Class<?>, Object> _CFE_EMPTY_ARRAYS = new IdentityHashMap<Class<?>, Object>();

	static {
		_CFE_EMPTY_ARRAYS.put(IControlFlowElement.class, UControlFlowElement.EMPTY);
		_CFE_EMPTY_ARRAYS.put(IPossibleTerminal.class, IPossibleTerminal.EMPTY);
	}
}
