package com.ellelia.flowanalysis.cpp.core.parser;

/**
 * Abstract base class for IParserListener implementations 
 */
public class AbstractParserListener implements IParserListener {
  
  /**
   * Protected constructor just to prevent from public creation of the class instance.
   */
  protected AbstractParserListener() {
  }

  /**
   * @see IParserListener#parseMethodDefinition
   */
  @Override
  public void parseMethodDefinition(ParseContext ctx, EdgWrappers.IEdgRoutine routine) {
    // default implementation do nothing
  }

  /**
   * @see IParserListener#parseModelUnitFinished
   */
  @Override
  public void parseModelUnitFinished(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    // default implementation do nothing
  }
  
  /**
   * @see IParserListener#parseModelUnitStarted
   */
  @Override
  public void parseModelUnitStarted(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    // default implementation do nothing
  }

  /**
   * @see IParserListener#parseModelUnitScopeStarted
   */
  @Override
  public void parseModelUnitScopeStarted(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    // default implementation do nothing
  }

  /**
   * @see IParserListener#parseModelUnitScopeFinished
   */
  @Override
  public void parseModelUnitScopeFinished(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    // default implementation do nothing
  }

  /**
   * @see IParserListener#parseErrors
   */
  @Override
  public void parseErrors(ParseContext ctx, String sErrors) {
    // default implementation do nothing
  }

}
