package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;

/**
 * Helper to clear all global caches.
 */

public final class UGlobalCaches {

	private UGlobalCaches(){}

	/**
	 * Clears all internal caches.
	 */
	public static void clear() {
		// flowanalysis
		GlobalVariable.clearCache();
		// Each of these classes keeps a static cache; all must be cleared together so no entry
		// from an earlier analysis survives.
		StringConstant.clearCache();
		IntegerConstant.clearCache();
		BooleanConstant.clearCache();
		DecimalConstant.clearCache();
		ThisReference.clearCache();
		UCfgIdentifier.clearCache();

		// NOTE: remember to clear other caches if they are added
	}
}
