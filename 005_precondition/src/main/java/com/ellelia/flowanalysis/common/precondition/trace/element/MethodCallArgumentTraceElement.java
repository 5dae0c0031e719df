/*
 * Wraps a method call argument as a trace element. Trace adds one for each call it records and
 * renumbers them in postProcess. It prints as a JSON object with the call's used name and its
 * parameters as presentation strings, and it deep-clones by cloning the wrapped argument.
 */
package com.ellelia.flowanalysis.common.precondition.trace.element;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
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
 * Equality and hashing come from the base class, which compares only the wrapped argument.
 */
public class MethodCallArgumentTraceElement extends CallableVarArgTraceElement<MethodCallArgument> {

	public MethodCallArgumentTraceElement(MethodCallArgument mcArg) {
		super(mcArg);
	}

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		// The argument's clone is taken from the shared map before this element is registered.
		MethodCallArgumentTraceElement clone = new MethodCallArgumentTraceElement(UDeepCloning.getClone(clones, getArgument()));
		clones.put(this, clone);
		return clone;
	}

	@Override
	public void write(String sIndent, Writer writer, int nArrayElementId) throws IOException {
		writeStartObj(sIndent, writer);
		String sNextIndent = UPreconditionJSONWriter.getNextIndent(sIndent);
		// A comma follows the name because the parameters field is always written after it.
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", getArgument().getVarUsedName()) + ",\n");
		
		// The parameters become their presentation strings, in order, and a call with no arguments
		// writes an empty array.
		List<String> parameters = new ArrayList<>();
		for(Argument param : getArgument().getParams()) {
			parameters.add(param.getPresentation());
		}
		
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringArrayInLineField("parameters", parameters));
		writeEndObj(sIndent, writer);
	}

	@Override
	public void accept(ITraceElementVisitor visitor) {
		visitor.visitMethodCallTraceElement(this);
	}
}
