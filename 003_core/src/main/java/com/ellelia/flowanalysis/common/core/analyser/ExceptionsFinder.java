/*
 * Base class for finding which exception types a method may throw. A method-to-types map given at
 * construction takes precedence, and on a miss the query falls through to the
 * IThrownTypesProvider. Whether a method always throws is always asked of the provider.
 * ObjectTypeKey lets subclasses key data by an object paired with a type.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.Serializable;
import java.util.Map;

public abstract class ExceptionsFinder implements IExceptionsFinder, Serializable {
	
	private static final long serialVersionUID = 626942103893533502L;

	/**
	 * A map key pairing an object with a type. The object must be non-null, since both equals and
	 * hashCode call into it.
	 */
	protected static final class ObjectTypeKey<T> implements Serializable {
		private static final long serialVersionUID = 5627120445287919549L;
		private T _object = null;
		private IModelGeneralType _type = null;
		protected ObjectTypeKey(T object, IModelGeneralType type) {
			_object = object;
			_type = type;
		}
		
		protected T getObject() {
			return _object;
		}

		protected IModelGeneralType getType() {
			return _type;
		}
	
		@Override
		public boolean equals(Object object) {
			if (! (object instanceof ObjectTypeKey<?>)) {
				return false;
			}
			// Only fields are compared after the instanceof check, so the actual type argument of
			// the other key never matters.
			@SuppressWarnings("unchecked")
			ObjectTypeKey<T> key = (ObjectTypeKey<T>) object;
			// Two keys are equal when their objects are equal and
			// UModelGeneralType.areTypesEquivalent accepts their types.
			return 	_object.equals(key._object) && UModelGeneralType.areTypesEquivalent(_type, key._type);
		}
		
		/**
		 * Combines the object's hash with the name of the type after stripTypedefs, using XOR.
		 * Keys whose types are equivalent must strip to the same name, or lookups in a hash map
		 * will miss them.
		 */
		@Override
		public int hashCode() {
			IModelGeneralType type = _type;
			type = UModelGeneralType.stripTypedefs(type);
			String sName = type.getName();
			// If the type has no name, the method logs a warning and uses the object's hash alone.
			// This still agrees with equals.
			if (sName == null) {				
				Logger.INSTANCE.warn(UFormat.format("IModelGeneralType.getName() returns null! for type={0}", //$NON-NLS-1$
						new Object[]{_type.getClass()}));
				return _object.hashCode();
			}
			return _object.hashCode() ^ sName .hashCode();
		}
	}

	private final IThrownTypesProvider _throwsProvider;
	
	/**
	 * Held by reference. Reads of it happen under this finder's lock in getThrownTypes.
	 */
	private final Map<IModelMethod, IModelGeneralType[]> _method2thrownTypesMap;

	protected ExceptionsFinder(
			IThrownTypesProvider throwsProvider,
			Map<IModelMethod, IModelGeneralType[]> method2thrownTypesMap) {
		_throwsProvider = throwsProvider;
		_method2thrownTypesMap = method2thrownTypesMap;
	}

	/**
	 * A null from the map counts as a miss. A stored empty array is returned as it is, so for
	 * example {m -> []} gives [] without asking the provider.
	 */
	public synchronized IModelGeneralType[] getThrownTypes(IModelMethod method) {
		IModelGeneralType[] aThrownTypes = _method2thrownTypesMap.get(method);
		if (aThrownTypes == null) {
			return _throwsProvider.getThrownTypes(method);
		}
		return aThrownTypes;
	}

	public boolean isAlwaysThrows(IModelMethod method) {
		return _throwsProvider.isAlwaysThrows(method);
	}
}
