/*
 * Represents reading a field on a parent variable argument, wrapping the FieldAccess lvalue. Its
 * name and signature are the bare field name. getNameWithParent writes "p->f" when the parent is a
 * pointer dereference and defers to the base class otherwise. Correctness, lvalue containment and
 * equality all chain to the parent, while equality and hashing compare the accessed field rather
 * than the whole FieldAccess.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Objects;

public class FieldAccessArgument extends ParentableVariableArgument {
	private VariableArgument _parent;
	private FieldAccess _fieldAccess;

	public FieldAccessArgument(VariableArgument parent, FieldAccess fieldAccess) {
		_parent = parent;
		_fieldAccess = fieldAccess;
	}

	public FieldAccess getFieldAccess() {
		return _fieldAccess;
	}

	@Override
	public VariableArgument getParent() {
		return _parent;
	}

	/**
	 * Replacing the parent changes equals and hashCode, so this must not run while the argument is
	 * a key in a hash-based collection.
	 */
	public void setParent(VariableArgument parent) {
		_parent = parent;
	}

	@Override
	public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
		// The parent goes through the clone map so a parent shared by several arguments stays
		// shared in the copy; the FieldAccess object itself is reused.
		return new FieldAccessArgument(UDeepCloning.getClone(clones, _parent), _fieldAccess);
	}

	@Override
	public IModelGeneralType getType() {
		return _fieldAccess.getType();
	}

	@Override
	public String getKind() {
		return "FieldAccess"; //$NON-NLS-1$
	}

	@Override
	public String getVariableDescriptionType() {
		return getThisArgumentDescriptionType();
	}

	@Override
	public String getSignature() {
		return _fieldAccess.getField().getName();
	}

	@Override
	public String getName() {
		return _fieldAccess.getField().getName();
	}

	@Override
	public String getNameWithParent() {
		// With a pointer-dereference parent, the dereference node is skipped and its own parent is
		// named. A field f reached through pointer p therefore prints as "p->f".
		if (_parent instanceof PointerDerefArgument) {
			StringBuilder presentation = new StringBuilder();
			String sPointerParentName = UArgument.getNameWithParent(((PointerDerefArgument) _parent).getParent());
			presentation.append(sPointerParentName);
			presentation.append("->"); //$NON-NLS-1$
			presentation.append(_fieldAccess.getField().getName());
			return presentation.toString();
		}
		return super.getNameWithParent();
	}

	@Override
	public boolean isCorrect() {
		return _parent.isCorrect();
	}

	@Override
	public boolean contains(ILValue value) {
		// This matches when the lvalue equals this very field access or appears anywhere along the
		// parent chain.
		return value.equals(_fieldAccess) || _parent.contains(value);
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitFieldAccessArgument(this);
	}

	@Override
	public int hashCode() {
		// Only the field of the FieldAccess is hashed, consistent with equals. Two access
		// expressions for the same field on equal parents therefore count as one argument.
		return Objects.hash(_parent, _fieldAccess.getField());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FieldAccessArgument)) {
			return false;
		}

		final FieldAccessArgument other = (FieldAccessArgument) obj;

		return other._parent.equals(_parent) && other._fieldAccess.getField().equals(_fieldAccess.getField());
	}
}
