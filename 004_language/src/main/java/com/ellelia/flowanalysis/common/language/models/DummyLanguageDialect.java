/*
 * Placeholder dialect exposed through one shared instance. getId returns an empty string, and
 * every other method throws UnsupportedOperationException. It can stand in where a dialect object
 * is required but none of its queries are made.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.api.ITestableInput;

public class DummyLanguageDialect implements ILanguageDialect
{
  /**
   * The constructor is private, so INSTANCE is the only object of this class.
   */
  private DummyLanguageDialect()
  {
    super();
  }

  @Override
  public String getId()
  {
    return "";
  }

  @Override
  public boolean areTypesEquivalent( IModelGeneralType self,
                                     IModelGeneralType other )
  {
    // This method, like each query below it, always throws UnsupportedOperationException and
    // returns nothing.
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType findPrimitive( String sName )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType getPrimitiveBoolean()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType getStringType()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getPrimitives()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getThisReferenceName()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getSizeOfByte()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTestableInputNameToDisplay( ITestableInput testableInput )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getMethodNameToDisplay( IModelMethod method )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Dummy instance.
   */
  public final static ILanguageDialect INSTANCE = new DummyLanguageDialect();
}
