/*
 * serialize first runs the object through the main ElementSerializer. This run makes
 * LanguageSerializationPolicy collect language elements and makes the compact class policy record
 * new class descriptors. Only after that does serialize write the descriptor delta and the
 * collected element map with a plain serializer, then append the object bytes. deserialize reads
 * the same parts in the same order, registering descriptors and restoring language elements before
 * it decodes the object, because the object bytes refer to both. One instance keeps its
 * class-descriptor state across calls.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder;

import com.ellelia.flowanalysis.common.core.incremental.CompactClassSerializationPolicy;
import com.ellelia.flowanalysis.common.core.repository.CfgSerializationPolicy;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;
import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Map;

/**
 * This class is used to serialize and deserialize graph creation results.
 * 
 * Format of serialized data: 1) Serialized set of descriptors of persistent Java classes 2) Serialized
 * set of serialized instances of persistent C/C++ IR model types. 3) Serialized graph creation result or
 * the exception thrown while creating it.
 */
public class CppGraphsSerializer
{
  private ElementSerializer                            _serializer                 = null;
  private final LanguageSerializationPolicy            _languagePolicy;
  private final CompactClassSerializationPolicy        _classSerializationPolicy   = new CompactClassSerializationPolicy(getClass().getClassLoader());
  /**
   * Has no language policy, so the header maps are written and read as ordinary objects with no
   * memento replacement.
   */
  private final ElementSerializer                      _trivialSerializer          = new ElementSerializer(DefaultSerializationPolicy.INSTANCE, new ClassResolutionPolicy(
                                                                                                     getClass()));

  public CppGraphsSerializer()
  {
    _languagePolicy = new LanguageSerializationPolicy();

    _serializer = new ElementSerializer(new CfgSerializationPolicy(_languagePolicy), _classSerializationPolicy);

    // The policy and this serializer refer to each other: the policy serializes decorated objects
    // through the same serializer, so nested language elements are replaced as well.
    _languagePolicy.setSerializer(_serializer);
  }

  public byte[] serialize(Serializable object) throws IOException
  {
    // Passing null only clears the serialized-element map left over from a previous call; nothing
    // is restored.
    _languagePolicy.initialize(null);

    // The descriptors known before this call are captured, so the header carries only those added
    // while serializing the object.
    IBidirectionalMap11<Integer, ObjectStreamClass> previousDescriptors = _classSerializationPolicy.getClassDescriptors();

    // This must come first: the descriptor differences and the language element map are filled
    // during this call, yet both are written ahead of the object bytes.
    byte[] serializedObject = _serializer.serialize(object);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ObjectOutputStream objectOutputStream = _trivialSerializer.createObjectOutputStream(stream);

    objectOutputStream.writeObject(_classSerializationPolicy.getClassDescriptorsDifferences(previousDescriptors));
    objectOutputStream.writeObject(_languagePolicy.getSerializedObjectsMap());
    objectOutputStream.flush();
    objectOutputStream.close();

    // Writing after close works because closing a ByteArrayOutputStream has no effect.
    stream.write(serializedObject);
    byte[] result = stream.toByteArray();
    Logger.INSTANCE.debug("CppGraphsSerializer.serialize() finished, bytes length: " + result.length);

    return result;
  }

  public Object deserialize(InputStream stream) throws IOException, ClassNotFoundException
  {
    try
    {
      ObjectInputStream objectInputStream = _trivialSerializer.createObjectInputStream(stream);
      @SuppressWarnings("unchecked")
      IBidirectionalMap11<Integer, ObjectStreamClass> classDescriptorsMap = (IBidirectionalMap11<Integer, ObjectStreamClass>)objectInputStream.readObject();
      // Descriptors are registered before any object that uses them is read.
      _classSerializationPolicy.addClassDescriptors(classDescriptorsMap);

      @SuppressWarnings("unchecked")
      Map<LanguageSerializationPolicy.LanguageElementMemento, byte[]> typesMap = (Map<LanguageSerializationPolicy.LanguageElementMemento, byte[]>)objectInputStream.readObject();
      // Every language element is restored here, so mementos met while reading the object resolve
      // to already cached instances.
      _languagePolicy.initialize(typesMap);

      // A second object stream on the same input, this time with the main serializer's policies,
      // so resolveObject turns mementos into restored elements.
      objectInputStream = _serializer.createObjectInputStream(stream);
      Object result = objectInputStream.readObject();

      return result;
    }
    finally
    {
      stream.close();
      // The input is closed and the comparator cache cleared even when reading fails.
      CppTypeComparator.FULL_COMPARATOR.clearCache();
    }
  }
}
