/*
 * Detects a method exit on a flow path that comes immediately after its method entering, with no
 * elements in between.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;

public class UFlowPathUtil {

    public static boolean isMethodExitFromNonEnteredMethod( IFlowPathElementPointer pointerToElement ) {
        // An element with no predecessor cannot follow a method entering, so the result is false
        // and getPrevious is never called.
        if( !pointerToElement.hasPrevious() ) {
            return false;
        }
        IPathElement element = pointerToElement.getPathElement();
        IPathElement prevElement = pointerToElement.getPrevious().getPathElement();

        return  element instanceof MethodExit &&
                prevElement instanceof MethodEntering;
    }
}
