/*
 * Fans each parser event out to every listener registered in the inherited ListenerList. Each
 * method takes the current listener array when it is called and invokes the same event with the
 * same arguments on each entry in array order. Every registered entry is cast to IParserListener,
 * so each must implement it. An exception thrown by one listener propagates out at once and the
 * later listeners in the array do not receive that event.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import com.ellelia.xtest.common.ListenerList;

/**
 * Composite implementation of <code>IParserListener</code>
 *
 */
public final class CompositeParserListener extends ListenerList implements IParserListener {
  
  @Override
  public void parseMethodDefinition(ParseContext ctx, EdgWrappers.IEdgRoutine routine) {
    // The listener array is fetched on every call, so listeners added or removed between events
    // take effect on the next event.
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseMethodDefinition(ctx, routine);
    }
  }

  @Override
  public void parseModelUnitFinished(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseModelUnitFinished(ctx, ilHeader);
    }
  }
  
  @Override
  public void parseModelUnitStarted(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseModelUnitStarted(ctx, ilHeader);
    }
  }

  @Override
  public void parseModelUnitScopeStarted(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseModelUnitScopeStarted(ctx, ilHeader);
    }
  }

  @Override
  public void parseModelUnitScopeFinished(ParseContext ctx, EdgWrappers.IEdgIlHeader ilHeader) {
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseModelUnitScopeFinished(ctx, ilHeader);
    }
  }

  @Override
  public void parseErrors(ParseContext ctx, String sErrors) {
    Object[] aListeners = getListeners();
    for (int i=0; i<aListeners.length; i++) {
      IParserListener listener = (IParserListener)aListeners[i];
      listener.parseErrors(ctx, sErrors);
    }
  }
  
}
