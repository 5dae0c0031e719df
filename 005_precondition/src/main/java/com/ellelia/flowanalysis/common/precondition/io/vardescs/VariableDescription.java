/*
 * A variable description holding name, signature, kind and type strings, which it writes as a JSON
 * object with the fields name, sig, kind and type in that order. equals compares all four strings,
 * while hashCode uses only name, kind and type; equal objects still hash alike. Ordering looks
 * only at name and type, so compareTo can return 0 for two descriptions that equals treats as
 * different.
 */
package com.ellelia.flowanalysis.common.precondition.io.vardescs;

import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

public class VariableDescription implements IJSONWritable, Comparable<VariableDescription> {
	protected String _sName;
	protected String _sSig;
	protected String _sKind;
	protected String _sType;

	/**
	 * The parameter order is name, kind, type, signature, which differs from the field order. Each
	 * value is stored as whatever the global string pool returns for it.
	 */
	public VariableDescription(String sName, String sKind, String sType, String signature) {
		_sName = GlobalObjectPools.INSTANCE.strings().get(sName);
		_sKind = GlobalObjectPools.INSTANCE.strings().get(sKind);
		_sType = GlobalObjectPools.INSTANCE.strings().get(sType);
		_sSig = GlobalObjectPools.INSTANCE.strings().get(signature);
	}

	@Override
	public void write(String indent, Writer writer, int arrayElementId) throws IOException {
		writeStartObj(indent, writer);
		String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", _sName) + ",\n");
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("sig", _sSig) + ",\n");
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("kind", _sKind) + ",\n");
		// The last field has no trailing comma, which keeps the JSON object valid.
		writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("type", _sType));
		writeEndObj(indent, writer);
	}

	@Override
	public int compareTo(VariableDescription o) {
		String sThisKey = getCompareKey();
		String sOtherKey = o.getCompareKey();

		// Keys take the form "name | type", so "a | int" sorts before "b | int", and the same name
		// sorts by type.
		return sThisKey.compareTo(sOtherKey);
	}

	protected String getCompareKey() {
		return _sName + " | " + _sType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_sName, _sKind, _sType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableDescription)) {
			return false;
		}

		VariableDescription other = (VariableDescription) obj;
		return _sName.equals(other._sName) && _sKind.equals(other._sKind) && _sType.equals(other._sType)
				&& _sSig.equals(other._sSig);
	}
}
