package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPoints;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.rules.State;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class FlowPath implements IIdentifiable, Cloneable, Iterable<IPathElement> {

    private PathBuildingContext _forwardContext = null;
    private IFlowPathElementPointer _violationBeginningPointer = null;
    private FlowPathElementsContainer _elements = new FlowPathElementsContainer(null);
    private State _state = null;
    private ISimulationContext _simulationContext = null;
    private PathSimulationState _simulationState = null;
    //cache for the backward iterable
    private Iterable<IPathElement> _backwardIterable = null;
    /**
     * Added to by increaseMinimalDistanceForViolationCompletion and overwritten by
     * resetMinimalDistanceForViolationCompletion; it starts at zero for a new path.
     */
    private int _distanceToTheOutermostMethodStart; // Distance to the outermost method beginning if current path is suffix path
    /**
     * Counts how often each CFG element occurs on the path; method exits are not counted.
     */
    private Map<IControlFlowElement, Integer> _countMap = new HashMap<IControlFlowElement, Integer>();

    /**
     * Creates a copy of the passed-in path, using the provided
     * {@link PathSimulationState} object.
     *
     * @param path path to copy
     * @param simulationState the simulation state for the created path
     */
    public FlowPath(FlowPath path, PathSimulationState simulationState) {
        this(path, simulationState, new IdentityHashMap());
    }

    /**
     * Creates a new instance of {@code FlowPath} with initialized starting path building context, assuming the
     * call stack is empty.
     *
     * @param initialElement initial element in path which is the first element added in building process
     * @return new instance of {@code FlowPath} with initialized starting path building context
     */
    public static FlowPath createPathWithInitializedPathBuildingContext(IPathElement initialElement) {
        CallStack callStack = new CallStack();
        PathDirection.updateCallStack(callStack, initialElement);
        return createPathWithInitializedPathBuildingContext(initialElement, callStack);
    }

    /**
     * Creates a new instance of {@code FlowPath} with initialized starting path building context
     *
     * @param initialElement initial element in path which is the first element added in building process
     * @param callStack starting call stack
     * @return new instance of {@code FlowPath} with initialized starting path building context
     */
    public static FlowPath createPathWithInitializedPathBuildingContext(IPathElement initialElement, CallStack callStack) {
        FlowPath result = new FlowPath(initialElement);
        PathDirection.initializePathBuildingContext(result, initialElement, callStack);
        return result;
    }

    /**
     * Clones all instances participating in the provided flow path which implement {@code IDeepCloneable},
     * reusing, if possible, the instances already cloned in the provided collection of clones.
     *
     * @param src path to copy
     * @param simulationState the simulation state for the created path
     * @param clones collection of already cloned {@code IDeepCloneable} instances
     */
    private FlowPath(FlowPath src, PathSimulationState simulationState, IdentityHashMap clones) {
        this._simulationState = simulationState;
        try {
            if(src._elements.size() > 0) {
                this._elements = new FlowPathElementsContainer(src._elements);//create indexers for new path
                //create new container for the copied one as well
                src._elements = new FlowPathElementsContainer(src._elements);
            } else {
                this._elements = new FlowPathElementsContainer();
            }
            // The copy's violation pointer keeps the same element number as in the source but is
            // bound to this path's container. A null source pointer throws here, so every path
            // must carry one.
            setViolationBeginningPointer(getElementPointer(src._violationBeginningPointer.getElementNumber()));
            if (src._forwardContext != null) {
                this._forwardContext = src._forwardContext.clone();
            }
            // The source path is registered as cloned before state and simulation context are
            // cloned, so nested references back to the source path resolve to this copy.
            clones.put(src, this);
            // The state is deep-cloned through the shared clone map only when it is
            // IDeepCloneable; otherwise a plain clone is taken, and a null state stays null.
            if(src._state instanceof IDeepCloneable) {
                this._state = (State)UDeepCloning.getClone(clones, (IDeepCloneable)src._state);
            } else if(src._state != null) {
                this._state = (State)src._state.clone();
            }
            if(src._simulationContext != null) {
                // The simulation context is cast to IDeepCloneable unconditionally, so any
                // non-null context must implement it or a ClassCastException is thrown.
                this._simulationContext = (ISimulationContext)UDeepCloning.getClone(clones, (IDeepCloneable)src._simulationContext);
            }
            this._distanceToTheOutermostMethodStart = src._distanceToTheOutermostMethodStart;
            // The count map is copied so that later appends to either path keep separate counts.
            this._countMap = new HashMap<IControlFlowElement, Integer>(src._countMap);
        } catch (CloneNotSupportedException ex) {
            throw new ParasoftRuntimeException(ex);// do not handle
        }
    }

    /**
     * @param initialElement initial element in path which is the first element added in building process
     */
    public FlowPath(IPathElement initialElement) {
        this(initialElement, new PathSimulationState());
    }

    /**
     * Creates new FlowPath with initial element and simulation state
     */
    private FlowPath(IPathElement initialElement, PathSimulationState simulationState) {
        this._simulationState = simulationState;

        this._elements.addLast(initialElement);
        updateCountMap(initialElement);
        setViolationBeginningPointer(new FlowPathElementPointer(this._elements.getFirstElementIndexer()));
    }

    /**
     * Method exits are skipped so that each call is counted once, through its entering element.
     * For example, a path that reaches the same element three times maps it to 3.
     */
    private void updateCountMap(IPathElement cfe) {
        if (!(cfe instanceof MethodExit)) {
            _countMap.put(cfe.getCfgElement(), _countMap.getOrDefault(cfe.getCfgElement(), 0) + 1);
        }
    }

    /**
     * Appends path element to the path.
     *
     * @param pathBuildingContext path building context which contains the pathElement to be appended
     */
    public void addLast(PathBuildingContext pathBuildingContext) {
        // The context is swapped before appending, and the previous context's check points are
        // carried over into the new one.
        updatePathBuildingContext(pathBuildingContext);
        appendLast(pathBuildingContext.getElement());
    }

    public void addLast(IPathElement pathElement) {
        // The call stack and exception-handling context of the current forward context are reused
        // and updated in place. This throws if the path has no forward context, for example after
        // removePathBuildingContext.
        CallStack callStack = getForwardContext().getCallStack();
        PathDirection.updateCallStack(callStack, pathElement);
        ForwardEHContext ehContext = getForwardContext().getEHContext();
        updatePathBuildingContext(new PathBuildingContext(pathElement, callStack, ehContext));
        appendLast(pathElement);
    }

    /**
     * Returns a deep copy of this <code>FlowPath</code> instance.
     *
     * Copied path will have its own simulation state.
     *
     */
    @Override
    public FlowPath clone() {
        _PATH_CLONE_PROFILER.start();
        try {
            IdentityHashMap clones = new IdentityHashMap();
            // The simulation state is cloned through the same clone map that the constructor later
            // uses, so objects shared between the state and the path's data are cloned only once.
            return new FlowPath(this, UDeepCloning.getClone(clones, this._simulationState), clones);
        } catch (CloneNotSupportedException ex) {
            throw new ParasoftRuntimeException(ex);
        } finally {
            _PATH_CLONE_PROFILER.stop();
        }
    }

    /**
     * Equality uses path elements and path's size to check for equality.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj == null) {
            return false;
        }

        // An exact class match is required rather than instanceof, so equality stays symmetric.
        if(obj.getClass() != FlowPath.class) {
            return false;
        }

        FlowPath pathToCompare = (FlowPath)obj;

        // The size check is a cheap early exit before elements are compared one by one.
        if(pathToCompare.getSize() != this.getSize()) {
            return false;
        }

        // Two paths with the same elements are still unequal if their violations begin at
        // different elements.
        if (!_violationBeginningPointer.getPathElement().equals(pathToCompare._violationBeginningPointer.getPathElement())) {
            return false;
        }

        // forward context is included into path equality
        return _elements.equals(pathToCompare._elements) && UObject.equals(_forwardContext, pathToCompare._forwardContext);
    }

    public IFlowPathElementPointer getElementPointer(int index) {
        // Element numbers are relative to the first element. If the container's first index is 5,
        // element 0 maps to index 5.
        return new FlowPathElementPointer(index + this._elements.getFirstElementIndex());
    }

    public IFlowPathElementPointer getElementPointerFromEnd(int index) {
        // The index counts from the end, so 0 means the last element. With indices 5..9, 0 maps to
        // 9 and 1 maps to 8.
        return new FlowPathElementPointer(this._elements.getNextAfterLastElementIndex() - 1 - index);
    }

    public IPathElement getPathElementFromEnd(int index) {
        return this._elements.get(this._elements.size() - 1 - index);
    }

    public IPathElement getFirstPathElement() {
        return this._elements.getFirst();
    }

    public IPathElement getLastPathElement() {
        return this._elements.getLast();
    }

    public IFlowPathElementPointer getFirstElementPointer() {
        return new FlowPathElementPointer(this._elements.getFirstElementIndexer());
    }

    public IFlowPathElementPointer getLastElementPointer() {
        return new FlowPathElementPointer(this._elements.getLastElementIndexer());
    }

    /**
     * Returns an iterator over the path's elements, starting with first added
     * element.
     */
    @Override
    public IFlowPathIterator iterator() {
        return new ForwardFlowPathIterator(_elements.getFirstElementIndexer());
    }

    public Iterable<IPathElement> backward() {
        // The iterable is created once and cached; each call to its iterator() still returns a
        // fresh backward iterator.
        if (_backwardIterable == null) {
            _backwardIterable = new Iterable<IPathElement>() {
                @Override
                public Iterator<IPathElement> iterator() {
                    return backwardIterator();
                }
            };
        }
        return _backwardIterable;
    }

    public IFlowPathIterator backwardIterator() {
        return new BackwardFlowPathIterator(this._elements.getLastElementIndexer());
    }

    public PathBuildingContext getForwardContext() {
        return this._forwardContext;
    }

    /**
     * ID of a path is defined by the ids of its elements and their order -
     * more specifically, it is an ID of a list of the ids of path's elements.
     *
     * An ID of an element is defined as an ID of its underlying CFE object.
     *
     * To display a path using its ID, you should use <code>Integer.toHexString()</code>
     * method and add 0x prefix.
     */
    @Override
    public int getId() {
        // This is a 31-multiplier polynomial hash over element ids in path order. For elements
        // with ids 2 and 3 the result is 31*(31*1+2)+3 = 1026. Reordering the elements changes the
        // id.
        int id = 1;

        for (final IPathElement element : this) {
            id = 31 * id + element.getId();
        }

        return id;
    }

    public PathSimulationState getSimulationState() {
        return this._simulationState;
    }

    public ISimulationContext getSimulationContext() {
        return this._simulationContext;
    }

    public int getSize() {
        return this._elements.size();
    }

    public State getState() {
        return this._state;
    }

    public Map<IControlFlowElement, Integer> getCountMap() {
        return _countMap;
    }

    public void setViolationBeginningPointer(IFlowPathElementPointer pointer) {
        this._violationBeginningPointer = pointer;
    }

    public IFlowPathElementPointer getViolationBeginningPointer() {
        return this._violationBeginningPointer;
    }

    @Override
    public int hashCode() {
        // The hash folds in the forward context, to match equals, which also compares it.
        int result = getId();

        if(this._forwardContext != null) {
            result = result * 31;
            result += this._forwardContext.hashCode();
        }
        return result;
    }

    public void removePathBuildingContext() {
        this._forwardContext = null;
    }

    public void setSimulationState(PathSimulationState stateProvider) {
        this._simulationState = stateProvider;
    }

    public void setSimulationContext(ISimulationContext simulationContext) {
        this._simulationContext = simulationContext;
    }

    public void setState(State dataflowState) {
        this._state = dataflowState;
    }

    /**
     * Returns a string representation of this path object.
     */
    @Override
    public String toString() {
        try {
            return dumpPath(this, new CfeDumper(new LocalizedTmpVarDumper()));
        } catch(Throwable th){
            return "FlowPath dump failed: " + th.getMessage();
        }

    }

    public void appendLast(IPathElement element) {
        this._elements.addLast(element);
        updateCountMap(element);
    }

    public class FlowPathElementPointer implements IFlowPathElementPointer{

        private final FlowPathElementsContainer.Indexer _indexer;

        /**
         * A pointer built from an absolute container index, not a relative element number.
         */
        public FlowPathElementPointer(int index) {
            this(_elements.createIndexer(index));
        }

        public FlowPathElementPointer(FlowPathElementsContainer.Indexer indexer) {
            this._indexer = indexer;
        }

        @Override
        public IPathElement getPathElement() {
            return _indexer.getReferenced();
        }

        @Override
        public int getElementNumber() {
            // Converts the absolute index back to a number relative to the first element.
            return _indexer.index() - _elements.getFirstElementIndex();
        }

        @Override
        public int getElementNumberFromEnd() {
            return _elements.getNextAfterLastElementIndex() - 1 - _indexer.index();
        }

        @Override
        public IFlowPathElementPointer getNext() {
            if (hasNext()) {
                return new FlowPathElementPointer(this._indexer.createNext(_elements));
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            return _indexer.hasNext(_elements);
        }

        @Override
        public IFlowPathElementPointer getPrevious() {
            if (hasPrevious()) {
                return new FlowPathElementPointer(this._indexer.createPrevious(_elements));
            }
            return null;
        }

        @Override
        public boolean hasPrevious() {
            return _indexer.hasPrevious(_elements);
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || other.getClass() != this.getClass()) return false;
            FlowPathElementPointer otherPointer = (FlowPathElementPointer)other;
            // Pointers are equal only if their indexers match and they belong to the very same
            // path object.
            return otherPointer._indexer.equals(this._indexer) && (otherPointer.getFlowPath() == this.getFlowPath());
        }

        @Override
        public int hashCode() {
            // The hash uses the referenced element, so equal pointers always have equal hashes.
            return this.getPathElement().hashCode();
        }

        // volatile is used for lazy initialization with double checking (_backward!=null)
        @SuppressWarnings("squid:S3077")
        private volatile Iterable<IPathElement> _backward = null;

        @Override
        public Iterable<IPathElement> backward() {
            if(_backward == null) {
                synchronized(this) {
                    if (_backward == null) {
                        _backward = new Iterable<IPathElement>() {
                            @Override
                            public Iterator<IPathElement> iterator() {
                                return backwardIterator();
                            }
                        };
                    }
                }
            }
            return _backward;
        }

        @Override
        public IFlowPathIterator backwardIterator() {
            // The indexer is copied so that iterating does not move this pointer.
            return new BackwardFlowPathIterator(this._indexer.getCopy());
        }

        @Override
        public IFlowPathIterator iterator() {
            return new ForwardFlowPathIterator(this._indexer.getCopy());
        }

        /**
         * Returns a <code>String</code> representation of the represented element.
         */
        @Override
        public String toString() {
            return UPathElement.elementToString(this.getPathElement());
        }

        @Override
        public FlowPath getFlowPath() {
            return FlowPath.this;
        }
    }

    private abstract static class FlowPathIterator implements IFlowPathIterator {

        protected final FlowPathElementsContainer.Indexer _indexer;

        public FlowPathIterator(FlowPathElementsContainer.Indexer elementToReturnIndexer) {
            this._indexer = elementToReturnIndexer;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            // Iteration ends once the indexer moves past either end of the path.
            return this._indexer.isInsideThePath();
        }
    }

    //IF THE PATH WILL CHANGE IT'S CONTENT WILL AFFECT THE ITERATION RESULTS
    private class ForwardFlowPathIterator extends FlowPathIterator {

        public ForwardFlowPathIterator(FlowPathElementsContainer.Indexer targetElementIndexer){
            super(targetElementIndexer);
        }

        @Override
        public IPathElement next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            IPathElement result = this._indexer.getReferenced();
            // The indexer ends up one past the returned element, so getPointerToLastReturned steps
            // back with createPrevious.
            this._indexer.moveForward(_elements);
            return result;
        }

        @Override
        public IFlowPathElementPointer getPointerToLastReturned() {
            return new FlowPathElementPointer(this._indexer.createPrevious(_elements));
        }
    }

    //IF THE PATH WILL CHANGE IT'S CONTENT WILL AFFECT THE ITERATION RESULTS
    private class BackwardFlowPathIterator extends FlowPathIterator {

        public BackwardFlowPathIterator(FlowPathElementsContainer.Indexer targetElementIndexer){
            super(targetElementIndexer);
        }

        @Override
        public IPathElement next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            IPathElement result = this._indexer.getReferenced();
            // The indexer ends up one before the returned element, so getPointerToLastReturned
            // steps forward with createNext.
            this._indexer.moveBackward(_elements);
            return result;
        }

        @Override
        public IFlowPathElementPointer getPointerToLastReturned() {
            return new FlowPathElementPointer(this._indexer.createNext(_elements));
        }
    }

    public void increaseMinimalDistanceForViolationCompletion(int distance) {
        this._distanceToTheOutermostMethodStart += distance;
    }

    public int getElementCountForCompletion() {
        return this._distanceToTheOutermostMethodStart;
    }

    public void resetMinimalDistanceForViolationCompletion(int minDistance) {
        this._distanceToTheOutermostMethodStart = minDistance;
    }

    private static final PerformanceMeter _DUMP_PATH_PROFILER = UProfiler.getMeter("FlowPath.dumpPath"); //$NON-NLS-1$
    private static final PerformanceMeter _PATH_CLONE_PROFILER = UProfiler.getMeter("FlowPath.clone"); //$NON-NLS-1$

    public static String dumpPath(FlowPath path, CfeDumper cfeDumper, IFlowPathElementPointer beginningElementPointer, IFlowPathElementPointer endElementPointer) {
        try {
            _DUMP_PATH_PROFILER.start();

            StringBuilder sbResult = new StringBuilder();

            sbResult.append("ID: ");
            sbResult.append(path.getId());
            sbResult.append(IStringConstants.LINE_SEPARATOR);
            sbResult.append("ELEMENTS:");
            sbResult.append(IStringConstants.LINE_SEPARATOR);

            Iterator<IPathElement> iterator = path.iterator();
            // The first pass works out how many method exits have no matching entering element on
            // the path. The indentation is raised by that amount so that those exits, which
            // outdent, stay at or above the starting level.
            int startIndentLevel = cfeDumper.getIndentLevel();
            int indentLevel = 0;
            while (iterator.hasNext()) {
                IPathElement pathElement = iterator.next();
                if (pathElement instanceof MethodExit) {
                    if(indentLevel == 0) {
                        cfeDumper.increaseIndentLevel();
                    } else {
                        --indentLevel;
                    }
                } else if (pathElement instanceof MethodEntering) {
                    ++indentLevel;
                }
            }

            for(IFlowPathElementPointer elementPointer = path.getFirstElementPointer(); elementPointer != null; elementPointer = elementPointer.getNext()) {
                StringBuilder marks = new StringBuilder();
                IPathElement pathElement = elementPointer.getPathElement();
                if (pathElement instanceof MethodExit) {
                    // A method exit is outdented before it is printed; a method entering indents
                    // only the lines that follow it.
                    cfeDumper.decreaseIndentLevel();
                }
                // C marks the beginning pointer and P the end pointer; one line can carry both.
                // Null pointers mark nothing.
                if(elementPointer.equals(beginningElementPointer)) {
                    marks.append('C');
                }
                if(elementPointer.equals(endElementPointer)) {
                    marks.append('P');
                }
                String line = cfeDumper.dumpAnnotated(pathElement, marks.toString());

                sbResult.append(line);
                sbResult.append(IStringConstants.LINE_SEPARATOR);
                if (pathElement instanceof MethodEntering) {
                    cfeDumper.increaseIndentLevel();
                }
            }

            // Restores the dumper's indentation to what it was on entry, so a shared dumper is
            // left unchanged.
            for(indentLevel = cfeDumper.getIndentLevel() - startIndentLevel; indentLevel-- > 0;) {
                cfeDumper.decreaseIndentLevel();
            }

            if(path._forwardContext != null) {
                sbResult.append("[FORWARD CONTEXT]");
                sbResult.append(IStringConstants.LINE_SEPARATOR);
                sbResult.append(path._forwardContext.dump(cfeDumper));
            }

            return sbResult.toString();
        } finally {
            _DUMP_PATH_PROFILER.stop();
        }
    }

    public static String dumpPath(FlowPath path, CfeDumper cfeDumper) {
        return dumpPath(path, cfeDumper, null, null);
    }

    void initialize(PathBuildingContext forwardContext) {
        this._forwardContext = forwardContext;
    }

    private void updatePathBuildingContext(PathBuildingContext forwardContext) {
        // The check points of the current context must survive the swap. This requires an existing
        // forward context.
        CheckPoints checkPoints = this._forwardContext.getCheckPoints();
        this._forwardContext = forwardContext;
        this._forwardContext.setCheckPoints(checkPoints);
    }

   /*
    * Returns shortened flow path
    *
    * Stops tracing after any element that can throw exception unless exception
    * element is inside destructor.
    */
    public static FlowPath getCutFlowPath(FlowPath path) {

        // Holds the index of the first element in the trailing run of throwing elements, or -1 if
        // there is none.
        int result = -1;
        int index = 0;
        int insideDestructor = 0;

        for (IPathElement pathElement: path) {
            if (pathElement instanceof MethodEntering
                    && UFlags.isDestructor(((MethodEntering) pathElement).getTargetMethod().getFlags())) {
                ++insideDestructor;
            }
            // A throwing element opens a run unless one is already open. A non-throwing element
            // that is not a scope end, outside a destructor, closes it. So scope ends and elements
            // inside destructors do not break the run.
            if (pathElement.getThrownTypes().length > 0) {
                if (result == -1) {
                    result = index;
                }
            } else if (!(pathElement instanceof IScopeEnd) && insideDestructor == 0) {
                result = -1;
            }
            if (pathElement instanceof MethodExit
                    && UFlags.isDestructor(((MethodExit) pathElement).getTargetMethod().getFlags())) {
                --insideDestructor;
            }
            ++index;
        }

        if (result == -1) {
            return path;
        } else {
            // The cut path keeps elements 0 through result inclusive. It starts a fresh simulation
            // state and carries no forward context, state or violation pointer beyond the first
            // element.
            FlowPath retPath = new FlowPath(path.getFirstPathElement());
            IFlowPathElementPointer pointer = path.getFirstElementPointer();

            for (index = 1; index <= result; index++) {
                pointer = pointer.getNext();
                retPath.appendLast(pointer.getPathElement());
            }

            return retPath;
        }
    }

    /**
     * @return pointer to the last {@link IPathElement} associated with the {@link ISourceLocation}
     */
    public IFlowPathElementPointer getLastPointerWithSourceLocation() {
        IFlowPathElementPointer lastPointerWithSource = null;

        for (IFlowPathElementPointer pointer = getFirstElementPointer(); pointer != null; pointer = pointer.getNext()) {
            // Method exits are ignored even if their CFG element has a source location.
            if (!(pointer.getPathElement() instanceof MethodExit) && pointer.getPathElement().getCfgElement().getSourceLocation() != null) {
                lastPointerWithSource = pointer;
            }
        }

        return lastPointerWithSource;
    }

    /**
     * Cuts path if have some elements without source to the last element associated with the {@link ISourceLocation}
     *
     * @return original path if no element has a source location, otherwise a new path ending at the last element with a source location
     */
    public FlowPath cutPathToLastElementWithSourceLocation() {
        IFlowPathElementPointer newLastPointer = getLastPointerWithSourceLocation();

        if (newLastPointer == null) {
            return this;
        }

        IFlowPathElementPointer cause = getFirstElementPointer();
        // Unlike getCutFlowPath, the result gets a fresh path-building context, so addLast can
        // update its call stack; the data-flow state is shared, not cloned.
        FlowPath _resultPath = FlowPath.createPathWithInitializedPathBuildingContext(cause.getPathElement());
        _resultPath.setState(getState());

        for (IFlowPathElementPointer pointer = cause.getNext(); pointer != null; pointer = pointer.getNext()) {
            _resultPath.addLast(pointer.getPathElement());
            // The element at the last pointer with a source location is appended before the loop
            // stops, so it is included in the result.
            if (pointer.equals(newLastPointer)) {
                break;
            }
        }

        return _resultPath;
    }
}
