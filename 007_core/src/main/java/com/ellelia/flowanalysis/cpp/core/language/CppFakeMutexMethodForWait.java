/*
 * Provides a single method object standing for the wait operation on a condition variable, usable
 * wherever an IModelMethod is expected. It has no parameters, return type, package, declaring type
 * or project, reports that it does not exist, and writes nothing when processed. One constant
 * string serves as its name, identifier, signature, display text and unique key. Deserialization
 * maps any copy back to INSTANCE, so identity comparisons keep working.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

/**
 * Fake method representing the wait operation of a condition variable.
 */
public class CppFakeMutexMethodForWait implements IModelMethod
{
    private static final long serialVersionUID = 8529192004260356933L;

    /**
     * Every name-like accessor below returns this constant.
     */
    private static final String _NAME = "FAKE_WAIT_CONDITION_VARIABLE_PARASOFT_METHOD";

    /**
     * The constructor is private, so apart from deserialized copies, INSTANCE is the only
     * instance.
     */
    private CppFakeMutexMethodForWait()
    {
    }

    @Override
    public IModelTypeParameter[] getTypeParameters()
    {
        return IModelTypeParameter.EMPTY;
    }

    @Override
    public IModelTypeParameter getTypeParameter( String sName )
    {
        return null;
    }

    @Override
    public IModelType getDeclaringType()
    {
        // Returns null, because the field being cast is never assigned.
        return (IModelType)_NULL_OBJECT;
    }

    @Override
    public boolean isBinary()
    {
        return false;
    }

    @Override
    public long getFlags()
    {
        return 0;
    }

    public IModelAnnotation[] getAnnotations()
    {
        return IModelAnnotation.EMPTY;
    }

    @Override
    public String getName()
    {
        return _NAME;
    }

    @Override
    public ILanguageDialect getLanguageDialect()
    {
        return CppLanguage.get();
    }

    @Override
    public String getIdentifier()
    {
        return _NAME;
    }

    @Override
    public IModelProject getProject()
    {
        return (IModelProject)_NULL_OBJECT;
    }

    @Override
    public String getUniqueKey()
    {
        return _NAME;
    }

    @Override
    public void processElement( ILanguageElementProcessor languageElementProcessor )
    {
    }

    @Override
    public boolean exists()
    {
        return false;
    }

    @Override
    public IModelUnit getParentUnit()
    {
        return null;
    }

    @Override
    public boolean isConstructor()
    {
        return false;
    }

    /**
     * The parameter and exception accessors return empty arrays, but getParameterAnnotations and
     * getReturnGeneralType return null.
     */
    @Override
    public String[] getParameterNames()
    {
        return new String[0];
    }

    @Override
    public IModelGeneralType[] getParameterGeneralTypes()
    {
        return IModelGeneralType.EMPTY;
    }

    @Override
    public String[] getParameterGeneralTypeNames()
    {
        return new String[0];
    }

    public IModelAnnotation[] getParameterAnnotations( int index )
    {
        return null;
    }

    @Override
    public IModelGeneralType getReturnGeneralType()
    {
        return null;
    }

    @Override
    public IModelGeneralType[] getExceptionGeneralTypes()
    {
        return IModelGeneralType.EMPTY;
    }

    @Override
    public String getSignature()
    {
        return _NAME;
    }

    @Override
    public String toDisplay()
    {
        return _NAME;
    }

    @Override
    public IModelPackage getPackage()
    {
        return null;
    }

    protected Object readResolve()
    {
        return INSTANCE;
    }

    /**
     * This instance field stays null; getDeclaringType and getProject return it cast to their own
     * types.
     */
    private Object _NULL_OBJECT = null;

    /**
     * This is the sole shared instance; readResolve returns it in place of any deserialized copy.
     */
    public static final CppFakeMutexMethodForWait INSTANCE = new CppFakeMutexMethodForWait();
}
