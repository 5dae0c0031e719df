package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Allows to reduce the complexity of path while preserving the elements that are important
 * to the rule.
 */
public class ViolationPathReducer {

    private final IViolationDetectorImitator _imitator;
    private final PathBuildingEnvironment _environment;

    /**
     * Constructs new ViolationPathReducer with given stop condition and environment.
     * @param imitator The implementation of the stop condition, it is implemented as IViolationDetectorImitator
     * to ensure that it will stop the reduce as soon as the problem occurs but prevent the violation detection.
     * @param environment The environment.
     */
    public ViolationPathReducer(IViolationDetectorImitator imitator, PathBuildingEnvironment environment) {
        _imitator = imitator;
        _environment = environment;
    }

    /**
     * Reduces the complexity of the path by removing the unimportant elements.
     * Comments are attached to a particular elements and are preserved.
     * 
     * @param path Path to cut.
     * @param importantElements The elements that are important, the element pointers are
     * revalidated against the reduced path. Can be null.
     * @param comments The comments, the element pointers in the map are revalidated against the reduced path.
     * Can be null.
     * @return the reduced path.     
     */
    public FlowPath reduce(FlowPath path, Set<IFlowPathElementPointer> importantElements,
            Map<IFlowPathElementPointer, String> comments) {

        // Pointers are converted to plain ordinals before cutting, because cuts shift positions;
        // they are mapped back to pointers on the reduced path at the end.
        Set<Integer> importantElementsOrd = new HashSet<Integer>();
        Map<Integer, String> commentsOrd = new HashMap<Integer, String>();

        getImportantElementsOrdinals(importantElements, comments, importantElementsOrd, commentsOrd);

        FlowPath newPath = cutMethodCalls(path, importantElementsOrd, commentsOrd);
        // If re-simulating the path with method bodies cut fails, an unmodified copy is returned
        // and the caller's sets and map are left untouched.
        if (newPath == null) {
            return path.clone();
        }
        // Start trimming runs after body cutting, so its positions refer to the already shortened
        // path.
        newPath = cutPathStart(newPath, importantElementsOrd, commentsOrd);
        revalidateImportantElements(importantElements, comments, importantElementsOrd, commentsOrd, newPath);
        return newPath;
    }

    /**
     * Method used to resurrect the important elements and comments on reduced path.
     * Import elements and comments as elements are stored internally as Ordinal numbers.
     * @param importantElements Important elements. Can be null.
     * @param comments Comments. Can be null.
     * @param importantElementsOrd Important elements as ordinal numbers. Can be null.
     * @param commentsOrd Comments to paths as ordinal numbers. Can be null.
     * @param path Path to reference elements.
     */
    public static void revalidateImportantElements(Set<IFlowPathElementPointer> importantElements,
            Map<IFlowPathElementPointer, String> comments, Set<Integer> importantElementsOrd,
            Map<Integer, String> commentsOrd,
            FlowPath path) {
        
        // The caller's collections are cleared and refilled in place, so pointers passed in are
        // replaced by pointers into the new path.
        if (importantElementsOrd != null && importantElements != null) {
            importantElements.clear();
            for (Integer elementOrd : importantElementsOrd) {
                importantElements.add(path.getElementPointer(elementOrd.intValue()));
            }
        }
        if (commentsOrd != null && comments != null) {
            comments.clear();
            for (Map.Entry<Integer, String> entry : commentsOrd.entrySet()) {
                comments.put(path.getElementPointer(entry.getKey().intValue()), entry.getValue());
            }
            
        }
    }

    /**
     * Initializes important elements and comments as ordinal numbers.
     * @param importantElements The elements that are important.
     * @param comments The comments.
     * @param importantElementsOrd Reference to field that will store important elements as ordinal numbers.
     * @param commentsOrd Reference to field that will store comments as ordinal numbers.
     */
    private void getImportantElementsOrdinals(Set<IFlowPathElementPointer> importantElements,
            Map<IFlowPathElementPointer, String> comments,
            Set<Integer> importantElementsOrd, Map<Integer, String> commentsOrd) {
        
        if (importantElements != null) {
            for (IFlowPathElementPointer pointer : importantElements) {
                importantElementsOrd.add(pointer.getElementNumber());
            }
        }
        if (comments != null) {
            for (Map.Entry<IFlowPathElementPointer, String> entry : comments.entrySet()) {
                commentsOrd.put(entry.getKey().getElementNumber(), entry.getValue());
            }
        }
    }

