/*
 * On the writing side, replaceObject turns each decorator into a memento keyed by the identity of
 * its decorated object, and each CppSimpleGeneralType into a GeneralTypeMemento. The serialized
 * bytes of each element are stored per memento in _serializedObjectsMap. On the reading side,
 * initialize takes that map and enlarges _deserializedObjects. It restores every memento, then
 * swaps restored types, methods, general types and enums for the instances cached by the
 * factories. While the graph is being read, resolveObject maps each memento to its restored slot.
 * setSerializer must be called before any serialization or restore, because both go through that
 * serializer.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppModelTypeDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * LanguageSerializationPolicy implements serialization policy (see {@link ISerializationPolicy})
 * for serializable C/C++ IR model language elements: types, methods, enums or files. Every serializable language
 * element is replaced with a memento, which is essentially an Id. Deserialized object is stored in array
 * <code>_deserializedObjects</code>, so each language object is deserialized only once.
 */
class LanguageSerializationPolicy implements ISerializationPolicy
{
  /**
   * Identity map keyed by decorated object or general type, so equal but distinct objects get
   * separate mementos.
   */
  private final Map<Object, LanguageElementMemento>    _objectToMementoMap;
  private final Map<LanguageElementMemento, byte[]>    _serializedObjectsMap;

  /**
   * Indexed by memento id; a null slot means the element has not been restored yet.
   */
  private Object[]                                     _deserializedObjects;
  private ElementSerializer                            _serializer;
  /**
   * True only while initialize restores elements; during that time model fields are not resolved.
   */
  private boolean                                      _languageDeserializationInProgress;
  /**
   * Id of the general type whose own bytes are being written at the moment, or -1 when there is
   * none.
   */
  private int                                          _dontReplaceGenetalTypeId;

  public LanguageSerializationPolicy()
  {
    _objectToMementoMap = new IdentityHashMap<Object, LanguageElementMemento>();
    _serializedObjectsMap = new HashMap<LanguageElementMemento, byte[]>();
    _deserializedObjects = new Object[0];

    _serializer = null;

    _languageDeserializationInProgress = false;
    _dontReplaceGenetalTypeId = -1;
  }

  public void setSerializer(ElementSerializer serializer)
  {
    _serializer = serializer;
  }

  /**
   * Invoked during serialization: replaces {@link IDecoratorForSerializableObject} instances and general
   * types with {@link LanguageElementMemento}s.
   */
  @Override
  public Object replaceObject(Object obj) throws IOException
  {
    if (obj instanceof IDecoratorForSerializableObject)
      return replaceDecorator((IDecoratorForSerializableObject)obj);

    // Decorators are checked first, so an object that is also a CppSimpleGeneralType gets a
    // decorator memento.
    if (obj instanceof CppSimpleGeneralType)
      return replaceGeneralType((CppSimpleGeneralType)obj);

    return obj;
  }

  /**
   * Invoked during deserialization: extracts the deserialized object instead of
   * {@link LanguageElementMemento}.
   */
  @Override
  public Object resolveObject(Object obj) throws IOException
  {
    if (obj instanceof LanguageElementMemento)
      return getDeserializedObject((LanguageElementMemento)obj);

    // Model fields go through UModelField.resolveField only while the graph is read, not while the
    // language elements themselves are restored.
    if (!_languageDeserializationInProgress && obj instanceof IModelField)
      return UModelField.resolveField((IModelField)obj);

    return obj;
  }

