/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. The host's licence service is not part of this project, so this stand-in
 * licenses nothing.
 */
package com.ellelia.xtest.cpp.util.license;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Licence check of single rules.
 */
public final class URuleLicense {

	private URuleLicense() {
	}

	/**
	 * No licence can be had here: every rule is refused.
	 *
	 * @return always false
	 */
	public static boolean isRuleLicensed(ITestConfigurationServiceContext context, IRuleDescription rule) {
		return false;
	}
}
