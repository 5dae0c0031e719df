package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class ModelMethod is most important element of model definition and application.
 * It represents method stored in classes models.
 */
public class ModelMethod implements IModelMethod, Serializable {

    /**
     * Use this constant to create {@link IModelMethod} with unknown parameters count.
     */
    public static final int _UNKNOWN_PARAMETERS_COUNT = -1;

    /**
     * Constructor to create {@link IModelMethod} with unknown parameters count.
     *
     * @param methodName method name
     * @param inSubclasses if this method can be called in subclasses
     * @param signature method signature
     */
    public ModelMethod(String methodName, boolean inSubclasses, String signature) {
        // Unknown count with no type names makes the method varargs with no parameter types.
        this(methodName, _UNKNOWN_PARAMETERS_COUNT, inSubclasses, UString.NO_LINES, signature);
    }

    /**
     * @param methodName method name
     * @param parametersCount method parameters count
     * @param inSubclasses if this method can be called in subclasses
     * @param signature method signature
     */
    public ModelMethod(String methodName, int parametersCount, boolean inSubclasses, String signature) {
        this(methodName, parametersCount, inSubclasses, false, signature);
    }

    /**
     * @param methodName method name
     * @param parametersCount method parameters count
     * @param inSubclasses if this method can be called in subclasses
     * @param asParameterTypeNames known parameter general type names
     * @param signature method signature
     */
    public ModelMethod(String methodName, int parametersCount, boolean inSubclasses, String[] asParameterTypeNames, String signature) {
        this(methodName, parametersCount, inSubclasses, false, asParameterTypeNames, signature);
    }

    /**
     * @param methodName method name
     * @param parametersCount method parameters count
     * @param inSubclasses if this method can be called in subclasses
     * @param constructor constructor flag
     * @param signature method signature
     */
    public ModelMethod(String methodName, int parametersCount, boolean inSubclasses, boolean constructor, String signature) {
        this(methodName, parametersCount, inSubclasses, constructor, UString.NO_LINES, signature);
    }


    /**
     * Copy constructor which creates new model method with new name but having same others attributes.
     *
     * @param methodName new method name
     * @param other basic method
     */
    public ModelMethod(String methodName, ModelMethod other) {
        _declaringType = other._declaringType;
        _declaringPackage = other._declaringPackage;
        _sMethodName = methodName;
        _bInstance = other._bInstance;
        _bConstructor = other._bConstructor;
        // Arrays are copied so the parameter types set later on either method do not affect the
        // other.
        int length = other._aParameterGeneralTypes.length;
        _aParameterGeneralTypes = new IModelGeneralType[length];
        System.arraycopy(other._aParameterGeneralTypes, 0, _aParameterGeneralTypes, 0, length);
        length = other._asKnownParameterGeneralTypeNames.length;
        _asKnownParameterGeneralTypeNames = new String[length];
        System.arraycopy(other._asKnownParameterGeneralTypeNames, 0, _asKnownParameterGeneralTypeNames, 0, length);
        _bIsActive = other._bIsActive;
        _flags = other._flags;
        _signature = other._signature;

    }

    /**
     * Base constructor.
     *
     * @param methodName method name
     * @param parametersCount method parameters count
     * @param inSubclasses if this method can be called in subclasses
     * @param constructor constructor flag
     * @param asParameterTypeNames known parameter general type names
     * @param signature method signature
     */
    public ModelMethod(String methodName,
        int parametersCount,
        boolean inSubclasses,
        boolean constructor,
        String[] asParameterTypeNames,
        String signature) {
        _sMethodName = methodName;
        _bInstance = inSubclasses;
        _bConstructor = constructor;
        if (_bInstance) {
            // Flag bit kept for methods that may be defined in subclasses; equals and hashCode
            // compare it too.
            _flags |= UFlags.L_FLAG_VIRTUAL;
        }
        int typeNamesArraySize;
        // Unknown count: the method is flagged varargs and the type names are cut after the last
        // non-null entry, so names {"a", null, "b", null} give a size of 3.
        if (parametersCount == _UNKNOWN_PARAMETERS_COUNT) {
            // unknown parameters count is marked as varargs
            _flags |= UFlags.L_FLAG_VARARGS;
            _aParameterGeneralTypes = IModelGeneralType.EMPTY;
            int lastDefinedIndex = getLastKnownParameterIndex(asParameterTypeNames);
            typeNamesArraySize = lastDefinedIndex + 1;
        } else {
            // Known count: slots start empty until setParameterGeneralTypes fills them, and the
            // names are resized to the count.
            _aParameterGeneralTypes = new IModelGeneralType[parametersCount];
            typeNamesArraySize = parametersCount;
        }
        _asKnownParameterGeneralTypeNames = UString.weakIntern(UString.resize(asParameterTypeNames, typeNamesArraySize));
        _signature = signature;
    }

