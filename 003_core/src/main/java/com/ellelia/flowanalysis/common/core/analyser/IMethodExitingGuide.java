/*
 * Tells path building what to do when a path leaves a method: whether to go on to an unknown call
 * point, or which known call to return to.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IMethodExitingGuide {

	public abstract boolean shouldExitToUnknownCallPoint(FlowPath path, IModelMethod modelMethod);

	public abstract IMethodCall getKnownExit(FlowPath path, IModelMethod modelMethod);

	/**
	 * Always allows exiting to an unknown call point and names no known exit, since getKnownExit
	 * returns null.
	 */
	public static final IMethodExitingGuide ALL_METHODS = new IMethodExitingGuide() {

		@Override
		public boolean shouldExitToUnknownCallPoint(final FlowPath currentPath, final IModelMethod modelMethod) {
			return true;
		}

		@Override
		public IMethodCall getKnownExit(final FlowPath currentPath, final IModelMethod modelMethod) {
			return null;
		}

	};

	/**
	 * Never allows exiting to an unknown call point and also returns no known exit.
	 */
	public static final IMethodExitingGuide DONT_EXIT = new IMethodExitingGuide() {

		@Override
		public boolean shouldExitToUnknownCallPoint(final FlowPath currentPath, final IModelMethod modelMethod) {
			return false;
		}

		@Override
		public IMethodCall getKnownExit(final FlowPath currentPath, final IModelMethod modelMethod) {
			return null;
		}

	};

}
