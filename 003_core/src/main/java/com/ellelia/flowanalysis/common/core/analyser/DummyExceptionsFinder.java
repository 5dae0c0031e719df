/*
 * Exceptions finder that reports nothing: every query returns an empty array of types or elements,
 * and no method is treated as always throwing. It is used through the shared INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class DummyExceptionsFinder implements IExceptionsFinder {

   /**
    * Private so that INSTANCE is the only instance.
    */
   private DummyExceptionsFinder() {}

   @Override
   public IModelGeneralType[] getThrownTypes( IModelMethod method ) {
      // Empty arrays instead of null, so callers can iterate the results without a null check.
      return IModelGeneralType.EMPTY;
   }

   @Override
   public boolean isAlwaysThrows( IModelMethod method ) {
      return false;
   }

   @Override
   public IModelGeneralType[] getThrownTypes( IExceptionBlock exceptionBlock ) {
      return IModelGeneralType.EMPTY;
   }

   @Override
   public IControlFlowElement[] getExceptionGenerators( IModelMethod method, IModelGeneralType thrownType ) {
      return IControlFlowElement.EMPTY;
   }

   @Override
   public IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock, IModelGeneralType thrownType ) {
      return IControlFlowElement.EMPTY;
   }

   /**
    * Keeps no state, so one instance can be shared by all callers.
    */
   public static final IExceptionsFinder INSTANCE = new DummyExceptionsFinder();

   @Override
   public IModelGeneralType[] getPossibleThrownTypes( IMethodCall methodCall ) {
      return IModelGeneralType.EMPTY;
   }

}
