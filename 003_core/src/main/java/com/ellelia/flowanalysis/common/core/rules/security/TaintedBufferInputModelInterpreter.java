package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.language.models.AbstractModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IncompleteModelException;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelRedefinitionException;
import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;

/**
 * Collects 'buffer' and 'dangerous' parameter attributes for one method into a single buffer-write
 * descriptor.
 */
public class TaintedBufferInputModelInterpreter extends AbstractModelInterpreter {

   /**
    * Initialized to value indicating uninitialized index
    */
   private int _buffer = -1;
   
   /**
    * Initialized to value indicating uninitialized index
    */
   private int _bufferInput = -1;

   private String _sBufferElementType = null;

   private static final int _UNINITIALIZED = -1;

   /**
    * Must run between methods so indices from one model do not leak into the next.
    */
   public void clearState() {
      _buffer = _UNINITIALIZED;
      _bufferInput= _UNINITIALIZED;
      _sBufferElementType = null;
   }
   

   public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
      return true;
   }

   public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
      String sAttributeName = attr.getAttributeName();
      if ("buffer".equals(sAttributeName)) {
         _buffer = paramElement.getIndex();
         // A later 'buffer' attribute silently overwrites the earlier index, unlike 'dangerous',
         // which throws on redefinition.
         _sBufferElementType= attr.getProperty("elementType");
      }
      else if ("dangerous".equals(sAttributeName)) {
         // A second 'dangerous' parameter for the same method raises a redefinition error.
         _bufferInput = getIndex(paramElement, attr, _bufferInput);
      }
   }

   /**
    * Return array with one BufferWriteDescriptor with two properties: buffer and bufferInput
    * or no IModelDescriptors if no 'buffer' property was found
    */
   public IModelDescriptor[] end() throws ModelException {
      // With no buffer parameter the method has nothing to model, so an empty result is returned
      // even if 'dangerous' was set.
      if (_buffer == _UNINITIALIZED) {
         return IModelDescriptor.EMPTY;
      }
      else if (_bufferInput == _UNINITIALIZED) {
         // A buffer without a dangerous input parameter is an incomplete model.
         throw new IncompleteModelException("Property 'dangerous' should be defined");        
      }
      else {
         return new IModelDescriptor[] { new BufferWriteDescriptor(_buffer, _bufferInput, _sBufferElementType) };
      }
   }

   private int getIndex(IMethodElement.Parameter paramElement, ModelAttribute attr, int currentIndex) throws ModelRedefinitionException {
      // Any index already set means the attribute was given twice.
      if (currentIndex != _UNINITIALIZED) {
         throwRedefinitionException(paramElement, attr);
      }
      return paramElement.getIndex();
   }



   /**
    * Describes the tainted buffer write method used in TaintedBufferInput
    */
   public class BufferWriteDescriptor extends AbstractModelDescriptor {
      private final int _buffer;
      private final int _bufferInput;

      /**
       * Build the descriptor.
       * @param buffer the index of buffer
       * @param bufferInput the index of bufferInput
       * @param sBufferElementType 
       */
      public BufferWriteDescriptor(int buffer, int bufferInput, String sBufferElementType) {
         // The element type is accepted but not stored by the descriptor.
         _buffer = buffer;
         _bufferInput = bufferInput;
      }

      public ModelAspectId getModelAspectId() {
         return ModelAspectId.BUFFER_USAGE;
      }

      /**
       * Returns method invocation parameter which should be set to buffer
       * @param methodCall
       * @return parameter
       */
      public ISimpleExpression getBuffer(IMethodCall methodCall) {
         return getParameter(methodCall, _buffer);
      }

      /**
       * Get zero-based index of buffer.
       * @return the index of buffer
       */
      public int getBufferIndex(){
         return _buffer;
      }

      /**
       * Returns method invocation parameter which should be tainted
       * @param methodCall
       * @return parameter
       */
      public ISimpleExpression getBufferInput(IMethodCall methodCall) {
         return getParameter(methodCall, _bufferInput);
      }

      /**
       * Get zero-based index of bufferInput.
       * @return the index of bufferInput
       */
      public int getBufferInputIndex(){
         return _bufferInput;
      }

      private ISimpleExpression getParameter(IMethodCall methodCall, int index) {
         ISimpleExpression[] aParameters = methodCall.getParameters();
         // Returns null when the call has fewer arguments than the index; for example, index 2 on
         // a call with two arguments yields null.
         return aParameters.length > index ? aParameters[index] : null;
      }

   }
}