  public void initialize(Map<LanguageElementMemento, byte[]> serializedObjectsMap) throws IOException
  {
    // Clearing first means null or empty input leaves no serialized bytes behind; serialize relies
    // on this to start each call with an empty map. _deserializedObjects is kept either way.
    _serializedObjectsMap.clear();

    if (serializedObjectsMap == null || serializedObjectsMap.isEmpty())
      return;

    _serializedObjectsMap.putAll(serializedObjectsMap);

    Object[] oldDeserializedObjects = _deserializedObjects;
    // Example: 3 already restored slots and 5 new entries give an array of 8; the old 3 are copied
    // and the new 5 start as null.
    _deserializedObjects = new Object[oldDeserializedObjects.length + _serializedObjectsMap.size()];
    System.arraycopy(oldDeserializedObjects, 0, _deserializedObjects, 0, oldDeserializedObjects.length);

    _languageDeserializationInProgress = true;
    try
    {
      // Restoring one element can restore others it refers to, through nested resolveObject calls;
      // later keys whose slot is already filled are not restored again.
      for (LanguageElementMemento memento : serializedObjectsMap.keySet())
      {
        getDeserializedObject(memento);
      }
    }
    finally
    {
      _languageDeserializationInProgress = false;
    }

    // The second pass touches only the new slots, replacing each restored element with the
    // instance cached by its factory.
    for (int i = oldDeserializedObjects.length; i < _deserializedObjects.length; i++)
    {
      Object deserializedObject = _deserializedObjects[i];
      if (deserializedObject instanceof CppModelTypeDecorator)
      {
        CppModelTypeDecorator typeDecorator = (CppModelTypeDecorator)deserializedObject;
        CppSimpleGeneralType cachedType = CppGeneralTypeFactory.getSimpleGeneralType(typeDecorator.toGeneralType());

        // References to this decorator already resolved inside other restored objects now share
        // the cached type's decorated object.
        typeDecorator.setDecoratedType(cachedType.getSimpleType().getDecoratedType());

        // Later lookups of this id return the cached instance rather than the fresh decorator.
        _deserializedObjects[i] = cachedType.getSimpleType();
      }
      else if (deserializedObject instanceof CppMethodRealDecorator)
      {
        CppMethodRealDecorator deserializedMethod = (CppMethodRealDecorator)deserializedObject;
        @SuppressWarnings("unchecked")
        CppMethodRealDecorator cachedMethod = (CppMethodRealDecorator)CppMethodFactory.getMethod(deserializedMethod);

        // Same pattern as for types: the fresh method decorator is pointed at the cached method's
        // object, and the slot gets the cached method.
        deserializedMethod.setDecoratedObject(cachedMethod.getDecoratedObject());

        _deserializedObjects[i] = cachedMethod;
      }
      else if (deserializedObject instanceof CppSimpleGeneralType)
      {
        _deserializedObjects[i] = CppGeneralTypeFactory.getSimpleGeneralType((CppSimpleGeneralType)deserializedObject);
      }
      else if (deserializedObject instanceof CppEnumDecorator)
      {
        _deserializedObjects[i] = CppGeneralTypeFactory.cacheEnum((CppEnumDecorator)deserializedObject);
      }
    }
  }

  /**
   * Unlike initialize, this also forgets the object-to-memento map, so new ids start again at
   * zero.
   */
  public void clear()
  {
    _objectToMementoMap.clear();
    _serializedObjectsMap.clear();

    // After this call, the array holds no slots until initialize is called with a non-empty
    // map.
    _deserializedObjects = new Object[0];
  }

  public Map<LanguageElementMemento, byte[]> getSerializedObjectsMap()
  {
    // Returns the live map, not a copy; CppGraphsSerializer writes it right after serializing the
    // graph.
    return _serializedObjectsMap;
  }

  private byte[] serialize(Serializable type) throws IOException
  {
    return _serializer.serialize(type);
  }

  private Object deserialize(byte[] bytes) throws IOException
  {
    try
    {
      return _serializer.deserialize(bytes);
    }
    catch (ClassNotFoundException e)
    {
      Logger.INSTANCE.debug(e);
      // The ClassNotFoundException is logged at debug level and rethrown as SerializationException
      // carrying only its message.
      throw new SerializationException(e.getMessage());
    }
  }

