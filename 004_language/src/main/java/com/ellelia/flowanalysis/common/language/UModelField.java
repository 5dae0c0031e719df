package com.ellelia.flowanalysis.common.language;

import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Proxy class storing miscellaneous method related to handling fields.
 *
 * @see IModelField
 */
public final class UModelField {

  private UModelField() {}

  /**
   * Returns a field of the specified type which name was declared in code.
   *
   * @param sFieldName Field name
   */
  public static IModelField findField(String sFieldName, IModelGeneralType type) {
    IModelType simpleType = UModelGeneralType.getSimpleType( type);
    return simpleType != null ? findField( sFieldName, simpleType) : null;
  }

  /**
   * Returns a field of the specified type which name was declared in code.
   *
   * @param sFieldName Field name
   */
  public static IModelField findField(String sFieldName, IModelType type) {
    IModelField[] aFields = type.getFields();
    for (int i = 0; i < aFields.length; ++i) {
      IModelField field = aFields[i];
      String sCurrentFieldName = field.getName();
      // Named fields are checked before descending into unnamed ones, so a direct match at an
      // earlier index wins over a nested one.
      if (sFieldName.equals( sCurrentFieldName)) {
        return field;
      }
      // Unnamed members are searched recursively through their general type, so fields of
      // anonymous nested members are found as if declared directly on this type.
      if ("".equals( sCurrentFieldName)) {
        // an unnamed member may contain the field
        IModelField subField = findField( sFieldName, field.getGeneralType());
        if( subField != null) {
          return subField;
        }
      }
    }
    return null;
  }

  /**
   * Returns a field of the specified type which name was declared in code or in any of its supertypes.
   *
   * @param sFieldName Field name
   */
  public static IModelField findFieldIncludingSupertypes(String sFieldName, IModelType type) {
    IModelField field = findField(sFieldName, type);
    if (field != null) {
      return field;
    }
    for( IModelType superType : type.getAllSupertypes()) {
      field = findField( sFieldName, superType);
      if( field != null) {
        return field;
      }
    }
    return null;
  }

  /**
   * Find field by name and parent field type. This method works like {@link IModelField#getDeclaringType()} but prefers
   * subtypes over defining types in the type hierarchy.
   *
   * <p>It seems that methods like {@link IModelField#getDeclaringType()} sometimes ignore subtype field
   * overrides and always return program and class types that declare the field.</p>
   *
   * <pre>
   * class A {
   *   final int f = 0;
   * }
   * class B extends A {
   *   final int f = 1;
   * }
   * ...
   * IModelField fA, fB;
   * // resolveField( fA) -&gt; fA, resolveField( fB) -&gt; fB
   * // field.getDeclaringType( ) -&gt; always A
   * </pre>
   */
  public static IModelField resolveField( IModelField field) {
    // The field is looked up again in its declaring type's own array, so the returned instance is
    // the one held by that type.
    IModelField[] aFields = field.getDeclaringType().getFields();
    int index = UArrays.indexOf( aFields, field );
    if ( index != -1 ) {
      return aFields[index];
    } else {
      // When the instance is not in the array, the lookup falls back to matching by name, and it
      // returns the argument itself if that also fails.
      IModelField cachedField = findField( field.getName(), field.getDeclaringType());
      if( cachedField != null) {
        return cachedField;
      } else {
        return field;
      }
    }
  }

  /**
   * Returns path to an internal field.
   * @param field Internal field
   * @param type  Root typ of an internal path
   */
  public static IModelField[] findPathToField(IModelField field, IModelType type) {
    Collection<IModelField> result = new ArrayList<>();
    IModelType declaringType = field.getDeclaringType();
    // This walks outward through enclosing types, and at each level it records the unnamed field
    // whose type is the previous level. It returns null if the given root type is never reached.
    for(IModelType parentType = declaringType.getDeclaringType() ; parentType != null ; parentType = parentType.getDeclaringType()) {
      collectFieldByInternalType( result, parentType, declaringType);
      if( parentType.equals( type) ) {
        // Fields are added innermost first, so the path runs from the field's immediate container
        // outward to the root.
        return toArray( result);
      }
      declaringType = parentType;
    }
    return null;
  }

