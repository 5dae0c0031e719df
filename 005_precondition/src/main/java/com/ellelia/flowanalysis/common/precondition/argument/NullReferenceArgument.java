/*
 * Singleton argument standing for the null reference, presented as "null" and always correct. The
 * constructor is private, so INSTANCE is the only object; cloning returns it, and equality and
 * hashing use identity.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.NonVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class NullReferenceArgument extends NonVariableArgument {
	private NullReferenceArgument() {
	}

	@Override
	public Argument createCloneObject(IdentityHashMap clones) {
		return this;
	}

	/**@implNote must not return null*/
	@Override
	public String getPresentation() {
		return "null";
	}

	@Override
	public boolean isCorrect() {
		return true;
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitNullReferenceArgument(this);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == this);
	}

	/**
	 * Because equals is identity-based, any null argument must be this object to compare equal to
	 * another.
	 */
	public final static NullReferenceArgument INSTANCE = new NullReferenceArgument();
}
