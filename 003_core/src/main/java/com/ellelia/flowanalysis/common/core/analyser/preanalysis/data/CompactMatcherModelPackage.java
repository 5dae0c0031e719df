/*
 * Wraps a bare namespace string as an IModelPackage; getName is the only method that returns data,
 * and every other member throws.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;

/**
 * Package model holding only a name, for use by method matchers.
 * Calls to most of the methods throw UnsupportedOperationException.
 */
public class CompactMatcherModelPackage implements IModelPackage {

  private static final long serialVersionUID = 3496999912065412713L;

  /**
   * Stored unchecked, so null is accepted; for methods from CompactLanguageElementsBuilder it is
   * the package name.
   */
  private final String      _sName;

  public CompactMatcherModelPackage(String sName) {
    _sName = sName;
  }

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public String getIdentifier() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public IModelProject getProject() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public String getName() {
    return _sName;
  }

  /**
   * No unique key is kept, so getUniqueKey cannot answer and throws like the other unsupported
   * members.
   */
  @Override
  public String getUniqueKey() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

}
