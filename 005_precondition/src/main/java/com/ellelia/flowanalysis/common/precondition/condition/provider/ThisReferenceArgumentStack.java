/*
 * Keeps a last-in, first-out stack of this-reference arguments. Callers can push a new
 * ThisReferenceArgument built from a ThisReference, or any Argument they already hold.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.precondition.argument.ThisReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;

import java.util.Stack;

public class ThisReferenceArgumentStack {
	private Stack<Argument> _stackOfThisReferenceArguments = new Stack<Argument>();

	public Argument createAndPushOnStackThisReferenceArgument(ThisReference thisReference) {
		ThisReferenceArgument thisReferenceArgument = new ThisReferenceArgument(thisReference);
		_stackOfThisReferenceArguments.push(thisReferenceArgument);
		return thisReferenceArgument;
	}

	public void pushOnStackThisReferenceArgument(Argument argument) {
		_stackOfThisReferenceArguments.push(argument);
	}

	public Argument popThisReferenceArgumentFromStack() {
		// An empty stack gives null instead of the EmptyStackException that Stack.pop would throw.
		if (_stackOfThisReferenceArguments.size() == 0) {
			return null;
		}
		return _stackOfThisReferenceArguments.pop();
	}

	public Argument peekThisReferenceArgumentFromStack() {
		// Same empty-stack rule as pop, but the top element stays on the stack.
		if (_stackOfThisReferenceArguments.size() == 0) {
			return null;
		}
		return _stackOfThisReferenceArguments.peek();
	}
}
