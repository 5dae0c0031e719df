/*
 * Holds localized message strings for the rules in this package. ExternalNLS.initExternalMessages
 * populates the public static fields when the class is first loaded.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

@SuppressWarnings("all")
final class Messages extends ExternalNLS {
	private Messages() {
	}

	public static String NullPointerRuleEnforcer_EXPRESSION_MAY_POSSIBLY_BE_NULL;
	public static String MLOCK_Method;
	public static String MLOCK_Methods;
	public static String MLOCK_Unknown;
	public static String MLOCK_INCORRECT_SYNCHRONIZATION;
	public static String MLOCK_EXAMPLE_OF_CORRECT_USAGE;
	public static String NOT_INTIALIZED_HIDDEN_METHOD_PATH;

	static {
		initExternalMessages(Messages.class);
	}
}
