/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.cpp.api.build.IBuildData;

/**
 * Build data of a source file.
 */
public final class BuildData implements IBuildData {

	/** Build data of a file for which nothing is known. */
	public static final IBuildData EMPTY = new BuildData();

	private BuildData() {
	}
}
