/*
 * Models a class literal of a given model type as a variable argument, named "T.class" and
 * described as "Class<T>". The wrapped type is set only in the constructor, so cloning returns the
 * same instance, and equality and hashing depend on the type alone. It never contains another
 * argument or lvalue and always reports itself correct.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class ClassTypeArgument extends VariableArgument {
	private IModelGeneralType _type;

	public ClassTypeArgument(IModelGeneralType type) {
		_type = type;
	}

	@Override
	public VariableArgument createCloneObject(IdentityHashMap clones) {
		// The only state is the type given at construction and there is no setter, so sharing this
		// object between the original graph and its clone keeps the clone map consistent.
		return this;
	}

	@Override
	public String getKind() {
		return "Class"; //$NON-NLS-1$
	}

	@Override
	public String getVariableDescriptionType() {
		StringBuilder sb = new StringBuilder();
		sb.append("Class");
		sb.append("<");
		// Example: a type named Foo yields the description "Class<Foo>".
		sb.append(getType().getName());
		sb.append(">");
		return sb.toString();
	}

	@Override
	public IModelGeneralType getType() {
		return _type;
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		sb.append(_type.getName());
		// The name is the type name followed by ".class", so Foo becomes "Foo.class"; getSignature
		// returns the same text.
		sb.append(".").append("class");
		return sb.toString();
	}

	@Override
	public String getSignature() {
		return getName();
	}

	@Override
	public boolean isCorrect() {
		return true;
	}

	@Override
	public boolean contains(Argument argument, boolean bConsiderParameters) {
		return false;
	}

	@Override
	public boolean contains(ILValue value) {
		return false;
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitClassTypeArgument(this);
	}

	@Override
	public int hashCode() {
		return _type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClassTypeArgument)) {
			return false;
		}

		final ClassTypeArgument other = (ClassTypeArgument) obj;
		// Two class literals are equal exactly when their types are equal, which matches hashCode
		// hashing the type alone.
		return (other._type.equals(_type));
	}
}
