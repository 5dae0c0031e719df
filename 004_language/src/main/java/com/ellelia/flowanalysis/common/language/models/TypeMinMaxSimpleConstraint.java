package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigInteger;

/**
 * Simple constraint which is composed of min or max value of given type name
 */
public class TypeMinMaxSimpleConstraint implements ILValueConstraint {

    /** Type of constraint */
    protected ILValueConstraintType _type;

    /** Name of type which min or max value is used  */
    private final String _sTypeName;

    /** Is minimal or maximal boundary of type, TRUE denotes minimal boundary */
    private final boolean _isMin;

    /** Computed instance of LValueSimpleConstraint based on dialect and type name */
    private ILValueConstraint _computedConstraint = null;

    /**
     * Constructor
     * @param type type of constraint
     * @param sTypeName name of primitive type which can be number or character or boolean
     * @param isMin if TRUE, min value of {@code sTypeName} is required, otherwise max value is
     * required
     */
    public TypeMinMaxSimpleConstraint(ILValueConstraintType type, String sTypeName, boolean isMin) {
        _type = type;
        _sTypeName = sTypeName;
        _isMin = isMin;
    }

    /**
     * Returns type name
     * @return type name
     */
    public String getTypeName() {
        return _sTypeName;
    }

    @Override
    public String toString() {
        // Once a dialect has been resolved, the concrete numeric bound is shown instead of the
        // symbolic name.
        if (_computedConstraint != null) {
            return _computedConstraint.toString();
        }
        return _type + _sTypeName + "_" + (_isMin ? "MIN" : "MAX");
    }

    @Override
    public ILValueConstraintType getType() {
        return _type;
    }

    /**
     * Returns computed instance of LValueSimpleConstraint based on {@code dialect} and given type
     * name
     * @param dialect dialect which is used for computation 
     * @return constraint based on {@code dialect} and given type name, or {@code null} if it could not be computed
     */
    public ILValueConstraint getComputedConstraint(ILanguageDialect dialect) {
        // get primitive type based on type name
        for (IModelGeneralType type : dialect.getPrimitives()) {
            // Matching ignores case. The first primitive with a known size wins, and entries whose
            // size is -1 are skipped in favour of later ones.
            if (_sTypeName.equalsIgnoreCase(type.getName())) {
                final int size = type.getSize();
                if (size == -1) { // size of unknown/custom type is -1
                    continue;
                }
                // check if type is unsigned or signed
                final boolean bUnsigned = UModelGeneralType.isUnsigned(type);
                final BigInteger two = BigInteger.ONE.add(BigInteger.ONE);
                final int sizeofByte = dialect.getSizeOfByte();

                // compute value based on {@code _isMin} and unsigned property
                BigInteger value = null;
                if (bUnsigned) {
                    // Size is in bytes and is multiplied by the bits per byte. For size 2 with 8
                    // bits, the unsigned max is 2^16-1 = 65535 and the min is 0.
                    value = _isMin ? BigInteger.ZERO : two.pow(size * sizeofByte).subtract(BigInteger.ONE);
                } else {
                    // Two's-complement range. For size 4 with 8 bits, min is -2^31 = -2147483648
                    // and max is 2^31-1 = 2147483647.
                    value = _isMin ? two.pow(size * sizeofByte - 1).negate() : two.pow(size * sizeofByte - 1).subtract(BigInteger.ONE);
                }
                // value successfully computed, instantiate simple constraint
                _computedConstraint = new LValueSimpleConstraint(_type, value);
                break;
            }
        }
        // The result is cached in the field and is never cleared. If no primitive matches, an
        // earlier result from a prior call or dialect is returned again, or null if there was
        // none.
        return _computedConstraint;
    }

}
