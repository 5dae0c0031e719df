/*
 * Describes, per method, which parts of its parameters, returned value and receiver a model
 * affects. Each part is an immutable LValueDescriptor of three flags: the value itself, one
 * dereference, and two dereferences. Five shared constants cover the common combinations, and
 * getDescriptor and merge return them where they can.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.io.Serializable;

/**
 * Complex method attribute interface implemented by specific languages.
 */
public interface IMethodDescriptor {
	/**
	 * Each accessor returns the descriptor for one part of a call: a parameter by position, the
	 * returned value, or the receiver.
	 */
	public LValueDescriptor getParameterDescriptor(int position);
	public LValueDescriptor getReturnedValueDescriptor();
	public LValueDescriptor getThisValueDescriptor();
	
	/**
	 * describes which parts of a value are affected
	 */
	public static final class LValueDescriptor implements Serializable {
		/**
		 * Private, so instances come only from the constants, merge and deserialization.
		 */
		private LValueDescriptor(final boolean bAffected, final boolean bDerefAffected, final boolean bDoubleDerefAffected) {
			_bAffected = bAffected;
			_bDerefAffected = bDerefAffected;
			_bDoubleDerefAffected = bDoubleDerefAffected;
		}
		
		private static final long serialVersionUID = -3438506359696004295L;
		private final boolean _bAffected;
		private final boolean _bDerefAffected;
		private final boolean _bDoubleDerefAffected;

		public boolean isAffected() {
			return _bAffected;
		}
		
		public boolean isDerefAffected() {
			return _bDerefAffected;
		}

		public boolean isDoubleDerefAffected() {
			return _bDoubleDerefAffected;
		}

		public boolean areAnyAffected() {
			return _bAffected || _bDerefAffected || _bDoubleDerefAffected;
		}
		
		@Override
		public String toString() {
			// Letter codes: B for value and deref, A for value only; the double-deref flag shows
			// as DD only when neither other flag is set.
			if(isAffected()) {
				return isDerefAffected() ? "B" : "A";
			}

			if(isDerefAffected()) {
				return "D";
			}

			if(isDoubleDerefAffected()) {
				return "DD";
			}

			return "N";
		}
		
		/**
		 * Maps two flags onto one of four shared constants without allocating; the double-deref
		 * flag always ends up clear, e.g. (false, true) gives DEREF_AFFECTED.
		 */
		public final static LValueDescriptor getDescriptor(final boolean affected, final boolean derefAffected) {
			return affected ? (derefAffected ? BOTH_AFFECTED : AFFECTED) : (derefAffected ? DEREF_AFFECTED : NOT_AFFECTED); 
		}
		
		/**
		 * Flags are ORed. If either side has double deref and another flag is also set, a new
		 * descriptor is built, e.g. DEREF_AFFECTED with DOUBLE_DEREF_AFFECTED gives (false, true,
		 * true); otherwise a shared constant is reused. Neither argument may be null.
		 */
		public static LValueDescriptor merge(final LValueDescriptor first, final LValueDescriptor second) {
			final boolean bAffected = first.isAffected() || second.isAffected();
			final boolean bDerefAffected = first.isDerefAffected() || second.isDerefAffected();
			if(first.isDoubleDerefAffected() || second.isDoubleDerefAffected()) {
				return (bAffected || bDerefAffected) ? new LValueDescriptor(bAffected, bDerefAffected, true) : DOUBLE_DEREF_AFFECTED;
			}
			return getDescriptor(bAffected, bDerefAffected);
		}
		
		public final static LValueDescriptor NOT_AFFECTED = new LValueDescriptor(false, false, false);
		public final static LValueDescriptor AFFECTED = new LValueDescriptor(true, false, false);
		public final static LValueDescriptor BOTH_AFFECTED = new LValueDescriptor(true, true, false);
		public final static LValueDescriptor DEREF_AFFECTED = new LValueDescriptor(false, true, false);
		public final static LValueDescriptor DOUBLE_DEREF_AFFECTED = new LValueDescriptor(false, false, true);
		public final static LValueDescriptor[] EMPTY = new LValueDescriptor[0];
		
		/**
		 * Swaps a deserialized copy for the shared constant, so identity comparison with the
		 * constants keeps working; a merged double-deref descriptor with other flags has no
		 * constant and stays as read.
		 */
		protected Object readResolve() {
			return _bDoubleDerefAffected ? ((_bAffected || _bDerefAffected) ? this : DOUBLE_DEREF_AFFECTED) : getDescriptor(_bAffected, _bDerefAffected);
		}
		
	}
	
	/**
	 * Serializable source of descriptors looked up by index; subclasses decide what each index
	 * means.
	 */
	public static abstract class ILValueDescriptorsProvider implements Serializable {
		private static final long serialVersionUID = -2964089593736847091L;
		
		public abstract LValueDescriptor getDescriptor(int index);
	}

}
