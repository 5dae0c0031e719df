package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.BitSet;

/**
 * Class representing complete descriptor of method or analyzed element described/defined in model.
 */
public class ModelMethodDescriptor extends MethodDescriptor implements IModelDescriptor {

    private static final long serialVersionUID = -2862741217856740490L;

    /**
     * @param aspect analysis model id for which descriptor is created
     * @param affectedParameters affected parameters
     */
    public ModelMethodDescriptor(ModelAspectId aspect, BitSet affectedParameters) {
        this(aspect, affectedParameters, false, false);
    }

    /**
     * @param aspect analysis model id for which descriptor is created
     * @param bReturnValueAffected if return value is affected
     * @param bThisValueAffected if this value is affected
     */
    public ModelMethodDescriptor(ModelAspectId aspect, boolean bReturnValueAffected, boolean bThisValueAffected) {
        this(aspect, _NO_AFFECTED_PARAMETERS, bReturnValueAffected, bThisValueAffected);
    }

    /**
     * @param aspect
     * @param affectedParameters
     * @param bReturnValueAffected
     * @param bThisValueAffected
     */
    public ModelMethodDescriptor(ModelAspectId aspect, BitSet affectedParameters, boolean bReturnValueAffected, boolean bThisValueAffected) {
        // The bit set is turned into per-parameter descriptors before the general constructor is
        // called.
        this(aspect, getLValueDescriptors(affectedParameters), getLValueDescriptor(bReturnValueAffected), getLValueDescriptor(bThisValueAffected));
    }

    /**
     * @param aspect
     * @param aAffectedParameters
     * @param returnValueAffected
     * @param thisValueAffected
     */
    public ModelMethodDescriptor(ModelAspectId aspect, LValueDescriptor[] aAffectedParameters, LValueDescriptor returnValueAffected, LValueDescriptor thisValueAffected) {
        this(aspect, new SimpleLValueDescriptorsProvider(aAffectedParameters), returnValueAffected, thisValueAffected);
    }

    /**
     * @param aspect
     * @param affectedParameters
     * @param returnValueAffected
     * @param thisValueAffected
     */
    public ModelMethodDescriptor(ModelAspectId aspect, ILValueDescriptorsProvider affectedParameters, LValueDescriptor returnValueAffected, LValueDescriptor thisValueAffected) {
        super(affectedParameters, returnValueAffected, thisValueAffected);
        _aspect = aspect;
    }

    /**
     * @return analysis model id for which this descriptor is created
     */
    @Override
    public final ModelAspectId getModelAspectId() {
        return _aspect;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // The cast assumes super.equals returns false for objects that are not
        // ModelMethodDescriptors.
        return super.equals(obj) && _aspect.equals(((ModelMethodDescriptor)obj)._aspect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return 37 * super.hashCode() + _aspect.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return _aspect + ": " + super.toString(); //$NON-NLS-1$
    }

    /**
     * Merge other model descriptor to this one.
     *
     * @param other
     * @param definedMethod
     * @return merged descriptor
     * @throws ModelRedefinitionException if other model descriptor cannot be merged with this one
     */
    @Override
    public IModelDescriptor merge(IModelDescriptor other, IModelMethod definedMethod) throws ModelRedefinitionException {
        // Aspects are compared by reference, so only descriptors for the same aspect instance
        // merge; anything else throws.
        if (_aspect == other.getModelAspectId() && other instanceof ModelMethodDescriptor) {
            ModelMethodDescriptor otherM = (ModelMethodDescriptor)other;
            LValueDescriptor returnValueDescriptor = LValueDescriptor.merge(getReturnedValueDescriptor(), otherM.getReturnedValueDescriptor());
            LValueDescriptor thisValueDescriptor = LValueDescriptor.merge(getThisValueDescriptor(), otherM.getThisValueDescriptor());
            int maxAfectedIndex = -1;
            // Only parameter indices 0 to 19 are scanned, so effects on later parameters are
            // dropped from the result.
            for (int i = 0; i < 20; i++) {
                // finding max index of affected parameter
                if (getParameterDescriptor(i).areAnyAffected() || otherM.getParameterDescriptor(i).areAnyAffected()) {
                    maxAfectedIndex = i;
                }
            }
            // The array is trimmed after the highest affected index; with none affected it is
            // empty, and only the return and this descriptors are kept.
            LValueDescriptor[] aParametersDescriptors = new LValueDescriptor[maxAfectedIndex + 1];
            for (int i = 0; i < aParametersDescriptors.length; i++) {
                aParametersDescriptors[i] = LValueDescriptor.merge(getParameterDescriptor(i), otherM.getParameterDescriptor(i));
            }
            return new ModelMethodDescriptor(_aspect, aParametersDescriptors, returnValueDescriptor, thisValueDescriptor);
        }
        throw new ModelRedefinitionException(definedMethod, other, this);
    }

    /**
     * Analysis model identifier.
     */
    private final ModelAspectId _aspect;

    /**
     * Shared empty set; constructors that take it must not change it.
     */
    private static final BitSet _NO_AFFECTED_PARAMETERS = new BitSet();

    /**
     * Static empty descriptor of the terminator model.
     */
    public static final IModelDescriptor TERMINATOR_DESCRIPTOR = new ModelMethodDescriptor(ModelAspectId.TERMINATOR_MODEL, false, false);

    /**
     * @param aspectId
     * @return descriptor with empty values (no affected or sanitizing effect)
     */
    public static ModelMethodDescriptor createEmptyModelMethodDescriptor(ModelAspectId aspectId) {
        return new ModelMethodDescriptor(aspectId, new BitSet());
    }

    /**
     * @param aspectId
     * @return descriptor which might have any kind of values
     */
    public static ModelMethodDescriptor createAnyModelMethodDescriptor(ModelAspectId aspectId) {
        // Every parameter position, the return value and this are all treated as affected.
        return new ModelMethodDescriptor(aspectId, new ILValueDescriptorsProvider() {
            private static final long serialVersionUID = 3139146324537753653L;

            @Override
            public LValueDescriptor getDescriptor(int position) {
                return LValueDescriptor.AFFECTED;
            }
        }, LValueDescriptor.AFFECTED, LValueDescriptor.AFFECTED);
    }

}
