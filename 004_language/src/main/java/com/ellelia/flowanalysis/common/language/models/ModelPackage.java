/*
 * Holds a package's fully qualified name and answers getName with it. Every other method shown
 * here throws UnsupportedOperationException, so an instance suits only callers that read nothing
 * but the name.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;

/**
 * Model package identified only by its fully qualified name.
 */
public class ModelPackage implements IModelPackage {

    public ModelPackage(final String fullyQualifiedName) {
        _fullyQualifiedName = fullyQualifiedName;
    }

    @Override
    public ILanguageDialect getLanguageDialect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getIdentifier() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IModelProject getProject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // Returns the name exactly as passed to the constructor, including null; nothing checks or
        // splits it.
        return _fullyQualifiedName;
    }

    @Override
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUniqueKey() {
        throw new UnsupportedOperationException();
    }

    private final String _fullyQualifiedName;
    private static final long serialVersionUID = -8801268784372184649L;
}
