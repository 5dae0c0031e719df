package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities used in rules.presentation package
 */
public class Util {

    /**
     * Creates a list of elements from the path.
     * @param path The flow path.
     * @param omitBegin The first element that will be omitted in newly created list.
     * @param omitEnd The last element that will be omitted in newly created list.
     * @return The list of elements
     */
    public static List<IPathElement> createElements(FlowPath path, int omitBegin, int omitEnd) {
        List<IPathElement> newList = new ArrayList<IPathElement>();
        int i = 0;
        Iterator iterator = path.iterator();
        while(iterator.hasNext()) {
            IPathElement element = (IPathElement) iterator.next();
            // Keeps elements whose index lies outside the inclusive range omitBegin..omitEnd;
            // passing omitEnd below omitBegin, e.g. 0 and -1, keeps the whole path.
            if(i < omitBegin || i > omitEnd) {
                newList.add(element);
            }
            i++;
        }
        return newList;
    }
    
    /**
     * Returns the first stack trace line that belongs to Parasoft code.
     * @param stackTraceElement The stack trace elements to search.
     * @return The first matching line, or an empty string if there is none.
     */
    public static String getFirstParasoftStackTraceLine(StackTraceElement[] stackTraceElement) {
        // Returns the first frame whose text contains the package prefix; an empty array or no
        // match gives "".
        for (StackTraceElement stackTrace : stackTraceElement) {
            if (stackTrace.toString().contains("com.ellelia")) {
                return stackTrace.toString();
            }
        }
        return "";
    }
}
