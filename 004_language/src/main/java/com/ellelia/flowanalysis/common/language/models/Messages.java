/*
 * The static initializer passes this class to ExternalNLS.initExternalMessages once, when the
 * class is first loaded.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS
{
	static
	{
		ExternalNLS.initExternalMessages( Messages.class );
	}

	private Messages()
	{
	}

	public static String ModelField_INTERNAL_FIELD_DUMPING_MESSAGE;
}
