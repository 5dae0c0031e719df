package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;

/**
 * An element of a method: return, this, parameter, the method itself or what it throws. Double
 * dispatch hands it to the interpreter overload for its type.
 */
public interface IMethodElement {
	
	/**
	 * Calls the interpreter overload that matches this concrete element.
	 */
	public void dispatch(AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException;
	
	/**
	 * Asks the interpreter whether this element matches the attribute.
	 */
	public boolean match(AbstractModelInterpreter interpreter, ModelAttribute attribute);
	
	/**
	 * Singleton; only INSTANCE exists, so identity comparison is enough.
	 */
	public static final class Return implements IMethodElement {
		private Return() {}
		
        @Override
		public void dispatch(final AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException {
        	interpreter.interpret(this, attribute);         
        } // dispatch()
                
        @Override
        public boolean match(final AbstractModelInterpreter interpreter, ModelAttribute attribute) {
        	return interpreter.match(this, attribute);
        }       
        
		// -- t e x t   s e c t i o n  ( o p t i o n a l ) ----------------------------
		
		@Override
		public String toString() { return "return"; }

		// -- s i n g l e t o n   s e c t i o n ( o p t i o n a l ) ---------------------
		
		public static final Return INSTANCE = new Return();
	} // class Return
	
	/**
	 * Singleton for the receiver.
	 */
	public static final class This implements IMethodElement {
		private This() {}
		
		@Override
		public void dispatch(final AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException {
        	interpreter.interpret(this, attribute);         
        } // dispatch()
                
        @Override
        public boolean match(final AbstractModelInterpreter interpreter, ModelAttribute attribute) {
        	return interpreter.match(this, attribute);
        }       
        
		// -- t e x t   s e c t i o n  ( o p t i o n a l ) ----------------------------
		
		@Override
		public String toString() { return "this"; }

		// -- s i n g l e t o n   s e c t i o n ( o p t i o n a l ) ---------------------
		
		public static final This INSTANCE = new This();
		
	} // class This
	
	/**
	 * Not a singleton, so equality is by index; equal indexes hash alike.
	 */
	public static final class Parameter implements IMethodElement {
		private final int _index;
		
		public Parameter(final int index) {
			_index = index;
		}
		
		public int getIndex() {			
			return _index;
		}
				
		@Override
		public void dispatch(final AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException {
        	interpreter.interpret(this, attribute);         
        } // dispatch()
                
        @Override
        public boolean match(final AbstractModelInterpreter interpreter, ModelAttribute attribute) {
        	return interpreter.match(this, attribute);
        }       
        
		// -- u t i l i t y   s e c t i o n  ( o p t i o n a l ) ----------------------
		
		@Override
		public boolean equals(final Object obj) {	
			// Exact class check keeps equality symmetric.
			if(obj == null || !this.getClass().equals(obj.getClass())) {
				return false;
			}
			
			return _index == ((Parameter)obj)._index;		
		} // equals()
		
		@Override
		public int hashCode() { return _index;}
		
		@Override
		public String toString() { return "parameter(" + _index + ')'; }
	} // class Parameter
	
	/**
	 * Singleton for the method itself.
	 */
	public static final class Method implements IMethodElement {
		private Method() {}
		
		@Override
		public void dispatch(final AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException {
        	interpreter.interpret(this, attribute);         
        } // dispatch()
                
        @Override
        public boolean match(final AbstractModelInterpreter interpreter, ModelAttribute attribute) {
        	return interpreter.match(this, attribute);
        }       
        
		// -- t e x t   s e c t i o n  ( o p t i o n a l ) ----------------------------
		
		@Override
		public String toString() { return "method"; }

		// -- s i n g l e t o n   s e c t i o n ( o p t i o n a l ) ---------------------
		
		public static final Method INSTANCE = new Method();		
	} // class Method
		
	/**
	 * Singleton for the thrown exceptions.
	 */
	public static final class Throws implements IMethodElement {
		private Throws() {}
		
		@Override
		public void dispatch(final AbstractModelInterpreter interpreter, ModelAttribute attribute) throws ModelException {
        	interpreter.interpret(this, attribute);         
        } // dispatch()
                
        @Override
        public boolean match(final AbstractModelInterpreter interpreter, ModelAttribute attribute) {
        	return interpreter.match(this, attribute);
        }       
        
		// -- t e x t   s e c t i o n  ( o p t i o n a l ) ----------------------------
		
		@Override
		public String toString() { return "throws"; }

		// -- s i n g l e t o n   s e c t i o n ( o p t i o n a l ) ---------------------
		
		public static final Throws INSTANCE = new Throws();	
	} // class Throws
	
} // interface IMethodElement
