/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.config;

/**
 * Properties of the tool installation.
 */
public final class UCpptestProperties {

	/**
	 * System property holding the installation directory. Its name starts with "com.ellelia." so
	 * that analysis processes started by the tool get it as well.
	 */
	public static final String ROOT_LOCATION_PROPERTY = "com.ellelia.root.location"; //$NON-NLS-1$

	private UCpptestProperties() {
	}

	/**
	 * @return path of the installation directory: the system property {@link #ROOT_LOCATION_PROPERTY}
	 *         when set, else the working directory of this process
	 */
	public static String getRootLocation() {
		String sRoot = System.getProperty(ROOT_LOCATION_PROPERTY);
		if ((sRoot == null) || (sRoot.trim().length() == 0)) {
			sRoot = System.getProperty("user.dir"); //$NON-NLS-1$
		}
		return sRoot;
	}
}
