package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Telling path is being constructed. Used in {@link IPathGrowthListener}.
 */
public final class PathGrowthEvent {

    private final FlowPath _path;
    /**
     * Fixed at construction; false unless the two-argument constructor sets it.
     */
    private final boolean _exitedToUnknownCallPoint;

    /**
     * Returns path growth event.
     * @param path path being constructed
     * @param exitedToUnknownCallPoint
     *            flag specifying that the path was exited into unknown call
     *            point
     */
    public PathGrowthEvent(FlowPath path, boolean exitedToUnknownCallPoint) {
        _path = path;
        _exitedToUnknownCallPoint = exitedToUnknownCallPoint;
    }

    /**
     * Returns path growth event.
     * 
     * @param path
     *            path being constructed
     */
    public PathGrowthEvent(FlowPath path) {
        this(path, false);
    }

    /**
     * @return path being constructed
     */
    public FlowPath getPath() {
        return _path;
    }

    /**
     * Returns the path element which was added to path before given element.
     * 
     * @param element element, for which previously added element will be
     *            returned
     * @return the path element which was added to path before given element
     */
    public IFlowPathElementPointer getPreviousAddedElement(IFlowPathElementPointer element) {
        // Takes the element itself, so it works for any pointer, not only ones in this event's
        // path.
        return element.getPrevious();
    }

    /**
     * Returns iterator to the sequence of already added elements.
     * 
     * @param element element from which previous element it is requested
     *            iterator
     * @return iterator to the sequence of already added elements
     */
    public IFlowPathIterator getIteratorToPreviouslyAddedElements(IFlowPathElementPointer element) {
        return element.backwardIterator();
    }

    /**
     * Returns pointer at path for last added element. This method is only the
     * shortcut to call <code>this.getPath().getLastElementPointer()</code>.
     * 
     * @return pointer at path for last element
     */
    public IFlowPathElementPointer getLastAdded() {
        // Reflects the path at call time, so it changes if the path grows after the event is made.
        return _path.getLastElementPointer();
    }

    public boolean exitedToUnknownCallPoint() {
        return _exitedToUnknownCallPoint;
    }
}
