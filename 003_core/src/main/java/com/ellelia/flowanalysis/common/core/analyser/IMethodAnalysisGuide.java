package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IMethodAnalysisGuide {

	/**
	 * Returns any positive penalty that should be added to the path that would enter to the specified method.
	 * The penalty is used when comparing paths to decide which one of them to finish first.
	 * Analysis will first finish path with the least penalty value.<br>
	 * For example: returning a high value when entering to methods related to some element of the code (i.e.: Java API)
	 * will schedule producing paths that enter to the methods related to this element to be used later, so these
	 * alternative paths will be less important than the ones producing paths related
	 * to the element of the code that we do focus on.<br>
	 * It is ok to return a zero or negative penalty, in such case the analysis will proceed smoothly, but the path
	 * will be processed earlier than other paths, which may lead to near depth-first lookup.
	 * Though sometimes a negative penalty may be useful, for example if we enter to some method by accident, to
	 * compensate the penalty added while entering.
	 * 
	 * @param path a path before adding the method call to it (path not-potentially continued)
	 * @param methodCallPathElement the method call that would lead to entering to the method
	 */
	public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement);

	/**
	 * Returns true, if the analysis should be continued on this path (without entering the method), if it is
	 * impossible to enter to the method.<br>
	 * For example, when we are unable to get CFG of the method.
	 * When such option is not allowed (and we are unable to enter to the method), then we just skip the method
	 * call and it will be ignored. If that is the beginning of path (no method was entered previously), then we
	 * will obtain an empty path, that will be simply ignored.
	 */
	public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement);
	
	/**
	 * Returns true if the path may enter the called method.
	 */
	public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement);

	/**
	 * Enters every method with no penalty and never continues past a method it cannot enter.
	 */
	public static final IMethodAnalysisGuide ALL_METHODS = new IMethodAnalysisGuide() {
		@Override
		public int getPenalty(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return 0;
		}
		
		@Override
		public boolean allowPathWithoutMethodEntering(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return false;
		}

		@Override
		public boolean enterToMethods(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return true;
		}
	};

	/**
	 * Never enters methods. The maximum penalty puts any path entering a method last.
	 */
	public static final IMethodAnalysisGuide DONT_ENTER = new IMethodAnalysisGuide() {
		@Override
		public int getPenalty(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return Integer.MAX_VALUE;
		}
		
		@Override
		public boolean allowPathWithoutMethodEntering(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return false;
		}

		@Override
		public boolean enterToMethods(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return false;
		}
	};

	/**
	 * Enters only methods whose CFGs all come from the code model. Other methods get the maximum
	 * penalty and are not entered.
	 */
	public static final IMethodAnalysisGuide ENTER_ONLY_TO_CODE_MODEL_METHODS = new IMethodAnalysisGuide() {
		@Override
		public int getPenalty(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			// Returning Integer.MAX_VALUE leaves no room for any further positive penalty to be
			// added without overflow.
			return isCallToMethodFromCodeModel(methodCallPathElement) ? 0 : Integer.MAX_VALUE;
		}
		
		@Override
		public boolean allowPathWithoutMethodEntering(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return false;
		}

		@Override
		public boolean enterToMethods(final FlowPath path, final MethodCallPathElement methodCallPathElement) {
			return isCallToMethodFromCodeModel(methodCallPathElement);
		}

		private boolean isCallToMethodFromCodeModel(final MethodCallPathElement methodCallPathElement) {
			IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
			IMethodInfo methodInfo = Configuration.getScopedMethodInfoProvider().getMethodInfo(targetMethod);
			return UCfg.areAllMethodCfgsCodeModel(methodInfo.getCfgs());
		}
	};

}
