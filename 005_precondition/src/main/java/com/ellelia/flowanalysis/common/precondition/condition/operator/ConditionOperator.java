package com.ellelia.flowanalysis.common.precondition.condition.operator;

/**
 * Base for operators shown in precondition text; ordering is by precedence rank, not by
 * presentation.
 */
public abstract class ConditionOperator implements Comparable<ConditionOperator> {
	public ConditionOperator(String sPresentation) {
		_sPresentation = sPresentation;
	}

	public abstract ConditionOperator invert();

	public String getPresentation() {
		// With spacing the operator is padded on both sides, e.g. "throw" becomes " throw ".
		if (shouldAppendSpaceToPresentation()) {
			return getPresentationWithSpace();
		} else {
			return _sPresentation;
		}
	}

	/**
	 * Word-like operators such as instanceof or throw need surrounding spaces to stay readable
	 * when joined to their operands.
	 */
	protected boolean shouldAppendSpaceToPresentation() {
		return true;
	}

	private String getPresentationWithSpace() {
		StringBuilder sb = new StringBuilder();
		sb.append(" "); //$NON-NLS-1$
		sb.append(_sPresentation);
		sb.append(" "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public String toString() {
		return getPresentation();
	}

	/**
	 * @return <ul>
	 * 	<li>{@code > 0} if {@code this} is less than {@code other}</li>
	 * 	<li>{@code = 0} if {@code this} is equal than {@code other}</li>
	 * 	<li>{@code < 0} if {@code this} is greater than {@code other}</li>
	 * 	</ul>
	 */
	@Override
	public int compareTo(ConditionOperator other) {
		// getRank throws for operators it does not know, so both operands must be ranked
		// operators.
		int thisOperatorRank = UConditionOperatorPrecedenceRank.getRank(this);
		int otherOperatorRank = UConditionOperatorPrecedenceRank.getRank(other);
		// A lower rank means higher precedence, so the tighter-binding operator compares as
		// smaller.
		return Integer.compare(thisOperatorRank, otherOperatorRank);
	}

	private String _sPresentation;
}