    /**
     * @return Returns parameter general type names.
     */
    @Override
    public final String[] getParameterGeneralTypeNames() {
        return _asKnownParameterGeneralTypeNames;
    }

    /**
     * @return the array of raw parameter's general type, that is type not referenced to true type-parameter
     *  from declaring type.
     */
    @Override
    public final IModelGeneralType[] getParameterGeneralTypes() {
        return _aParameterGeneralTypes;
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.IModelMethod#getParameterNames()
     */
    @Override
    public final String[] getParameterNames() {
        // Names are not stored, so this returns an array of nulls, one per parameter.
        return new String[_aParameterGeneralTypes.length];
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.IModelMethod#getName()
     */
    @Override
    public final String getName() {
        // A method with no name takes the name of its declaring type; with no type either, a
        // warning is logged and "" is returned.
        if (_sMethodName == null) {
            if (_declaringType != null) {
                return _declaringType.getName();
            }
            Logger.INSTANCE.warn("Method without a name or declaring type found..."); //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
        return _sMethodName;
    }

    @Override
    public IModelGeneralType[] getExceptionGeneralTypes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IModelGeneralType getReturnGeneralType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isConstructor() {
        return _bConstructor;
    }

	/**
	 * A null signature makes getSignature throw instead of returning null.
	 */
	private final String _signature;
    @Override
    public String getSignature() {
    	if (_signature == null) {
    		throw new UnsupportedOperationException();
    	}
		return _signature;
	}
    /**
     * @see com.ellelia.xtest.common.api.IDisplayable#toDisplay()
     */
    @Override
    public String toDisplay() {
        // For example, a method named "foo" is shown as "foo{...}".
        return new StringBuilder(getName()).append('{').append('.').append('.').append('.').append('}').toString();
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.IModelMethod#getDeclaringType()
     */
    @Override
    public final IModelType getDeclaringType() {
        return _declaringType;
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.IModelMethod#getFlags()
     */
    @Override
    public long getFlags() {
        long flags = _flags;
        // Methods that are neither instance methods nor constructors get the static bit added; it
        // is computed here and never stored in _flags.
        if (!_bInstance && !isConstructor()) {
            // static flag
            flags |= UFlags.L_FLAG_STATIC;
        }
        return flags;
    }

    @Override
    public IModelUnit getParentUnit() {
        return null;
    }

    @Override
    public final boolean isBinary() {
        return true;
    }

    @Override
    public final String getIdentifier() {
        return UModelMethod.getFullMethodName(this, true);
    }

    @Override
    public ILanguageDialect getLanguageDialect() {
        return _dialect;
    }

    private static final ILanguageDialect _dialect = DummyLanguageDialect.INSTANCE;

    @Override
    public IModelProject getProject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean exists() {
        return false;
    }

    @Override
    public IModelTypeParameter getTypeParameter(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IModelTypeParameter[] getTypeParameters() {
        return IModelTypeParameter.EMPTY;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IModelMethod)) {
            return false;
        }
        // For two ModelMethods, the subclass flag and stored flags are compared first, then the
        // signature checks that apply to any IModelMethod.
        if (obj instanceof ModelMethod) {
            // optimization
            ModelMethod method = (ModelMethod)obj;
            if (this._bInstance != method._bInstance) {
                return false;
            }
            if (this._flags != method._flags) {
                return false;
            }
        }
        IModelMethod other = (IModelMethod)obj;
        return equalsBySignature(other);
    }

    private boolean equalsBySignature(IModelMethod other) {
        if (!getName().equals(other.getName())) {
            return false;
        }
        if (!UObject.equals(_declaringType, other.getDeclaringType())) {
            return false;
        }
        // Both parameter types and known type names must match; the name arrays have the sizes
        // fixed by the constructor.
        return Arrays.equals(_aParameterGeneralTypes, other.getParameterGeneralTypes()) &&
            Arrays.equals(_asKnownParameterGeneralTypeNames, other.getParameterGeneralTypeNames());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + getName().hashCode();
        // A null declaring type adds nothing to the hash, which matches equals treating two nulls
        // as equal.
        if (_declaringType != null) {
            result = 37 * result + _declaringType.hashCode();
        }
        result = 37 * result + (_bInstance ? 1 : 0);
        result = 37 * result + (int)(_flags ^ (_flags >>> 32));
        result = 37 * result + UArrays.hashCode(_aParameterGeneralTypes);
        result = 37 * result + UArrays.hashCode(_asKnownParameterGeneralTypeNames);
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getName());
        sb.append('[');
        // Varargs methods print "name[...]" and others print the parameter count, for example
        // "foo[2]".
        if (UFlags.isVarargs(getFlags())) {
            sb.append('.').append('.').append('.');
        } else {
            sb.append(_aParameterGeneralTypes.length);
        }
        sb.append(']');
        if (_bInstance) {
            sb.append(',').append("defInSubclasses"); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * @return number of parameters
     */
    public final int getNumberOfParameters() {
        return _aParameterGeneralTypes.length;
    }

    /**
     * @return method state
     */
    public final boolean isActive() {
        return _bIsActive;
    }

    /**
     * @param bIsActive active flag
     */
    public final void setActive(boolean bIsActive) {
        _bIsActive = bIsActive;
    }

    /**
     * @param type declaring type
     */
    public final void setDeclaringType(IModelType type) {
        // Clearing the type resets the constructor flag; otherwise the flag is set when UModels
        // reports the name as a constructor of the type, and once set it stays set.
        _declaringType = type;
        if (_declaringType == null) {
            _bConstructor = false;
        } else if (!_bConstructor) {
            _bConstructor = UModels.isConstructor(_declaringType, _sMethodName);
        }
    }

    /**
     * @param declaringPackage declaring package
     */
    public final void setDeclaringPackage(IModelPackage declaringPackage) {
        _declaringPackage = declaringPackage;
    }

    /**
     * @param aParameterGeneralTypes parameter general types
     */
    public final void setParameterGeneralTypes(IModelGeneralType[] aParameterGeneralTypes) {
        // The array is stored as given, not copied.
        _aParameterGeneralTypes = aParameterGeneralTypes;
    }

    @Override
    public final IModelPackage getPackage() {
        // When a declaring type is set, its package wins over the one set directly.
        return _declaringType == null ? _declaringPackage : _declaringType.getPackage();
    }

    /**
     * Return index of last known parameter.
     *
     * @param asParameterTypeNames parameter type names
     * @return last known parameter index or -1 if none.
     */
    private static int getLastKnownParameterIndex(String[] asParameterTypeNames) {
        // The array must not be null; an empty or all-null array gives -1, so the name array size
        // becomes 0.
        for (int i = asParameterTypeNames.length - 1; i >= 0; i--) {
            if (asParameterTypeNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    // DECLARATIONS

    private IModelType _declaringType = null;
    private IModelPackage _declaringPackage = null;
    private final String _sMethodName;
    private final boolean _bInstance; // indicates if method may be defined in subclasses
    private boolean _bConstructor = false;
    private IModelGeneralType[] _aParameterGeneralTypes;
    private final String[] _asKnownParameterGeneralTypeNames;
    private boolean _bIsActive = true;
    private long _flags = 0L;

    private static final long serialVersionUID = 1L;

    @Override
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUniqueKey() {
        throw new UnsupportedOperationException();
    }


    @Override
    public IModelAnnotation[] getAnnotations() {
        return IModelAnnotation.EMPTY;
    }

    @Override
    public IModelAnnotation[] getParameterAnnotations(int index) {
        return IModelAnnotation.EMPTY;
    }

}