  /**
   * Returns index of a field with specified name.
   *
   * @param sFieldName Name of a field.
   * @return Index of the matched field, -1 if the field is not in the array
   */
  public static int indexOf(String sFieldName, IModelField[] aFields) {
    for(int i=0 ; i<aFields.length ; i++ ) {
      if( sFieldName.equals( aFields[i].getName())) {
        return i;
      }
    }
    return -1;
  }

  public static IModelField[] toArray(Collection<? extends IModelField> c) {
    int size = c.size();
    // An empty collection returns the shared IModelField.EMPTY instead of a new array.
    return size == 0 ? IModelField.EMPTY : c.toArray( new IModelField[size] );
  }

  /**
   * Returns not <code>static</code> fields of type include all fields
   * of supertypes.
   */
  public static Collection<IModelField> getAllInstanceFields(IModelType type) {
    IModelField[] aAllFields = type.getFields();
    List<IModelField> result = new ArrayList<IModelField>( aAllFields.length);
    // Own fields come first, followed by supertype fields in getAllSupertypes order. Shadowed
    // fields with the same name are all kept.
    addInstanceFields( aAllFields, result);
    IModelType[] aAllSupertypes = type.getAllSupertypes();
    for(int i=0 ; i<aAllSupertypes.length ; i++ ) {
      addInstanceFields( aAllSupertypes[i].getFields(), result);
    }
    return result;
  }

  /**
   * Returns first not <code>static</code> field of type.
   */
  public static IModelField getFirstInstanceField(IModelType type) {
    IModelField[] aFields = type.getFields();
    for(int i=0 ; i<aFields.length ; i++ ) {
      IModelField field = aFields[i];
      if( !UFlags.isStatic( field.getFlags() )) {
        return field;
      }
    }
    return null;
  }

  public static boolean checkFieldCollisionWithSuperTypes(IModelType type, String name ) {
    if( type == null) {
      return false;
    }
    int count = 0;
    if( indexOf(name, type.getFields()) != -1) {
      count++;
    }
    IModelType[] superTypes = type.getAllSupertypes();
    // The loop stops once two declarations are found, because any count of two or more is treated
    // as a collision.
    for(int i=0 ; i<superTypes.length && count<2 ; i++ ) {
      IModelType superType = superTypes[i];
      if( indexOf(name, superType.getFields()) != -1) {
        count++;
      }
    }
    // The method is true only when the name is declared at least twice across the type and its
    // supertypes. It is false for a null type.
    return count == 2;
  }

  public static boolean hasZeroOrOneElementArrayFieldAsLastField(IModelType type) {
    IModelField[] allFields = type.getFields();
    if (allFields.length > 0) {
      IModelField lastField = allFields[allFields.length - 1];
      if (lastField.getGeneralType().isArray()) {
        int[] aDimensions = lastField.getGeneralType().getDimensions();
        // A single dimension of -1, 0 or 1 counts, which covers an unsized trailing array as well
        // as arrays sized zero or one.
        if (aDimensions.length == 1 && (aDimensions[0] == -1 || aDimensions[0] == 0 || aDimensions[0] == 1)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void collectFieldByInternalType(Collection<IModelField> result, IModelType parentDeclaringType, IModelType declaringType) {
    IModelField[] aFields = parentDeclaringType.getFields();
    IModelGeneralType declaringGeneralType = declaringType.toGeneralType();
    for (int i = 0; i < aFields.length; i++) {
      // Only the first unnamed field of the matching type is taken, which keeps one path entry per
      // level.
      if ("".equals(aFields[i].getName()) && declaringGeneralType.equals(aFields[i].getGeneralType())) {
        result.add(aFields[i]);
        break;
      }
    }
  }

  private static void addInstanceFields(IModelField[] aAllFields, List<IModelField> result) {
    for(int i=0 ; i<aAllFields.length ; i++ ) {
      IModelField field = aAllFields[i];
      if( !UFlags.isStatic(field.getFlags()) ) {
        result.add(field);
      }
    }
  }
}