  /**
   * Replaces {@link IDecoratorForSerializableObject} instance with {@link LanguageElementMemento}.
   * 
   * @throws IOException
   */
  private LanguageElementMemento replaceDecorator(IDecoratorForSerializableObject decorator) throws IOException
  {
    Object decoratedObject = decorator.getDecoratedObject();
    // The key is the decorated object, so two decorators wrapping the same object share one
    // memento and one serialized copy.
    LanguageElementMemento memento = _objectToMementoMap.get(decoratedObject);
    if (memento == null)
    {
      // The id is the map size before insertion: the first element gets 0, the next 1, and general
      // types draw from the same counter.
      memento = createMemento(decorator, _objectToMementoMap.size());

      // The memento is registered before its object is serialized, so a reference back to the same
      // object met during serialization reuses it and does not recurse.
      _objectToMementoMap.put(decoratedObject, memento);

      _serializedObjectsMap.put(memento, serialize((Serializable)decoratedObject));
    }

    return memento;
  }

  /**
   * Replaces general type with {@link GeneralTypeMemento} and serializes the type immediately.
   * 
   * @throws IOException
   */
  private Object replaceGeneralType(IModelGeneralType generalType) throws IOException
  {
    LanguageElementMemento memento = _objectToMementoMap.get(generalType);
    if (memento == null)
    {
      memento = new GeneralTypeMemento(_objectToMementoMap.size());
      _objectToMementoMap.put(generalType, memento);

      try
      {
        // Serializing the type calls replaceObject on the type itself; because the ids match, the
        // guard returns the type so its real content is written. For example, the first type gets
        // id 0, and during serialize the guard sees id 0 and lets the object through.
        _dontReplaceGenetalTypeId = memento.getId();
        _serializedObjectsMap.put(memento, serialize(generalType));
      }
      finally
      {
        // Reset even when serialization fails, so later calls replace this type normally.
        _dontReplaceGenetalTypeId = -1;
      }
    }
    else if (_dontReplaceGenetalTypeId == memento.getId())
    {
      return generalType;
    }

    return memento;
  }

  /**
   * Extracts {@link IDecoratorForSerializableObject} from the memento: either from cache or from internal
   * map.
   * 
   * @throws IOException
   */
  private Object getDeserializedObject(LanguageElementMemento memento) throws IOException
  {
    int id = memento.getId();
    Object deserializedObject = null;
    // Ids outside the array skip the cache and are restored directly.
    if (id >= 0 && id < _deserializedObjects.length)
    {
      deserializedObject = _deserializedObjects[id];
    }
    if (deserializedObject == null)
    {
      // Each restoreObject stores its result in the slot when the id is in range, so the next
      // lookup finds it.
      deserializedObject = memento.restoreObject(this);
    }

    return deserializedObject;
  }

  /**
   * Creates a memento for specified object.
   * 
   * @throws SerializationException
   */
  private static LanguageElementMemento createMemento(IDecoratorForSerializableObject decorator, int id) throws SerializationException
  {
    if (decorator instanceof CppModelTypeDecorator)
      return new TypeMemento(id);

    if (decorator instanceof CppMethodRealDecorator)
      return new MethodMemento(id);

    if (decorator instanceof CppEnumDecorator)
      return new EnumMemento(id);

    if (decorator instanceof CppModelFile)
    {
      CppModelFile file = (CppModelFile)decorator;
      return new FileMemento(id, file.getIdentifier());
    }

    // Any other decorator class makes serialization fail.
    throw new SerializationException("Unknown object of type " + decorator.getClass());
  }

  /**
   * Unique Id of serialized C/C++ IR language element (type, method or enum).
   * 
   */
  static abstract class LanguageElementMemento implements Serializable
  {
    private static final long  serialVersionUID = 5002105202959266200L;
    private int                _id;

    LanguageElementMemento(int id)
    {
      _id = id;
    }

    int getId()
    {
      return _id;
    }

    abstract Object restoreObject(LanguageSerializationPolicy policy) throws IOException;

    @Override
    public int hashCode()
    {
      // Hash and equality depend only on the id, so mementos of different subclasses with the same
      // id count as equal map keys.
      return _id;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof LanguageElementMemento))
        return false;

