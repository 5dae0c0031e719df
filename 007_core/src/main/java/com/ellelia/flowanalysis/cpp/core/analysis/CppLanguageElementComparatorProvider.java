/*
 * Exposes two IModelType comparators, binary and full binary, by wrapping the matching
 * CppTypeComparator constants in an adapter that adds null handling. Each wrapper is built once in
 * a static field, so every create call returns the same shared instance rather than a new one.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;

/**
 * C++ language elements comparators.
 */
public final class CppLanguageElementComparatorProvider implements ILanguageElementsComparatorProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider#createBinaryComparator()
	 */
	@Override
	public IObjectComparator<?> createBinaryComparator() {
		return BINARY_COMPARATOR;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider#createFullBinaryComparator()
	 */
	@Override
	public IObjectComparator<?> createFullBinaryComparator() {
		return FULL_BINARY_COMPARATOR;
	}

	/**
	 * Adapts a CppTypeComparator to the IObjectComparator interface.
	 */
	private static class CppTypeComparatorWrapper implements IObjectComparator<IModelType>{
		
		CppTypeComparatorWrapper(CppTypeComparator comparator) {
			_comparator = comparator;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ellelia.flowanalysis.common.util.collections.IObjectComparator#hashCode(com.ellelia.flowanalysis.common.language.IModelType)
		 */
		@Override
		public int hashCode(IModelType element) {
			// Every null element hashes to the fixed value 31, so nulls fall together and agree
			// with the rule in equals that two nulls are equal.
			if (element == null) {
				return 31;
			}
			return _comparator.hashCode(element);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ellelia.flowanalysis.common.util.collections.IObjectComparator#equals(com.ellelia.flowanalysis.common.language.IModelType, com.ellelia.flowanalysis.common.language.IModelType)
		 */
		@Override
		public boolean equals(IModelType first, IModelType second) {
			// The identity check covers both-null and same-object pairs; a single null is then
			// unequal, so the wrapped comparator only ever sees two non-null types.
			if (first == second) {
				return true;
			}
			if (first == null || second == null) {
				return false;
			}
			return _comparator.compare(first, second);
		}
		
		private final CppTypeComparator _comparator;
	}
	
	private static final IObjectComparator<IModelType> BINARY_COMPARATOR = new CppTypeComparatorWrapper(CppTypeComparator.BINARY_COMPARATOR);
	
	private static final IObjectComparator<IModelType> FULL_BINARY_COMPARATOR = new CppTypeComparatorWrapper(CppTypeComparator.FULL_BINARY_COMPARATOR);
}
