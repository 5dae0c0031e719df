/*
 * Bundles the point a path has reached while being built (its element, call stack, forward
 * exception-handling context and check points) into one value that can be compared, hashed, dumped
 * and copied. equals and hashCode use exactly those four parts. Denied types play no part in
 * identity and only reach a path's simulation state through applyDeniedTypes. clone gives the copy
 * its own call stack and check points, while the element, EH context and denied types stay shared.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPoints;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.UnknownForwardEHContext;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.util.Collection;
import java.util.Collections;

/**
 * Aggregates the current element, call stack, exception handling context and check points
 */
public class PathBuildingContext implements Cloneable {
    
    private final IPathElement _element;
    private CallStack _callStack = null;
    /**
     * Null until setDeniedTypes is called; applyDeniedTypes hands over whatever is held, null
     * included.
     */
    private Collection<IModelType> _deniedTypes = null;
    private final ForwardEHContext _ehContext;
    /**
     * Begins as check points over an empty list, so hashCode, equals and dump work before
     * setCheckPoints is ever called.
     */
    private CheckPoints _checkPoints = new CheckPoints(Collections.EMPTY_LIST);
    
    public PathBuildingContext(IPathElement element, CallStack callStack, ForwardEHContext ehContext) {
        _callStack = callStack;
        _element = element;
        _ehContext = ehContext;
    }
    
    /**
     * Starts with a new empty call stack and the shared unknown EH context.
     */
    public PathBuildingContext(IPathElement element) {
        this(element, new CallStack(), UnknownForwardEHContext.INSTANCE);
    }

    public void applyDeniedTypes(FlowPath path) {
        path.getSimulationState().setDeniedTypes(_deniedTypes);
    }

    public final IPathElement getElement() {
        return _element;
    }
    
    public final CallStack getCallStack() {
        return _callStack;
    }
    
    public ForwardEHContext getEHContext() {
        return _ehContext;
    }
    
    public void setCheckPoints(CheckPoints checkPoints) {
        _checkPoints = checkPoints;
    }
    
    public CheckPoints getCheckPoints() {
        return _checkPoints;
    }
    
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, XOR-combined, so equal contexts hash alike; denied
        // types are left out on both sides.
        int result = _element.hashCode();
        result ^= _callStack.hashCode();
        result ^= _checkPoints.hashCode();
        result ^= _ehContext.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // PathBuildingContext.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PathBuildingContext other = (PathBuildingContext) obj;
        return _element.equals(other._element) && _callStack.equals(other._callStack) && _checkPoints.equals(other._checkPoints)
                && _ehContext.equals(other._ehContext);
    }
    
    @Override
    public String toString() {
        return dump(CfeDumper.DEFAULT_DUMPER) + "Element: " + IStringConstants.LINE_SEPARATOR + getElement();
    }
    
    public String dump(CfeDumper cfeDumper) {
        StringBuilder result = new StringBuilder("Call stack: ");
        // With an empty stack only the label is written, and the check points follow on the next
        // line.
        if (_callStack.size() > 0) {
            result.append(IStringConstants.LINE_SEPARATOR);
            cfeDumper.dumpCollection(_callStack, result, IStringConstants.LINE_SEPARATOR);
        }
        result.append(IStringConstants.LINE_SEPARATOR);
        result.append("Check points: ");
        result.append(_checkPoints.dump(cfeDumper));
        result.append(IStringConstants.LINE_SEPARATOR);
        return result.toString();
    }

    @Override
    protected PathBuildingContext clone() {
        try {
            final PathBuildingContext clone = (PathBuildingContext) super.clone();
            // Stack and check points are replaced by the results of their own clone() instead of
            // staying shared as super.clone() leaves them, so the copy holds its own CallStack and
            // CheckPoints objects.
            clone._callStack = (CallStack) _callStack.clone();
            clone._checkPoints = _checkPoints.clone();
            return clone;
        }
        catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable; rethrown unchecked so callers
            // need no catch block.
            throw new ParasoftRuntimeException(e);
        }
    }

    final void setDeniedTypes(Collection<IModelType> deniedTypes) {
        _deniedTypes = deniedTypes;
    }
}
