/*
 * Static helpers that keep a call stack in step with the elements a path passes through, and that
 * seed a path's building context from an element and a call stack.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.UnknownForwardEHContext;

public class PathDirection {
    
    private PathDirection() {
        // static class
    }
    
    public static void updateCallStack(CallStack callStack, IPathElement currentElement) {
        // A MethodEntering is pushed and a MethodExit pops the top; any other element leaves the
        // stack as it is.
        if (currentElement instanceof MethodEntering) {
            callStack.add((MethodEntering) currentElement);
        }
        else if (currentElement instanceof MethodExit) {
            callStack.popElement();
        }
    }
    
    public static void initializePathBuildingContext(FlowPath path, IPathElement element, CallStack callStack) {
        // The EH context is always the unknown singleton here.
        path.initialize(new PathBuildingContext(element, callStack, UnknownForwardEHContext.INSTANCE));
    }
    
    public static void initializePathBuildingContext(FlowPath path) {
        // Starts from the path's first element with a new empty call stack.
        initializePathBuildingContext(path, new CallStack());
    }

    public static void initializePathBuildingContext(FlowPath path, CallStack callStack) {
        IPathElement cfe = path.getFirstElementPointer().getPathElement();
        initializePathBuildingContext(path, cfe, callStack);
    }

}
