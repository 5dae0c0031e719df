/*
 * Extends a FlowPath by one given element, but only if the continuator lists it among the path's
 * possible following elements. An exact match is preferred. Otherwise a MethodExit that is similar
 * to a candidate is accepted and remembered, and a MethodEntering is accepted when it is similar
 * to a candidate and its call's target object equals the variable defined by a remembered exit's
 * call. Remembered exits persist across append calls on the same instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PathAppender {

	// variables
	private final IPathContinuator _pathContinuator;
	/**
	 * Only grows, once per accepted similar MethodExit, and is never cleared, so it may hold
	 * duplicates.
	 */
	private List<MethodExit> _listOfSimilarMethodExit = new ArrayList<MethodExit>();

	// constructor
	public PathAppender(IPathContinuator pathContinuator) {
		_pathContinuator = pathContinuator;
	}

	/**
	 * Returns true when path was added.
	 * 
	 * @param path
	 * @param nextElement
	 * @return <code>true</code> when the path was extended with the next element
	 */
	public boolean append(FlowPath path, IPathElement nextElement) {
		// Candidates are recomputed from the path's current end on every call.
		Collection<PathBuildingContext> followingContexts = _pathContinuator.getFollowingElementsBuilder(path)
				.getFollowingFlowElements();

		PathBuildingContext nextContext = findNextElementContext(followingContexts, nextElement, _listOfSimilarMethodExit);
		if (nextContext != null) {
			// The path itself is extended in place; when nothing matches it is left unchanged and
			// false is returned.
			_pathContinuator.add(path, nextContext);
		} else {
			return false;
		}

		return true;
	}

	private static PathBuildingContext findNextElementContext(Collection<PathBuildingContext> followingContexts,
			IPathElement e, List<MethodExit> listOfSimilarMethodExit) {

		// Exact equality takes precedence over every similar element.
		for (PathBuildingContext context : followingContexts) {
			if (e.equals(context.getElement())) {
				return context;
			}
		}

		for (Iterator<PathBuildingContext> iterator = followingContexts.iterator(); iterator.hasNext();) {

			PathBuildingContext context = iterator.next();
			IPathElement nextElement = context.getElement();
			// A similar MethodExit is recorded and then accepted.
			if (e instanceof MethodExit && ((MethodExit) e).isSimilar(nextElement)) {
				// Recorded before returning so that a later MethodEntering on the returned object
				// can be matched against it.
				listOfSimilarMethodExit.add((MethodExit) e);
				return context;
			} else if (e instanceof MethodEntering) {
				MethodEntering methodEntering = (MethodEntering) e;
				IMethodCall methodCall = methodEntering.getMethodCall();
				ITyped targetObject = methodCall.getTargetObject();
				// Without a target object the entering cannot be tied to any remembered exit.
				if (targetObject == null) {
					continue;
				}
				for (MethodExit methodExit : listOfSimilarMethodExit) {
					ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
					if (targetObject.equals(definedVariable) && (methodEntering.isSimilar(nextElement))) {
						return context;
					}
				}
			}
		}
		// Also reached when followingContexts is empty.
		return null;
	}

}
