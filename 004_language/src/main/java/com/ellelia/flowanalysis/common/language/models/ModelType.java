/*
 * ModelType describes a type known only by its fully qualified name string. Its name, package,
 * identifier, equality, hash and string form all come from that one string. Package and simple
 * name are split out using the '.', '$' and '+' separators. Supertypes, type parameters and
 * annotations come back as empty arrays and isBinary reports true, while fields, methods, project,
 * flags and several other queries throw UnsupportedOperationException. isAssignableFrom checks
 * this name against the argument's own name, its project's root type and its supertypes.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;

import java.io.Serializable;

/**
 * Basic implementation of a type.
 * 
 */
public class ModelType implements IModelType, Serializable {
    /**
     * The name is stored as given; hashCode tolerates null, but getName, equals and
     * isAssignableFrom dereference it.
     */
    public ModelType(String sFullyQualifiedName) {

        _sFullyQualifiedName = sFullyQualifiedName;
    }

    private static final long serialVersionUID = 1L;

    private final String _sFullyQualifiedName;

    /**
     * Splits package segments; getName falls back to it only when neither nested-type separator
     * occurs.
     */
    private static final char _PACKAGE_SEPARATOR = '.';
    /**
     * Nested-type separator in .NET-style names such as Ns.Outer+Inner.
     */
    private static final char _DOTNET_NESTED_TYPE_SEPARATOR = '+';
    /**
     * Nested-type separator in Java binary names such as a.b.Outer$Inner; getName and getPackage
     * check it before '+'.
     */
    private static final char _JAVA_NESTED_TYPE_SEPARATOR = '$';

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getAllSupertypes()
     */
    public IModelType[] getAllSupertypes() {
        // With no supertypes, isAssignableFrom given a ModelType argument cannot match through its
        // supertype loop.
        return IModelType.EMPTY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#getFields()
     */
    public IModelField[] getFields() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#
     * getFullyQualifiedName()
     */
    public final String getFullyQualifiedName() {
        return _sFullyQualifiedName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getMethod(java.lang
     * .String, java.lang.String)
     */
    public IModelMethod getMethod(String name, String methodSignature) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getMethods()
     */
    public IModelMethod[] getMethods() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#getName()
     */
    public final String getName() {
        return getName(_sFullyQualifiedName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#getPackage()
     */
    public IModelPackage getPackage() {
        // A new anonymous package object is built on each call; getName is its only working
        // method, and it parses the package from this type's name.
        return new IModelPackage() {
            private static final long serialVersionUID = -8423389882571055668L;

            public String getIdentifier() {
                throw new UnsupportedOperationException();
            }

            public ILanguageDialect getLanguageDialect() {
                throw new UnsupportedOperationException();
            }

            public IModelProject getProject() {
                throw new UnsupportedOperationException();
            }

            public String getName() {
                return ModelType.getPackage(_sFullyQualifiedName);
            }

            public void processElement(ILanguageElementProcessor languageElementProcessor) {
                throw new UnsupportedOperationException();
            }

            public String getUniqueKey() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getSupertypes()
     */
    public IModelType[] getSupertypes() {
        throw new UnsupportedOperationException();
    }

    public String getTypeQualifiedName() {
        // Always empty, whatever the fully qualified name holds.
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#
     * isAssignableFrom
     * (com.ellelia.flowanalysis.common.language.IModelType)
     */
    public boolean isAssignableFrom(IModelType type) {
        // Exact name match succeeds first, before any call on the argument's project.
        if (_sFullyQualifiedName.equals(type.getFullyQualifiedName())) {
            return true;
        }

        // Every type counts as assignable to its project's root type. If the argument is a plain
        // ModelType with a different name, its getProject throws UnsupportedOperationException at
        // this point.
        if (_sFullyQualifiedName.equals(type.getProject().getRootType().getFullyQualifiedName())) {
            return true;
        }

        // Supertypes are matched by fully qualified name only, so a distinct object with the same
        // name still counts.
        IModelType[] allSupertypes = type.getAllSupertypes();
        for (int i = 0; i < allSupertypes.length; i++) {
            if (allSupertypes[i].getFullyQualifiedName().equals(_sFullyQualifiedName)) {
                return true;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getTypeParameter
     * (java.lang.String)
     */
    public IModelTypeParameter getTypeParameter(String name) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getTypeParameters()
     */
    public IModelTypeParameter[] getTypeParameters() {
        return IModelTypeParameter.EMPTY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#getDeclaringType()
     */
    public IModelType getDeclaringType() {

        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#getFlags()
     */
    public long getFlags() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#isBinary()
     */
    public boolean isBinary() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.language.IModelType#getIdentifier()
     */
    public final String getIdentifier() {
        return _sFullyQualifiedName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelElement#getLanguageDialect
     * ()
     */
    public ILanguageDialect getLanguageDialect() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelElement#getProject()
     */
    public IModelProject getProject() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.language.IModelType#toGeneralType()
     */
    public IModelGeneralType toGeneralType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing runtime classes means a subclass instance never equals a ModelType with the
        // same name, which keeps equals symmetric.
        if (obj != null && getClass().equals(obj.getClass())) {
            ModelType other = (ModelType) obj;
            return _sFullyQualifiedName.equals(other._sFullyQualifiedName);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Falls back to identity hashing when no name was given.
        if (_sFullyQualifiedName != null) {
            return _sFullyQualifiedName.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public final String toString() {
        return _sFullyQualifiedName;
    }

    /**
     * The last '$' wins, then the last '+', then the last '.'. For a.b.Outer$Inner$Deep the last
     * '$' gives Deep; for a.b.C the last '.' gives C. With no separator the index stays -1, so
     * substring(0) returns the whole string.
     */
    protected String getName(String sFullyQualifiedName) {
        int index = sFullyQualifiedName.lastIndexOf(_JAVA_NESTED_TYPE_SEPARATOR);
        if (index == -1) {
            index = sFullyQualifiedName.lastIndexOf(_DOTNET_NESTED_TYPE_SEPARATOR);
        }
        if (index == -1) {
            index = sFullyQualifiedName.lastIndexOf(_PACKAGE_SEPARATOR);
        }

        return sFullyQualifiedName.substring(index + 1);
    }

    /**
     * Cuts at the first nested separator, so dots inside nested parts are ignored. For
     * a.b.Outer$Inner the outer name is a.b.Outer, the last '.' is at index 3, and the result is
     * a.b. For Ns.Outer+Inner the result is Ns.
     */
    private static String getPackage(String sFullyQualifiedName) {
        // cut off nested types
        int index = sFullyQualifiedName.indexOf(_JAVA_NESTED_TYPE_SEPARATOR);
        if (index == -1) {
            index = sFullyQualifiedName.indexOf(_DOTNET_NESTED_TYPE_SEPARATOR);
        }
        String sExternalTypeName = (index != -1) ? sFullyQualifiedName.substring(0, index) : sFullyQualifiedName;

        // get the external type package
        index = sExternalTypeName.lastIndexOf(_PACKAGE_SEPARATOR);
        // A top-level name such as Foo has no '.', so the package is the empty string.
        if (index == -1) {
            // no package
            return "";
        }
        // The index lies inside the outer-type prefix, so cutting the full name there gives the
        // same text as cutting the outer name.
        return sFullyQualifiedName.substring(0, index);
    }

    /**
     * Visiting is not supported for name-only types.
     */
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
        throw new UnsupportedOperationException();
    }

    /**
     * No unique key can be built from the name alone here; callers get
     * UnsupportedOperationException.
     */
    public String getUniqueKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always the shared empty array, never null.
     */
    public IModelAnnotation[] getAnnotations() {
        return IModelAnnotation.EMPTY;
    }
}
