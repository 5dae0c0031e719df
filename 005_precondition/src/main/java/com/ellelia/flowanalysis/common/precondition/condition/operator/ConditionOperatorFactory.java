/*
 * Singleton that owns every condition operator: init builds the four non-binary ones from a
 * presentation provider, and getOperator hands out one cached wrapper per BinaryOperator. The
 * public static fields stay null until init runs, so init must come before any code that reads
 * them. The non-binary operators invert into each other in pairs, throw with not-throw and
 * instanceof with not-instanceof.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;

import java.util.HashMap;

public class ConditionOperatorFactory {
	private ConditionOperatorFactory() {
	}

	public static ConditionOperatorFactory getInstance() {
		return _INSTANCE;
	}

	/**
	 * Runs only once, since isInitialized tests INSTANCEOF; a later call with a different provider
	 * leaves the first texts in place.
	 */
	public synchronized void init(IOperatorPresentationProvider operatorPresentationProvider) {
		if (!isInitialized()) {
			// Each invert reads the partner's static field when called, not when built, so
			// creating INSTANCEOF before NOT_INSTANCEOF still pairs them correctly.
			INSTANCEOF = new ConditionOperator(operatorPresentationProvider.getInstanceofPresentation()) {
				@Override
				public ConditionOperator invert() {
					return NOT_INSTANCEOF;
				}
			};
			NOT_INSTANCEOF = new ConditionOperator(operatorPresentationProvider.getNotInstanceofPresentation()) {
				@Override
				public ConditionOperator invert() {
					return INSTANCEOF;
				}
			};
			THROW = new ConditionOperator(operatorPresentationProvider.getThrowPresentation()) {
				@Override
				public ConditionOperator invert() {
					return NOT_THROW;
				}
			};
			NOT_THROW = new ConditionOperator(operatorPresentationProvider.getNotThrowPresentation()) {
				@Override
				public ConditionOperator invert() {
					return THROW;
				}
			};
			MINUS = getOperator(BinaryOperator.MINUS);
			PLUS = getOperator(BinaryOperator.PLUS);
			NOT_EQUAL = getOperator(BinaryOperator.NOT_EQUAL);
			EQUAL = getOperator(BinaryOperator.EQUAL);
		}
	}

	/**
	 * Lookup and insert share one lock, so concurrent callers for the same key never get two
	 * different wrappers, and identity comparisons of factory operators stay valid.
	 */
	public synchronized ConditionBinaryOperator getOperator(BinaryOperator binaryOperator) {
		ConditionBinaryOperator result = _cache.get(binaryOperator);

		if (result == null) {
			result = new ConditionBinaryOperator(binaryOperator);
			_cache.put(binaryOperator, result);
		}

		return result;
	}

	private static boolean isInitialized() {
		return INSTANCEOF != null;
	}

	private HashMap<BinaryOperator, ConditionBinaryOperator> _cache = new HashMap<>();

	public static ConditionOperator INSTANCEOF;
	public static ConditionOperator NOT_INSTANCEOF;
	public static ConditionOperator THROW;
	public static ConditionOperator NOT_THROW;

	public static ConditionBinaryOperator MINUS;
	public static ConditionBinaryOperator PLUS;
	public static ConditionBinaryOperator NOT_EQUAL;
	public static ConditionBinaryOperator EQUAL;

	private static final ConditionOperatorFactory _INSTANCE = new ConditionOperatorFactory();
}
