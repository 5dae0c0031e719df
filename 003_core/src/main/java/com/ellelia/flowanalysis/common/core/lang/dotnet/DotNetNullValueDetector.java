/*
 * Null detection for .NET values: a value is null exactly when it equals the NullReference
 * singleton, and that same singleton is returned as the null value whatever the dialect.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.rules.util.INullReferenceHelper;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;

/**
 * The NullValueDetector for dotnet languages.
 */
public class DotNetNullValueDetector implements INullReferenceHelper {

	private DotNetNullValueDetector() {
		//singleton
	}

	@Override
	public boolean isNull(Value v) {
		return NullReference.INSTANCE.equals(v);
	}
	
	@Override
	public Value getNull(ILanguageDialect languageDialect) {
		return NullReference.INSTANCE;
	}
	
	/**
	 * Because the constructor is private, this is the only instance.
	 */
	public static final DotNetNullValueDetector INSTANCE = new DotNetNullValueDetector();
}
