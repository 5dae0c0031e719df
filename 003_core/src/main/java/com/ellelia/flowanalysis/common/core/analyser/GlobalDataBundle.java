/*
 * Holds the pre-analysis results (call graph, exceptions finder, globals, finals and handlers
 * maps, plus a terminators memento) as one serializable object and writes it to or reads it from a
 * file. Both store and read wrap the given serialization policy in a decorator. On write, the
 * decorator swaps objects owned by the language factory for small id mementos. On read, it swaps
 * those mementos back for objects taken from the factory passed in at that time. Those objects are
 * never written out themselves, so the reading side must supply a factory able to produce them.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SerializationPolicyDecorator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Bundle for all data used during analysis.
 */
public class GlobalDataBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IMethodCallGraph _methodCallGraph;
	private final IExceptionsFinder _exceptionsFinder;
	private final IGlobalsMap _globalsMap;
	private final IFinalsMap _finalsMap;
	private final IHandlersMap _handlersMap;
	/**
	 * Kept in memento form; the bundle never turns it back into a map itself.
	 */
	private final TerminatorsMap.Memento _terminatorsMapMemento;

	public GlobalDataBundle(IMethodCallGraph methodCallGraph, IExceptionsFinder exceptionsFinder, IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap, TerminatorsMap.Memento terminatorsMapMemento) {
		this._methodCallGraph = methodCallGraph;
		this._exceptionsFinder = exceptionsFinder;
		this._globalsMap = globalsMap;
		this._finalsMap = finalsMap;
		this._handlersMap = handlersMap;
		this._terminatorsMapMemento = terminatorsMapMemento;
	}

	public IMethodCallGraph getMethodCallGraph() {
		return _methodCallGraph;
	}

	public IExceptionsFinder getExceptionsFinder() {
		return _exceptionsFinder;
	}

	public IGlobalsMap getGlobalsMap() {
		return _globalsMap;
	}

	public IFinalsMap getFinalsMap() {
		return _finalsMap;
	}

	public IHandlersMap getHandlersMap() {
		return _handlersMap;
	}

	public TerminatorsMap.Memento getTerminatorsMapMemento() {
		return _terminatorsMapMemento;
	}

	/**
	 * Any IOException from the serializer propagates to the caller; the given policy still handles
	 * every object the decorator does not replace.
	 */
	public static void store(File file, ISerializationPolicy languagePolicy, IFlowAnalysisLanguageFactory langaugeFactory, GlobalDataBundle bundle) throws IOException {
		ElementSerializer serializer = new ElementSerializer(new LanguageFactoryItemsSerizationPolicy(languagePolicy, langaugeFactory));
		serializer.serialize(file, bundle);
	}

	/**
	 * The cast throws ClassCastException if the file's root object is not a GlobalDataBundle.
	 */
	public static GlobalDataBundle read(File file, ISerializationPolicy languagePolicy, IFlowAnalysisLanguageFactory langaugeFactory) throws IOException, ClassNotFoundException {
		ElementSerializer serializer = new ElementSerializer(new LanguageFactoryItemsSerizationPolicy(languagePolicy, langaugeFactory));
		return (GlobalDataBundle) serializer.deserialize(file);
	}

	/**
	 * Every IThrownTypesProvider instance maps to this one id, so on read it becomes the reading
	 * factory's provider whatever its concrete class was when written.
	 */
	private static final String _THROWN_TYPES_PROVIDER_ID = IThrownTypesProvider.class.getName();
	private static final String _FULL_BINARY_COMPARATOR_ID = "FullBinaryComparator"; //$NON-NLS-1$

	private static final class LanguageFactoryItemsSerizationPolicy extends SerializationPolicyDecorator {

		private final IFlowAnalysisLanguageFactory _langaugeFactory;

		LanguageFactoryItemsSerizationPolicy(ISerializationPolicy decorated, IFlowAnalysisLanguageFactory langaugeFactory) {
			super(decorated);
			this._langaugeFactory = langaugeFactory;
		}

		@Override
		public Object replaceObject(Object obj) throws IOException {
			// Matches any thrown-types provider by type alone, with no identity or equality check
			// against the factory.
			if (obj instanceof IThrownTypesProvider) {
				return new LanguageFactoryItemMemento(_THROWN_TYPES_PROVIDER_ID);
			} else if (obj instanceof IObjectComparator && _langaugeFactory.getLanguageElementsComparatorProvider().createFullBinaryComparator().equals(obj)) {
				return new LanguageFactoryItemMemento(_FULL_BINARY_COMPARATOR_ID);
			} else {
				return super.replaceObject(obj);
			}
		}

		@Override
		public Object resolveObject(Object obj) throws IOException {
			// Objects that are not mementos, and mementos whose id matches neither constant, are
			// left to the decorated policy.
			if (obj instanceof LanguageFactoryItemMemento) {
				String id = ((LanguageFactoryItemMemento) obj).getId();
				if (_THROWN_TYPES_PROVIDER_ID.equals(id)) {
					return _langaugeFactory.getModelProvider().getThrownTypesProvider();
				} else if (_FULL_BINARY_COMPARATOR_ID.equals(id)) {
					// Each resolved memento gets a new comparator instance rather than a shared
					// one.
					return _langaugeFactory.getLanguageElementsComparatorProvider().createFullBinaryComparator();
				}
			}
			return super.resolveObject(obj);
		}
	}

	/**
	 * Memento holding the id of a language factory item.
	 */
	private static final class LanguageFactoryItemMemento implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * One of the two id constants of the enclosing class.
		 */
		private final String _id;

		LanguageFactoryItemMemento(String id) {
			this._id = id;
		}

		String getId() {
			return _id;
		}
	}

}