      LanguageElementMemento other = (LanguageElementMemento)obj;

      return other._id == _id;
    }
  }

  private static class GeneralTypeMemento extends LanguageElementMemento
  {
    private static final long serialVersionUID = -6396560675761165230L;

    GeneralTypeMemento(int id)
    {
      super(id);
    }

    @Override
    Object restoreObject(LanguageSerializationPolicy policy) throws IOException
    {
      // Unlike decorators, a general type is stored in its slot only after its bytes have been
      // fully decoded.
      Object result = policy.deserialize(policy._serializedObjectsMap.get(this));

      int id = getId();
      if (id >= 0 && id < policy._deserializedObjects.length)
      {
        policy._deserializedObjects[id] = result;
      }

      return result;
    }
  }

  /**
   * Memento class for a {@link IDecoratorForSerializableObject} instance.
   * 
   */
  private static abstract class DecoratorMemento extends LanguageElementMemento
  {
    private static final long serialVersionUID = -5177807719569777616L;

    /**
     * Constructor.
     */
    DecoratorMemento(int id)
    {
      super(id);
    }

    /**
     * A new decorator instance is created, then the decorated object is deserialized and set to it.
     */
    @Override
    Object restoreObject(LanguageSerializationPolicy policy) throws IOException
    {
      IDecoratorForSerializableObject decorator = createDecorator();
      int id = getId();
      if (id >= 0 && id < policy._deserializedObjects.length)
      {
        // The empty decorator is stored before its contents are read, so a reference back to this
        // memento inside those contents resolves to the same decorator.
        policy._deserializedObjects[id] = decorator;
      }

      Object decoratedObject = policy.deserialize(policy._serializedObjectsMap.get(this));
      decorator.setDecoratedObject(decoratedObject);

      return decorator;
    }

    abstract IDecoratorForSerializableObject createDecorator();
  }

  /**
   * Memento class for language model type.
   * 
   */
  private final static class TypeMemento extends DecoratorMemento
  {
    private static final long  serialVersionUID = 4957709697891614692L;

    TypeMemento(int id)
    {
      super(id);
    }

    @Override
    IDecoratorForSerializableObject createDecorator()
    {
      // Starts with no decorated object; restoreObject sets it after deserializing the stored
      // bytes.
      return new CppModelTypeDecorator(null);
    }
  }

  /**
   * Memento class for language model method.
   * 
   */
  private final static class MethodMemento extends DecoratorMemento
  {
    private static final long  serialVersionUID = 4914583997654759228L;

    MethodMemento(int id)
    {
      super(id);
    }

    @Override
    IDecoratorForSerializableObject createDecorator()
    {
      return new CppMethodRealDecorator(null);
    }
  }

  /**
   * Memento class for language model enum.
   * 
   */
  private final static class EnumMemento extends DecoratorMemento
  {
    private static final long  serialVersionUID = 2148728135737470814L;

    EnumMemento(int id)
    {
      super(id);
    }

    @Override
    IDecoratorForSerializableObject createDecorator()
    {
      return new CppEnumDecorator(null);
    }
  }

  private final static class FileMemento extends LanguageElementMemento
  {
    private static final long  serialVersionUID = 9099395377914975581L;

    private String             _sFileIdentifier;

    FileMemento(int id, String sFileIdentifier)
    {
      super(id);
      _sFileIdentifier = sFileIdentifier;
    }

    @Override
    Object restoreObject(LanguageSerializationPolicy policy) throws IOException
    {
      // A file is looked up by identifier in CppModelFileFactory rather than decoded from the
      // stored bytes, so the reading process must have that factory initialized with the same
      // identifiers.
      Object result = CppModelFileFactory.getFile(_sFileIdentifier);

      int id = getId();
      if (id >= 0 && id < policy._deserializedObjects.length)
      {
        policy._deserializedObjects[id] = result;
      }

      return result;
    }
  }

  /**
   * The policy holds no resources that need releasing.
   */
  @Override
  public void close()
  {
    // NOOP
  }
}