    /**
     * Internal class for cutting method calls
     */
    private class CalledMethod {
        // method enter declaration position before cut
        private final int _methodEnterPosition;
        // method exit declaration position before cut
        private int _methodExitPosition = -1;
        // method calls made from this method
        private final List<CalledMethod> _childMethods = new ArrayList<CalledMethod>();

        /**
         * Registering with the parent builds a call tree mirroring the nesting of enter/exit
         * elements.
         */
        private CalledMethod(int methodEnterPosition, CalledMethod fatherMethod) {
            _methodEnterPosition = methodEnterPosition;
            if (fatherMethod != null) {
                fatherMethod._childMethods.add(this);
            }
        }
    }

    /**
     * Internal method for cutting method calls
     * @param calledMethod Registers method call with its subcalls.
     * @param elements Elements of path.
     * @param alreadyCut Elements cut by the method.
     * @param importantPoints Important points in a path.
     * @param comments Comments in a path.
     * @return The modified list of elements.
     */
    private List<IPathElement> tryToCut(CalledMethod calledMethod, List<IPathElement> elements, int alreadyCut,
            Set<Integer> importantPoints, Map<Integer, String> comments) {
        // Only bodies that have at least one element strictly between enter and exit are cut; a
        // method with no recorded exit keeps position -1 and is never cut.
        if (calledMethod._methodEnterPosition + 1 < calledMethod._methodExitPosition) {
            List<IPathElement> newList = new ArrayList<IPathElement>();
            // Positions are from the original path, so alreadyCut shifts them onto the current,
            // already shortened list; the enter element itself is kept.
            newList.addAll(elements.subList(0, calledMethod._methodEnterPosition + 1 - alreadyCut));
            // continue from the method exit, dropping the body of the called method
            newList.addAll(elements.subList(calledMethod._methodExitPosition - alreadyCut, elements.size()));
            // A cut is kept only when the shortened path still simulates to a non-null path;
            // otherwise nested calls are tried one by one.
            FlowPath testPath = new PathSimulator(_imitator).simulate(newList, _environment);
            if (testPath != null) {
                // The removed range runs from just after the enter element to just before the exit
                // element, both inclusive.
                revalidateImportantElementsOrdinals(importantPoints, comments, 
                    calledMethod._methodEnterPosition + 1 - alreadyCut, 
                    calledMethod._methodExitPosition - 1 - alreadyCut);
                return newList;
            } else {
                for (CalledMethod subCalledMethod : calledMethod._childMethods) {
                    int oldSize = elements.size();
                    elements = tryToCut(subCalledMethod, elements, alreadyCut, importantPoints, comments);
                    // Each successful child cut shrinks the list, so later siblings need the
                    // larger offset.
                    alreadyCut += oldSize - elements.size();
                }
            }
        }
        return elements;
    }

    /**
     * @param importantPoints Important points in path, they are recalculated while cutting
     * @param comments Comments in path, they are recalculated while cutting
     * @param path The flow path.
     * @return the path with removable method call bodies cut
     */
    private FlowPath cutMethodCalls(FlowPath path, Set<Integer> importantPoints, Map<Integer, String> comments) {
        Stack<CalledMethod> calledMethodStack = new Stack<CalledMethod>();
        // The root uses position -1 and is never popped; the size check below ignores unmatched
        // exits so the root stays on the stack.
        CalledMethod rootCalledMethod = new CalledMethod(-1, null);
        calledMethodStack.push(rootCalledMethod);
        int position = 0;
        Iterator iterator = path.iterator();
        while (iterator.hasNext()) {
            IPathElement element = (IPathElement) iterator.next();
            if (element instanceof MethodEntering) {
                calledMethodStack.push(new CalledMethod(position, calledMethodStack.peek()));
            } else if (element instanceof MethodExit && calledMethodStack.size() > 1) {
                CalledMethod calledMethod = calledMethodStack.pop();
                calledMethod._methodExitPosition = position;
            }
            position++;
        }
        List<IPathElement> elements = Util.createElements(path, 0, -1);

        int alreadyCut = 0;
        for (CalledMethod rootSubCalledMethod : rootCalledMethod._childMethods) {
            int oldSize = elements.size();
            elements = tryToCut(rootSubCalledMethod, elements, alreadyCut, importantPoints, comments);
            alreadyCut += oldSize - elements.size();
        }
        // The final list is simulated once more; null here tells reduce to fall back to a clone.
        return new PathSimulator(_imitator).simulate(elements, _environment);
    }

