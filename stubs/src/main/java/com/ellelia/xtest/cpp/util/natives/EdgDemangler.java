/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. The host demangles through a native library, which this project does not
 * have; this stand-in only lets its callers run.
 */
package com.ellelia.xtest.cpp.util.natives;

/**
 * Demangler of the names produced by the compiler front-end.
 */
public final class EdgDemangler {

	private EdgDemangler() {
	}

	/**
	 * Without the native demangler no name can be demangled: the name is returned as given.
	 *
	 * @param sMangledName mangled name
	 * @return the given name
	 */
	public static String demangleName(String sMangledName) {
		return sMangledName;
	}
}
