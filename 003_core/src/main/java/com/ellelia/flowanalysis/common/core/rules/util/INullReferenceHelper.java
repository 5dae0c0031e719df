package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;

/**
 * Supports determining if a Value is null.
 */
public interface INullReferenceHelper
{

	/**
	 * Determines if the given <code>Value</code> is null.
	 * 
	 * @param value the <code>Value</code> to check.
	 * @return <code>true</code> if the <code>Value</code> is null.
	 */
	public boolean isNull(Value value);

	/**
	 * Get the <code>Value</code> representing null if one exists for the
	 * supplied language.
	 * 
	 * @param language the language for which to get the <code>Value</code>.
	 * @return <code>Value</code> representing null or <code>null</code> if none
	 * exists.
	 */
	public Value getNull(ILanguageDialect language);

}
