/*
 * Describes how a modelled method call uses its buffer arguments, and splits that into one
 * SingleBufferDescriptor per buffer so that each buffer can be queried at a given call. The outer
 * descriptor holds the shared settings: the size and offset parameter indices, the flags and a
 * fixed element count. It also holds per-buffer maps keyed by parameter index.
 * getSingleBufferDescriptors copies the shared settings into each per-buffer object together with
 * the call. The per-buffer accessors then resolve those indices against the call's actual
 * arguments.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class BufferUsageDescriptor extends ModelMethodDescriptor {

	private static final long serialVersionUID = 2303674297125565466L;

	/**
	 * Parameter index of the argument that gives the element count; it is read only when
	 * _constantNumberOfElements is negative.
	 */
	private final int _size;
	private final boolean _isSizeStrlen;
	/**
	 * Parameter index of the offset argument; a negative value means there is no offset, and
	 * getOffset then yields null.
	 */
	private final int _offset;
	private final boolean _isOffsetStrlen;
	/**
	 * Maps each buffer's parameter index to the name of its element type; its key set decides how
	 * many per-buffer descriptors are built.
	 */
	private final Map<Integer, String> _sBufferElementType;
	private final boolean _zeroNotPossible;
	/**
	 * Keyed by the same parameter indices as the element-type map; a key may be absent here.
	 */
	private final Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated;
	/**
	 * Fixed element count; any value of zero or more overrides the size argument.
	 */
	private final int _constantNumberOfElements;
	private final boolean _asteriskIgnoresData;

	public BufferUsageDescriptor(ModelAspectId aspect, IMethodDescriptor.LValueDescriptor[] parametersDescriptors, int size, boolean isSizeStrlen, int offset, 
	boolean isOffsetStrlen, Map<Integer, String> sBufferElementType, boolean zeroNotPossible, Map<Integer, Boolean> canBeExcludedWhenZeroTerminated, int constantNumberOfElements,
	boolean asteriskIgnoresData) {
		super(aspect, parametersDescriptors, null, null);
		_size = size;
		_isSizeStrlen = isSizeStrlen;
		_offset = offset;
		_isOffsetStrlen = isOffsetStrlen;
		_sBufferElementType = sBufferElementType;
		_zeroNotPossible = zeroNotPossible;
		_canBeExcludedWhenZeroTerminated = canBeExcludedWhenZeroTerminated;
		_constantNumberOfElements = constantNumberOfElements;
		_asteriskIgnoresData = asteriskIgnoresData;
	}
	
	/**
	 * Builds one descriptor per key of the element-type map, numbering them 1, 2, ... in the map's
	 * iteration order. For example, keys 0 and 2 give buffer numbers 1 and 2 with buffer indices 0
	 * and 2.
	 */
	public Collection<SingleBufferDescriptor> getSingleBufferDescriptors(IMethodCall methodCall) {
		Collection<SingleBufferDescriptor> descriptors = new ArrayList<SingleBufferDescriptor>();
		int j = 1;
		for(Integer key : _sBufferElementType.keySet()) {
			// A key missing from the exclusion map, or mapped to false, gives false.
			descriptors.add(new SingleBufferDescriptor(key, j, _size, _isSizeStrlen, _offset, _isOffsetStrlen, _sBufferElementType.get(key), 
				_zeroNotPossible, methodCall, Boolean.TRUE.equals(_canBeExcludedWhenZeroTerminated.get(key)), _constantNumberOfElements, _asteriskIgnoresData));
			j++;
		}
		return descriptors;
	}

	
	/**
	 * Per-buffer view bound to one call; it holds copies of the shared settings plus its own
	 * parameter index, one-based number, element type name and exclusion flag.
	 */
	public static final class SingleBufferDescriptor implements Serializable {

		private static final long serialVersionUID = -2810288042035859123L;
		/**
		 * Parameter index of this buffer's argument in the call.
		 */
		private final int _buffer;
		/**
		 * One-based position assigned by getSingleBufferDescriptors; it is separate from the
		 * parameter index.
		 */
		private final int _bufferNumber;
		private final int _size;
		private final boolean _isSizeStrlen;
		private final int _offset;
		private final boolean _isOffsetStrlen;
		private final String _bufferElementType;
		private final boolean _zeroNotPossible;
		private final IMethodCall _methodCall;
		private final boolean _canBeExcluded;
		private final int _constantNumberOfElements;
		private final boolean _asteriskIgnoresData;

		SingleBufferDescriptor(int buffer, int bufferNumber, int size, boolean isSizeStrlen, int offset, boolean isOffsetStrlen, 
		String bufferElementType, boolean zeroNotPossible, IMethodCall methodCall, boolean canBeExcluded, int constantNumberOfElements, 
		boolean asteriskIgnoresData) {
			_buffer = buffer;
			_bufferNumber = bufferNumber;
			_size = size;
			_isSizeStrlen = isSizeStrlen;
			_offset = offset;
			_isOffsetStrlen = isOffsetStrlen;
			_bufferElementType = bufferElementType;
			_zeroNotPossible = zeroNotPossible;
			_methodCall = methodCall;
			_canBeExcluded = canBeExcluded;
			_constantNumberOfElements = constantNumberOfElements;
			_asteriskIgnoresData = asteriskIgnoresData;
		}
		
		public IMethodCall getMethodCall() {
			return _methodCall;
		}
		
		/**
		 * The buffer at parameter index 0 counts as the destination; any other index counts as a
		 * source.
		 */
		public boolean isDestinationBuffer() {
			return _buffer == 0;
		}
		
		public boolean isSizeStrlen() {
			return _isSizeStrlen;
		}
		
		public boolean isOffsetStrlen() {
			return _isOffsetStrlen;
		}


		/**
		 * A non-negative constant wins. With 16, it returns an integer constant of 16, typed as
		 * int for the calling method's dialect. Otherwise it returns the argument at the size
		 * index, or null when the call has too few arguments.
		 */
		public ISimpleExpression getNumberOfElements(IMethodCall methodCall) {
			if (_constantNumberOfElements >= 0) {
				return IntegerConstant.get(
						ULanguage.getInt(methodCall.getCfg().getMethod().getLanguageDialect()), 
						BigInteger.valueOf((long) _constantNumberOfElements));
			}

			return getParameter(methodCall, _size);
		}
		
		public ISimpleExpression getBuffer(IMethodCall methodCall) {
			return getParameter(methodCall, _buffer);
		}
		
		public ISimpleExpression getOffset(IMethodCall methodCall) {
			// A negative offset index means no offset, so null is returned without reading the
			// arguments.
			return _offset >= 0 ? getParameter(methodCall, _offset) : null;
		}
		
		/**
		 * Tries the configured type name in the calling method's project first. Then, for methods
		 * not flagged incomplete, it uses the array element type of the formal parameter at the
		 * buffer index. It returns null with a warning in three cases: a non-varargs method has no
		 * configured name, no project is found, or an incomplete method's name does not resolve.
		 */
		public IModelGeneralType getBufferElementType(IMethodCall methodCall) {
			long flags = methodCall.getTargetMethod().getFlags();
			if(!UFlags.isVarargs(flags) && (_bufferElementType == null)) {
				Logger.INSTANCE.warn("Element type not defined for method: " + methodCall.getTargetMethod());
				return null;
			}
			IModelProject project = getProject(methodCall);
			if(project == null) {
				Logger.INSTANCE.warn("project == null, hotspot ignored");
				return null;
			}
			IModelGeneralType bufferElementType = project.findGeneralType(_bufferElementType);
			if (bufferElementType != null) {
				return bufferElementType;
			}
			if(!UFlags.isIncomplete(flags)) {
				IModelGeneralType parameterType = UControlFlowElement.getFormalParameterType(methodCall, _buffer);
				return UModelGeneralType.getArrayElementType(parameterType);
			}
			else {
				Logger.INSTANCE.warn("Element type not defined for incomplete method: " + methodCall.getTargetMethod());
				return null;
			}
		}
		
		public boolean isZeroNotPossible() {
			return _zeroNotPossible;
		}
		
		public boolean canBeExcluded() {
			return _canBeExcluded;
		}
		
		/**
		 * Uses the calling method's own project and falls back to its declaring type's project; it
		 * returns null when neither yields one.
		 */
		private static IModelProject getProject(IMethodCall methodCall) {
			IModelMethod method = methodCall.getCfg().getMethod();
			IModelType declaringType = method.getDeclaringType();
			IModelProject project = method.getProject();
			if(project == null && declaringType != null) {
				project = declaringType.getProject();
			}
			return project;
		}

		public int getBufferNumber()
		{
			return _bufferNumber;
		}	
		
		public boolean asteriskIgnoresData() {
			return _asteriskIgnoresData;
		}
		
		/**
		 * Returns null instead of failing when the index is at or past the argument count; with
		 * three arguments, index 2 gives the last argument and index 3 gives null.
		 */
		private static ISimpleExpression getParameter(IMethodCall methodCall, final int index) {
			ISimpleExpression[] aParameters = methodCall.getParameters();
			return aParameters.length > index ? aParameters[index] : null;
		}
	}
	
}
