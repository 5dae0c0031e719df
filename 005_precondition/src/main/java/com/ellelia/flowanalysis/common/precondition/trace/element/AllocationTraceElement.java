/*
 * Wraps an allocation argument as a trace element, so a Trace can group and number it and visitors
 * can reach it through their allocation callback. It prints as a JSON object with the used name
 * and the presentation strings of the allocation's parameters, and deep-clones by cloning the
 * wrapped argument.
 */
package com.ellelia.flowanalysis.common.precondition.trace.element;

import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.precondition.trace.visitor.ITraceElementVisitor;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class represents a trace element for allocation i.e.: Object obj.
 *
 */
public class AllocationTraceElement extends CallableVarArgTraceElement<AllocationArgument> {

	/**
	 * Holds the same reference that is passed to the base constructor, so it matches
	 * getArgument(); write reads it directly.
	 */
	private AllocationArgument _allocationArgument;
	
	/**
	 * Constructor of the AllocationTraceElement
	 * 
	 * @param allocationArgument the AllocationArgument wrapped by the
	 * current object
	 */
	public AllocationTraceElement(AllocationArgument allocationArgument) {
		super(allocationArgument);
		_allocationArgument = allocationArgument;
	}
	
	@Override
	public void write(String sIndent, Writer writer, int nArrayElementId)  throws IOException {
		writeStartObj(sIndent, writer);
		String sNextIndent = UPreconditionJSONWriter.getNextIndent(sIndent);
		// The trailing comma and newline separate the name field from the parameters field that
		// always follows, and writeEndObj adds the newline before the closing brace.
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", _allocationArgument.getVarUsedName()) + ",\n");
		
		// Each parameter is reduced to its presentation string, and the strings are written as one
		// inline array; an allocation without parameters gives an empty list.
		List<String> parameters = new ArrayList<>();
		for(Argument param : _allocationArgument.getParams()) {
			parameters.add(param.getPresentation());
		}
		
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringArrayInLineField("parameters", parameters));
		writeEndObj(sIndent, writer);
	}
	
	@Override
	public void accept(ITraceElementVisitor visitor) {
		visitor.visitAllocationTraceElement(this);
	}

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		// The argument is cloned through the same shared map that the rest of the graph uses, and
		// this element is registered in it only after that clone is obtained.
		AllocationTraceElement clone = new AllocationTraceElement(UDeepCloning.getClone(clones, _allocationArgument));
		clones.put(this, clone);
		return clone;
	}
}
