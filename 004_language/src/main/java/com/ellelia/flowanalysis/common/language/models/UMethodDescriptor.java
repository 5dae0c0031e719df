/*
 * Supplies shared descriptors that say which values a method call affects: each parameter, the
 * returned value and the receiver. The constants give the same answer for every position.
 * getParametersAfectedDescriptor builds a descriptor that marks only the listed parameter indexes
 * as affected. Callers reach that method through the singleton INSTANCE, because the per-index
 * descriptor is an inner class and needs an enclosing instance.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor.ILValueDescriptorsProvider;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor.LValueDescriptor;

public final class UMethodDescriptor {

    /**
     * Reports NOT_AFFECTED for the receiver, the returned value and every parameter index.
     */
    public static final IMethodDescriptor EMPTY_DESCRIPTOR = new IMethodDescriptor() {

        public LValueDescriptor getParameterDescriptor(int parameterIndex) {
            return LValueDescriptor.NOT_AFFECTED;
        }

        public LValueDescriptor getReturnedValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

        public LValueDescriptor getThisValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

    };

    /**
     * Reports AFFECTED for the receiver, the returned value and every parameter index.
     */
    public static final IMethodDescriptor ALL_DESCRIPTOR = new IMethodDescriptor() {

        public LValueDescriptor getParameterDescriptor(int parameterIndex) {
            return LValueDescriptor.AFFECTED;
        }

        public LValueDescriptor getReturnedValueDescriptor() {
            return LValueDescriptor.AFFECTED;
        }

        public LValueDescriptor getThisValueDescriptor() {
            return LValueDescriptor.AFFECTED;
        }

    };

    /**
     * Every parameter index is AFFECTED, while the returned value and the receiver are not.
     */
    public static final IMethodDescriptor PARAMETERS_AFFECTED_DESCRIPTOR = new IMethodDescriptor() {

        public LValueDescriptor getParameterDescriptor(int parameterIndex) {
            return LValueDescriptor.AFFECTED;
        }

        public LValueDescriptor getReturnedValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

        public LValueDescriptor getThisValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

    };

    /**
     * Gives the same answer for every position, whatever the index.
     */
    public static final ILValueDescriptorsProvider ALL_AFFECTED = new ILValueDescriptorsProvider() {

        private static final long serialVersionUID = -2624013118215861308L;

        public LValueDescriptor getDescriptor(int position) {
            return LValueDescriptor.AFFECTED;
        }

    };

    public static final ILValueDescriptorsProvider ALL_NOT_AFFECTED = new ILValueDescriptorsProvider() {

        private static final long serialVersionUID = 3537900132387234828L;

        public LValueDescriptor getDescriptor(int position) {
            return LValueDescriptor.NOT_AFFECTED;
        }

    };

    /**
     * Marks every position as DEREF_AFFECTED rather than plain AFFECTED.
     */
    public static final ILValueDescriptorsProvider ALL_DEREF_AFFECTED = new ILValueDescriptorsProvider() {

        private static final long serialVersionUID = 3931679410798170907L;

        public LValueDescriptor getDescriptor(int position) {
            return LValueDescriptor.DEREF_AFFECTED;
        }

    };

    /**
     * Indexes are compared exactly, and the array is stored by reference, so later changes to the
     * caller's array change the answers.
     */
    public IMethodDescriptor getParametersAfectedDescriptor(
            int[] affectedIndexes) {
        return this.new ParametersAfectedDescriptor(affectedIndexes);
    }

    /**
     * The constructor is private, so this single instance is the only way to call
     * getParametersAfectedDescriptor.
     */
    public static final UMethodDescriptor INSTANCE = new UMethodDescriptor();

    private UMethodDescriptor() {
    }

    private class ParametersAfectedDescriptor implements IMethodDescriptor {

        private int[] _affectedIndexes;

        public ParametersAfectedDescriptor(int[] affectedIndexes) {
            this._affectedIndexes = affectedIndexes;
        }

        /**
         * Does a linear scan over the indexes, so duplicate indexes are harmless and an empty
         * array affects nothing. With {0, 2}, index 2 gives AFFECTED and index 1 gives
         * NOT_AFFECTED.
         */
        public LValueDescriptor getParameterDescriptor(int parameterIndex) {
            for (int i = 0; i < _affectedIndexes.length; i++) {
                if (_affectedIndexes[i] == parameterIndex) {
                    return LValueDescriptor.AFFECTED;
                }
            }

            return LValueDescriptor.NOT_AFFECTED;
        }

        /**
         * Like PARAMETERS_AFFECTED_DESCRIPTOR, the returned value and the receiver are never
         * affected here; only the parameter check is narrowed to the listed indexes.
         */
        public LValueDescriptor getReturnedValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

        public LValueDescriptor getThisValueDescriptor() {
            return LValueDescriptor.NOT_AFFECTED;
        }

    }

}
