/*
 * Singleton placeholder for an argument whose value could not be determined. It prints as
 * "unknown" and always reports itself incorrect, so composites that check their parts, such as
 * ComplexArgument, report incorrect too.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.NonVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class InvalidArgument extends NonVariableArgument {
	/**
	 * The private constructor keeps INSTANCE as the only object; cloning returns it and equality
	 * is by identity.
	 */
	private InvalidArgument() {
	}

	@Override
	public Argument createCloneObject(IdentityHashMap clones) {
		return this;
	}

	@Override
	public String getPresentation() {
		return "unknown"; //$NON-NLS-1$
	}

	@Override
	public boolean isCorrect() {
		return false;
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitInvalidArgument(this);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == this);
	}

	public final static InvalidArgument INSTANCE = new InvalidArgument();
}
