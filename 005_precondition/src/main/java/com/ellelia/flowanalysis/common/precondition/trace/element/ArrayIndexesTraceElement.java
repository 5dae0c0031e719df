/*
 * Wraps an array element access argument as a trace element. It prints as a JSON object with the
 * array's used name and the presentation of its index argument, and it is dispatched to the
 * visitor's array-index callback.
 */
package com.ellelia.flowanalysis.common.precondition.trace.element;

import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.precondition.trace.visitor.ITraceElementVisitor;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.IOException;
import java.io.Writer;

/**
 * Class represents a trace element for arrays i.e.: arr[0][0].
 *
 */
public class ArrayIndexesTraceElement extends CallableVarArgTraceElement<ArrayElementAccessArgumentNew> {

	public ArrayIndexesTraceElement(ArrayElementAccessArgumentNew arrayElementAccessArg) {
		super(arrayElementAccessArg);
	}
	
	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		// Cloning goes through the shared map so that the argument's clone is tied to the same
		// graph, and the new element is registered under this one.
		ArrayIndexesTraceElement clone = new ArrayIndexesTraceElement(UDeepCloning.getClone(clones, getArgument()));
		clones.put(this, clone);
		return clone;
	}

	@Override
	public void write(String sIndent, Writer writer, int nArrayElementId) throws IOException {
		writeStartObj(sIndent, writer);
		String sNextIndent = UPreconditionJSONWriter.getNextIndent(sIndent);
		// The name field ends with a comma because the indexes field always follows it, and the
		// indexes field has none because it is the last field before writeEndObj.
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", getArgument().getVarUsedName()) + ",\n");
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("indexes", getArgument().getIndexArgument().getPresentation()));
		writeEndObj(sIndent, writer);
	}

	public void accept(ITraceElementVisitor visitor) {
		visitor.visitArrayIndexesTraceElement(this);
	}
}
