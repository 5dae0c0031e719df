/*
 * Call node in the flow graph: a single definition that is also an expression, naming the called
 * method, the receiver and the argument values. The nested Descriptor bundles the same four parts
 * with the defined variable as a mutable, serializable value that compares by content.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public interface IMethodCall extends ISingleDefinition, IExpression {

	public static final IMethodCall[] EMPTY = new IMethodCall[0]; 
	
	public IModelMethod getTargetMethod();
	
	public ITyped getTargetObject();

	public ISimpleExpression[] getParameters();
	
	public Descriptor getDescriptor();
	
	
	/**
	 * Setters let the parts change after construction, which also changes the hash, so a
	 * descriptor must not be mutated while it is held in a hash-based collection.
	 */
	public static class Descriptor implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private IModelMethod _targetMethod;
		
		private ISimpleExpression[] _parameters;
		
		private ILValue _definedVariable;
		
		private ITyped _targetObject;
		
		/**
		 * Stores the given references as passed; the argument array is not copied, so later
		 * changes to it show through.
		 */
		public Descriptor(IModelMethod targetMethod, ISimpleExpression[] parameters, ILValue definedVariable, ITyped targetObject) {
			_targetMethod = targetMethod;
			_parameters = parameters;
			_definedVariable = definedVariable;
			_targetObject = targetObject;
		}
		
		public IModelMethod getTargetMethod() {
			return _targetMethod;
		}
		
		public void setTargetMethod(IModelMethod targetMethod) {
			_targetMethod = targetMethod;
		}
		
		public ISimpleExpression[] getParameters() {
			return _parameters;
		}
		
		public void setParameters(ISimpleExpression[] parameters) {
			_parameters = parameters;
		}
		
		public ILValue getDefinedVariable() {
			return _definedVariable;
		}
		
		public void setDefinedVariable(ILValue definedVariable) {
			_definedVariable = definedVariable;
		}
		
		public ITyped getTargetObject() {
			return _targetObject;
		}
		
		public void setTargetObject(ITyped targetObject) {
			_targetObject = targetObject;
		}

		/**
		 * Compares arguments element by element with Arrays.equals and the other parts with
		 * Objects.equals, so null parts match only null parts; e.g. two calls of one method, with
		 * equal one-argument arrays and no receiver, are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Descriptor)) {
				return false;
			}
			
			Descriptor other = (Descriptor) obj;
			
			return Objects.equals(_targetMethod, other._targetMethod) &&
					Arrays.equals(_parameters, other._parameters) &&
					Objects.equals(_definedVariable, other._definedVariable) &&
					Objects.equals(_targetObject, other._targetObject);
		}
		/**
		 * Hashes the argument array by content so the result agrees with equals; distinct but
		 * equal arrays give the same hash.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(_targetMethod, Arrays.hashCode(_parameters), _definedVariable, _targetObject);
		}
		
	}
}