    /**
     * Updates the sets, omitting or adjusting the specified points
     * @param importantPoints Important points in path.
     * @param comments The comments mapping into the path.
     * @param cutBegin The position where cut begins.
     * @param cutEnd The position where cut ends.
     */
    private void revalidateImportantElementsOrdinals(Set<Integer> importantPoints, Map<Integer, String> comments,
            int cutBegin, int cutEnd) {

        // For example cutting 3..5 removes 3 elements, so a point at 8 moves to 5 and points at 3,
        // 4 or 5 are dropped.
        int cut = cutEnd - cutBegin + 1;

        Set<Integer> addImportantPoints = new HashSet<Integer>();
        for (Iterator<Integer> setIter = importantPoints.iterator(); setIter.hasNext();) {
            Integer importantPoint = setIter.next();
            // Entries at or after the cut are removed first and shifted copies added afterwards,
            // so no shifted value is lost to a removal in the same pass.
            if (importantPoint >= cutBegin) {
                setIter.remove();
            }
            if (importantPoint > cutEnd) {
                addImportantPoints.add(importantPoint - cut);
            }
        }
        importantPoints.addAll(addImportantPoints);

        Map<Integer, String> addComments = new HashMap<Integer, String>();
        for (Iterator<Map.Entry<Integer, String>> mapIter = comments.entrySet().iterator(); mapIter.hasNext();) {
            Map.Entry<Integer, String> comment = mapIter.next();
            if (comment.getKey() >= cutBegin) {
                mapIter.remove();
            }
            if (comment.getKey() > cutEnd) {
                addComments.put(comment.getKey() - cut, comment.getValue());
            }
        }
        comments.putAll(addComments);
    }

    /**
     * Makes reduction of path from beginning to the moment of the first stop condition occurrence.
     * @param path Path to cut.
     * @param importantPoints Important points in a path.
     * @param comments Comments in a path.
     * @return resulted FlowPath.
     */
    private FlowPath cutPathStart(FlowPath path, Set<Integer> importantPoints, Map<Integer, String> comments) {
        // start - the earliest allowed number of elements while cutting
        // end - the latest allowed number of elements while cutting
        FlowPath resultPath;
        int size = path.getSize();
        List<Integer> reductionPoints = new ArrayList<Integer>();
        int position = 0;
        int calledLevel = 0;
        Iterator iterator = path.iterator();
        while (iterator.hasNext()) {
            IPathElement element = (IPathElement) iterator.next();
            // Reduction points are positions at call depth zero only, so a start cut never splits
            // a method between its enter and exit.
            if (calledLevel == 0) {
                reductionPoints.add(position);
            }
            if (element instanceof MethodExit) {
                calledLevel--;
            }
            if (element instanceof MethodEntering) {
                calledLevel++;
            }
            position++;
        }
        int start = 0;
        int end = reductionPoints.size() - 1;
        resultPath = null;
        // Binary search for the largest start cut that still simulates, assuming success is
        // monotone in the cut length; middle rounds up so start = middle always advances and the
        // loop ends.
        while (start < end) {
            // ">>>" binds looser than "+", so this is (start + end) / 2 without sign issues, plus
            // one.
            int middle = (start + end >>> 1) + 1;
            resultPath = new PathSimulator(_imitator).simulate(
                Util.createElements(path, 0, reductionPoints.get(middle) - 1), _environment);
            if (resultPath != null) {
                start = middle;
            } else {
                end = middle - 1;
            }
        }
        // Also covers the case where the last probe failed or no probe ran; position 0 is always a
        // reduction point, so start 0 drops nothing. This can still be null if even the full path
        // fails.
        if (resultPath == null) {
            resultPath = new PathSimulator(_imitator).simulate(Util.createElements(
                path, 0, reductionPoints.get(start) - 1), _environment);
        }

        if (resultPath.getSize() < size) {
            // A start cut drops a prefix of size minus the new size, so ordinals shift down by
            // that count; e.g. 10 elements reduced to 7 drop ordinals 0..2.
            revalidateImportantElementsOrdinals(importantPoints, comments, 0, size - resultPath.getSize() - 1);
        }
        return resultPath;
    }
}
