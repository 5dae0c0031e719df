package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;

/**
 * Method visibility threshold which will ignore global methods (functions).
 * For other methods it relies on the delegated threshold.
 */
public class MemberMethodVisibilityThreshold implements IMethodVisibilityThreshold {

	private final IMethodVisibilityThreshold _threshold;
	
	public MemberMethodVisibilityThreshold(IMethodVisibilityThreshold threshold) {
		_threshold = threshold;
	}
	
	@Override
	public String getIdentifier() {
		// Identifier and string form come from the delegate, so both match the wrapped threshold.
		return _threshold.getIdentifier();
	}
	
	@Override
	public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
		// Global methods always count as exceeding the threshold, and the delegate is never
		// consulted for them; all other methods get the delegate's answer.
		return UModelMethod.isGlobalMethod(modelMethod) || _threshold.isAllowedThresholdExceeded(modelMethod);
	}

	@Override
	public String toString() {
		return _threshold.toString();
	}
	
}
