/*
 * Finds the exception type of the nearest throw along a context chain, walking back to the unknown
 * singleton; null if none carries a type.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class UForwardEHContext {
	
	private UForwardEHContext() {}

	public static IModelGeneralType getTopmostUnhandledException(
			ForwardEHContext context) {
		IModelGeneralType thrownType;
		// The loop must stop at the singleton, because its getPreviousContext returns itself and
		// the walk would never end.
		while (UnknownForwardEHContext.INSTANCE != context) {
			thrownType = context.getCurrentThrownType();
			
			if (thrownType != null)
				return thrownType;
			
			context = context.getPreviousContext();
		}
		
		return null;
	}
}
