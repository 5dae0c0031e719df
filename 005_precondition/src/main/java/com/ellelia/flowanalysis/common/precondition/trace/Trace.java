package com.ellelia.flowanalysis.common.precondition.trace;

import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.CallableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentCollectorVisitor;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.CallableVarArgTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ITraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.selector.TraceElementContainer;
import com.ellelia.flowanalysis.common.precondition.trace.selector.TraceElementSelector;
import com.ellelia.flowanalysis.common.precondition.trace.visitor.TraceElementCollector;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class is responsible for storing information about precondition nodes that 
 * was visited during path inspection in the execution graph. 
 */
public class Trace implements IDeepCloneable, IJSONWritable {
	
	/**
	 * This instance is shared and mutable, so calling a put method, filter or postProcess on it
	 * changes it for every holder.
	 */
	public static final Trace EMPTY = new Trace();

	private List<ITraceElement<?>> _traceStack = new ArrayList<ITraceElement<?>>();;
	private MethodCallArgument _currentEnteredMethod = null;

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		// The clone is registered before its parts are cloned, so cycles that lead back to this
		// trace resolve to the same clone.
		Trace clone = new Trace();
		clones.put(this, clone);
		if(this._currentEnteredMethod != null) {
			clone._currentEnteredMethod = UDeepCloning.getClone(clones, _currentEnteredMethod);
		}
		// A new list is built so that the clone and the original never share element storage.
		clone._traceStack = new ArrayList<ITraceElement<?>>();
		for (ITraceElement<?> element : _traceStack) {
			clone._traceStack.add(UDeepCloning.getClone(clones, element));
		}
		return clone;
	}
	
	@Override
	public void write(String sIndent, Writer writer, int nArrayElementId) throws IOException {
		// Only the element list is written, and the current entered method is left out of the JSON
		// output.
		UPreconditionJSONWriter.writeArrayInNewLineField("trace", _traceStack, sIndent, writer, false);
	}
	
	/**
	 * Sets method that curently enter Precondition to collect trace.
	 * @param arg MethodCallArgument that hosts current Precondition
	 */
	public void setCurrentEnteredMethod(MethodCallArgument arg) {
		_currentEnteredMethod = arg;
	}
	
	/**
	 * Returns argument that hosts currently entered precondition.
	 * @return MethodCallArgument that hosts currently entered Precondition
	 */
	public MethodCallArgument getCurrentEnteredMethod() {
		return _currentEnteredMethod;
	}
	
	/**
	 * Adds information about ArrayElementAccess into trace
	 *
	 * @param arg an ArrayElementAccessArgument that should be stored in Trace
	 */
	public void putArrayElementAccessArgument(ArrayElementAccessArgumentNew arg) {
		ArrayIndexesTraceElement element = new ArrayIndexesTraceElement(arg);
		// Elements are appended in visiting order, which runs from child to root; postProcess
		// relies on this order.
		_traceStack.add(element);
	}

	/**
	 * Adds information about called method into trace
	 * 
	 * @param arg a MethodCallArgument that should be stored in Trace
	 */
	public void putMethodCallArgument(MethodCallArgument arg) {
		MethodCallArgumentTraceElement element = new MethodCallArgumentTraceElement(arg);
		_traceStack.add(element);
	}

	/**
	 * Adds information about allocation of specified object into trace
	 * 
	 * @param arg an AllocationArgument that should be stored in Trace
	 */
	public void putAllocationArgument(AllocationArgument arg) {
		AllocationTraceElement element = new AllocationTraceElement(arg);
		_traceStack.add(element);
	}
	
	/**
	 * Retrieves size of the small stack containing certain Trace elements
	 * 
	 * @return an int representing amount of Trace elements
	 */
	public int getTraceStackSize() {
		return _traceStack.size();
	}

	/**
	 * Numbers trace elements whose arguments has equal base representation. 
	 * When there is single element with such base reprsentation call number
	 * is omitted from string representation.
	 */
	public void postProcess() {
		//we reverse trace elements, because they are stored in reversed order (from child to the root).
		Collections.reverse(_traceStack);
		
		// The collector is built after the reverse, so call numbers follow root-to-child order,
		// with the first element near the root numbered 1.
		TraceElementCollector traceElementCollector = new TraceElementCollector(_traceStack);
		updateCallNumbersForArrayIndexes(traceElementCollector);
		updateCallNumbersForMethodCalls(traceElementCollector);
		updateCallNumbersAllocations(traceElementCollector);
	}

	private void updateCallNumbersForArrayIndexes(TraceElementCollector traceElementCollector) {
		List<TraceElementContainer<ArrayIndexesTraceElement>> arrayIndexesGrouped = TraceElementSelector.groupArrayIndexesTraceElement(traceElementCollector.getArrayAccesses());
		for(TraceElementContainer<ArrayIndexesTraceElement> container : arrayIndexesGrouped) {
			updateCallNumbers(container.getElements()); 
		}
	}

	private void updateCallNumbersForMethodCalls(TraceElementCollector traceElementCollector) {
		List<TraceElementContainer<MethodCallArgumentTraceElement>> methodsGrouped = TraceElementSelector.groupMethodCallTraceElements(traceElementCollector.getMethodCalls());
		for(TraceElementContainer<MethodCallArgumentTraceElement> container : methodsGrouped) {
			updateCallNumbers(container.getElements()); 
		}
	}

	private void updateCallNumbersAllocations(TraceElementCollector traceElementCollector) {
		List<TraceElementContainer<AllocationTraceElement>> allocationsGrouped = TraceElementSelector.groupAllocationTraceElement(traceElementCollector.getAllocationTraceElements());
		for(TraceElementContainer<AllocationTraceElement> container : allocationsGrouped) {
			updateCallNumbers(container.getElements()); 
		}	
	}
	
	
	/**
	 * Filters trace elements based on list of conditions from precondition nodes. 
	 * Elements that are not related to any variable in conditions are removed. 
	 * If there are trace elements with the same argument, and even if some of them are not related 
	 * to any condition, removal is performed based on 'callNumber'. So kept are those with higher 'callNumber', 
	 * not lower.
	 * @param conditions Is list of input for trace into it. 
	 * 
	 */
	public void filter(List<Condition> conditions) {
		// A trace element survives only if it matches one of these arguments, and an empty
		// condition list removes every element.
		Set<VariableDescriptionArgument> uniqueSplitedVarDescArgs = UCondition.collectUniqueArgumentsSplitedByParent(conditions);
		List<ITraceElement<?>> output = new ArrayList<ITraceElement<?>>();
		for (ITraceElement<?> element : _traceStack) {
			if (shouldReduce(element, uniqueSplitedVarDescArgs)) {
				continue;
			}
			
			output.add(element);
		}
		
		// The list is replaced rather than changed in place, so a list obtained earlier from
		// getTraceElements keeps the old contents.
		_traceStack = output;
	}
	
	/**
	 * Collects all arguments assigned to trace elements 
	 * @param collector Reducer that reduces arguments into list. Note that methods
	 * return list is the same as list returned by getArguments() method from passed collector.
	 * @return List of arguments assigned to trace elements.
	 */
	public List<Argument> collectAllArguments(IArgumentCollectorVisitor collector) {
		// The arguments are visited in group order: array accesses, then method calls, then
		// allocations, not in trace order.
		TraceElementCollector traceElementCollector = new TraceElementCollector(_traceStack);
		for(ArrayIndexesTraceElement el : traceElementCollector.getArrayAccesses()) {
			el.getArgument().accept(collector);
		}
		
		for(MethodCallArgumentTraceElement el : traceElementCollector.getMethodCalls()) {
			el.getArgument().accept(collector);
		}
		
		for(AllocationTraceElement el : traceElementCollector.getAllocationTraceElements()) {
			el.getArgument().accept(collector);
		}
		
		return collector.getArguments();
	}
	
	private boolean shouldReduce(ITraceElement<?> element, Set<VariableDescriptionArgument> setOfArguments) {
		Argument argToCheck = element.getArgument();
		
		CallableVariableArgument callableArgToCheck = null;
		if(argToCheck instanceof CallableVariableArgument) {
			callableArgToCheck = (CallableVariableArgument) argToCheck;
		}
		
		for(VariableDescriptionArgument varArg : setOfArguments) {
			// An exact match always keeps the element, even when a call number comparison below
			// would reject it.
			if(varArg.equals(argToCheck)){
				return false;
			}
			
			if((callableArgToCheck != null) && ( varArg instanceof CallableVariableArgument)) {
				CallableVariableArgument callableVarArg = (CallableVariableArgument) varArg;
				// A match on name alone keeps the element only when its call number is strictly
				// higher. For example, 2 against 1 is kept, while 1 against 1 or 1 against 2 is
				// dropped.
				if(callableVarArg.equalsIgnoringParametersAndCallNumers(callableArgToCheck)) {
					//the element is kept only when argToCheck has a greater call number
					//than the matching argument from the conditions.
					//example:
					// MyObject myObj = doSomething();
					// if(myObj == null){
					// }
					
					if(callableArgToCheck.getCallNumber() > callableVarArg.getCallNumber()) {
						return false;
					}
				}
			}
		}
		
		// An element that matches no argument is reduced.
		return true;
	}

	/**
	 * This mutates the shared argument objects, so any other holder of the same argument also sees
	 * the new number.
	 */
	private <T extends CallableVarArgTraceElement<?>> void updateCallNumbers(List<T> elements) {
		for (int i = 0; i < elements.size(); i++) {
			CallableVariableArgument element = elements.get(i).getArgument();
			// Call numbers are 1-based in list order; for example, three grouped calls become 1, 2
			// and 3.
			element.setCallNumber(i + 1);
		}
		
		// An empty group does nothing here, and a group of one still gets number 1 but hides it.
		if(elements.size() == 1) {
			//it is redudnat to show call number if there is only single element with such representation.
			elements.get(0).getArgument().setShouldShowCallNumber(false);
		}
	}
	
	/**
	 * Retrieves a List of all elements currently stored in the Trace object
	 * 
	 * @return a List of currently stored ITraceElements
	 */
	public List<ITraceElement<?>> getTraceElements() {
		// This returns the live list, so changes made by callers affect this trace until filter
		// replaces the list.
		return _traceStack;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		for (ITraceElement<?> element : _traceStack) {
			// The hash depends on element order, but equals compares with containsTheSameElements,
			// so the two must stay consistent for hash-based collections.
			hash = 29 * hash + element.hashCode();
		}
		
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Trace)) {
			return false;
		}

		Trace other = (Trace) obj;
		return UCollections.containsTheSameElements(_traceStack, other._traceStack);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("--- trace ---").append(System.lineSeparator());
		for (ITraceElement<?> el : _traceStack) {
			sb.append(el).append(System.lineSeparator());
		}
		
		return sb.toString();
	}
}
