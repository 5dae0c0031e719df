/*
 * Scope boundary at which a scope opens; it redeclares the source location getter.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;

public interface IScopeStart extends IScopeBoundary {

	@Override
	public SourceLocation getSourceLocation();

}
