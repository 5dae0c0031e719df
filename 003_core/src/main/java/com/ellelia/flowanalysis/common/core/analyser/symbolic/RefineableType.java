/*
 * Tracks what is known about the type of a symbolic value as it is refined: either one known type,
 * or a list of types the value must extend or implement plus a list of types it must not.
 * setImplements and setDoesnotImplement add constraints and throw TypeConflictException when a new
 * one contradicts the current ones. checkExtension, isAssignableTo and isPossibleBase answer with
 * yes, no, or null when the constraints do not decide. updateType swaps incomplete types for
 * complete ones that binaryEqualTypes matches. A shared ISubtypesProvider decides whether types
 * may have subtypes or common subtypes.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * While _knownType is null, both lists exist; when the known type is fixed by the first
 * constructor branch or setDefined, the lists are null, so methods that read the lists check
 * _knownType first.
 */
public final class RefineableType implements IDeepCloneable {
  public RefineableType(IModelType type, boolean isDefined) {
    if (isDefined || !_subtypesProvider.mayHaveSubtypes(type)) {
      _knownType = type;
    }
    else {
      _extendedTypes = new ArrayList<IModelType>();
      _deniedTypes = new ArrayList<IModelType>();
      initializeSimpleType(type);
    }
  }
  
  /**
   * Interface bounds go straight into the extended list, and the last non-interface bound (or the
   * project root type when there is none) goes through initializeSimpleType; bounds with no simple
   * type are skipped. For bounds [I, C, J] with C a class, extended becomes [I, J, C].
   */
  public RefineableType(IModelTypeParameter typeParameter) {
    _extendedTypes = new ArrayList<IModelType>();
    _deniedTypes = new ArrayList<IModelType>();
    IModelGeneralType[] aBounds = typeParameter.getBounds();
    IModelProject project = typeParameter.getProject();
    IModelType rootType = project.getRootType();
    if (aBounds == null) {
      initializeSimpleType(rootType);
    }
    else {
      IModelType superType = rootType;
      for (IModelGeneralType bound : aBounds) {
        IModelType type = bound.getSimpleType();
        if (type != null) {
          if (UFlags.isInterface(type.getFlags())) {
            _extendedTypes.add(type);
          }
          else {
            superType = type;
          }
        }
      }
      initializeSimpleType(superType);
    }
  }
  
  /**
   * Reads the dialect from the known type, else from the first extended type, so at least one of
   * them must exist.
   */
  public ILanguageDialect getLanguageDialect() {
    return _knownType != null ? _knownType.getLanguageDialect() : _extendedTypes.get(0).getLanguageDialect(); 
  }
  
  /**
   * With a known type it only checks that the known type is a subtype of newExtendedType and
   * passes the type to the simulator extension. Otherwise every conflict check runs before any
   * state changes, so a thrown TypeConflictException leaves this object as it was.
   */
  public void setImplements(IModelType newExtendedType) {
    if (_knownType != null) {
      if (!newExtendedType.isAssignableFrom(_knownType)) {
        throw TypeConflictException.createNewExtendedTypeKnownTypeConflict(newExtendedType, _knownType);
      }
      FAExtensions.getSimulatorExtension().updateType(this, newExtendedType);
      return;
    }
    
    for (int i = 0, size = _extendedTypes.size(); i < size; i++) {
      IModelType extendedType = _extendedTypes.get(i);
      if (!_subtypesProvider.mayHaveCommonSubtypes(extendedType, newExtendedType)) {
        throw TypeConflictException.createNewExtendedTypeExtendedTypeConflict(newExtendedType, extendedType);
      }
    }
    
    // A denied type D that is a supertype of the new type means every value of the new type would
    // also be a D, which was ruled out.
    IModelType deniedType = getFirstTypeCanBeAssignedFrom(newExtendedType, _deniedTypes);
    if (deniedType != null) {
      throw TypeConflictException.createNewExtendedTypeDeniedTypeConflict(newExtendedType, deniedType);
    }
    
    // A type that can have no subtypes pins the value down, so it becomes the known type; the
    // lists are left in place.
    if (!_subtypesProvider.mayHaveSubtypes(newExtendedType)) {
      _knownType = newExtendedType; 
    }
    else if (isAssignableFromOneOfTypes(newExtendedType, _extendedTypes)) {
      FAExtensions.getSimulatorExtension().updateType(this, newExtendedType);
    }
    else {
      for (int i = 0; i < _extendedTypes.size();) {
        IModelType extendedType = _extendedTypes.get(i);
        if (extendedType.isAssignableFrom(newExtendedType)) {
          _extendedTypes.remove(i);
        }
        else {
          i++;
        }
      }
      _extendedTypes.add(newExtendedType);
    }
  }  
  
  // type may be null
  public void updateType(IModelType type) {
    // Incomplete replacements are ignored here, so this overload only swaps an incomplete type for
    // a complete, binary-equal one; denied types are never touched.
    if (type == null || UFlags.isIncomplete(type.getFlags())) {
      return;
    }
    if (_knownType != null) {
      if (UFlags.isIncomplete(_knownType.getFlags()) 
          && UModelGeneralType.binaryEqualTypes(_knownType, type)) {
        _knownType = type; 
      }
    }
    else {
      replaceIncompleteTypes(_extendedTypes, type);
    }

  }
  
  /**
   * Each incomplete entry takes the first binary-equal type in types; unlike the single-type
   * overload, candidates are not checked for being incomplete, and denied types are left as they
   * are.
   */
  public void updateType(IModelType[] types) {
    if (_knownType != null) {
      if (UFlags.isIncomplete(_knownType.getFlags())) {
        for (IModelType type : types) {
          if (UModelGeneralType.binaryEqualTypes(_knownType, type)) {
            _knownType = type; 
            break;
          }
        }
      }
    }
    else {
      for (int i = 0, size = _extendedTypes.size(); i < size; i++) {
        IModelType type = _extendedTypes.get(i);
        if (UFlags.isIncomplete(type.getFlags())) {
          for (IModelType newType : types) {
            if (UModelGeneralType.binaryEqualTypes(type, newType)) {
              _extendedTypes.set(i, newType); 
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns true-value if some of known or extended types is incomplete, and may require update using updateType(IModelType type)
   */
  public boolean hasIncompleteTypes() {
    // With a known type the lists are not looked at, even when initializeSimpleType left them
    // filled.
    if (_knownType != null) {
      return UFlags.isIncomplete(_knownType.getFlags());
    } 
    else {
      for (int i = 0, size = _extendedTypes.size(); i < size; i++) {
        if (UFlags.isIncomplete(_extendedTypes.get(i).getFlags())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds the constraint that the value is not a subtype of newDeniedType; it conflicts when the
   * known type, or any extended type, is already a subtype of it, and nothing is added when it
   * throws.
   */
  public void setDoesnotImplement(IModelType newDeniedType) {
    // With a known type, _extendedTypes may be null, so only the known type is checked.
    if (_knownType != null) {
      if (newDeniedType.isAssignableFrom(_knownType)) {
        throw TypeConflictException.createNewDeniedTypeExtendedTypeConflict(newDeniedType, _knownType);
      }
      return;
    }
    // An extended type E with newDeniedType assignable from E would make every value a
    // newDeniedType.
    IModelType t = getFirstTypeCanBeAssignedTo(newDeniedType, _extendedTypes);
    if (t != null) {
      throw TypeConflictException.createNewDeniedTypeExtendedTypeConflict(newDeniedType, t);
    }
    else if (_knownType == null) {
      _deniedTypes.add(newDeniedType);
    }
  }
  
  /**
   * Tri-state test whether the value is a subtype of simpleType, with null when the constraints
   * allow both. Extended types are checked in list order and the first decisive one wins. For
   * extended [A] with A a subtype of S, checkExtension(S) is TRUE.
   */
  public Boolean checkExtension(IModelType simpleType) {
    if (_knownType != null) {
      return simpleType.isAssignableFrom(_knownType);
    }
    else {
      for (int i = 0, length = _extendedTypes.size(); i < length; i++) {
        IModelType extendedType = _extendedTypes.get(i);
        if (simpleType.isAssignableFrom(extendedType)) {
          return Boolean.TRUE;
        }
        else if (!_subtypesProvider.mayHaveCommonSubtypes(extendedType, simpleType)) {
          return Boolean.FALSE;
        }
      }
      
      // If simpleType is a subtype of a denied type D, being a simpleType would make the value a
      // D, so the answer is no.
      IModelType deniedType = getFirstTypeCanBeAssignedFrom(simpleType, _deniedTypes);
      if (deniedType != null) {
        return Boolean.FALSE;
      }
    }
    return null;
  }
  
  /**
   * Same decision as checkExtension, but a no carries its reason: CheckResult.TRUE for yes, a
   * result naming the conflicting known or extended type, a result naming the denied type, or null
   * when undecided. assertTypesAreNotEqual runs before each known or extended no.
   */
  public CheckResult isAssignableTo(IModelType simpleType) {
    if (_knownType != null) {
      if (simpleType.isAssignableFrom(_knownType)) {
        return CheckResult.TRUE;
      }
      else {
        assertTypesAreNotEqual(_knownType, simpleType);
        return new CheckResult(_knownType.toGeneralType(), null);
      }
    }
    
    for (int i = 0, size = _extendedTypes.size(); i < size; i++) {
      IModelType extendedType = _extendedTypes.get(i);
      if (simpleType.isAssignableFrom(extendedType)) {
        return CheckResult.TRUE;
      }
      else if (!_subtypesProvider.mayHaveCommonSubtypes(extendedType, simpleType)) {
        assertTypesAreNotEqual(extendedType, simpleType);
        return new CheckResult(extendedType.toGeneralType(), null);
      }
    }

    IModelType deniedType = getFirstTypeCanBeAssignedFrom(simpleType, _deniedTypes);
    if (deniedType != null) {
      return new CheckResult(null, deniedType.toGeneralType());
    }
    else {
      return null;
    }
  }
  
  /**
   * Asks whether simpleType could be a subtype of the value's type: the known type decides
   * directly; otherwise the first extended type that is a supertype of simpleType gives TRUE, one
   * with no common subtype gives FALSE, and denied types are not consulted.
   */
  public Boolean isPossibleBase(IModelType simpleType) {
    if (_knownType != null) {
      return _knownType.isAssignableFrom(simpleType);
    }
    
    for (IModelType extendedType : _extendedTypes) {
      if (extendedType.isAssignableFrom(simpleType)) {
        return Boolean.TRUE;
      }
      else if (!_subtypesProvider.mayHaveCommonSubtypes(extendedType, simpleType)) {
        return Boolean.FALSE;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the first extended type that is a subtype of type, or null; the known type is not
   * consulted.
   */
  public IModelType getExtender(IModelType type) {
    return getFirstTypeCanBeAssignedTo(type, _extendedTypes);
  }
  
  /**
   * Undecided (null) counts as possible, so only a definite FALSE gives false.
   */
  public boolean canBeAssignedTo(IModelType modelType) {
    Boolean isExtension = checkExtension(modelType);
    return isExtension == null ? true : isExtension;
  }

  /**
   * Reads null from isPossibleBase the same way, as possible.
   */
  public boolean canBeAssignableFrom(IModelType modelType) {
    Boolean isExtension = isPossibleBase(modelType);
    return isExtension == null ? true : isExtension;
  }

  /**
   * A type parameter passes when any of its bounds passes, checked recursively; null bounds, or a
   * general type with no simple type, give false.
   */
  public boolean canBeAssignableTo(IModelGeneralType type) {
    IModelTypeParameter typeParameter = type.getTypeParameter();
    if (typeParameter != null) {
      IModelGeneralType aBounds[] = typeParameter.getBounds();
      if (aBounds != null) {
        for (int i=0; i<aBounds.length; i++) {
          IModelGeneralType bound = aBounds[i];
          if (canBeAssignableTo(bound)) {
            return true;
          }
        }
      }
      return false;
    }
    IModelType simpleType = type.getSimpleType();
    if (simpleType == null) {
      return false;
    }
    return canBeAssignedTo(simpleType);
  }

  /**
   * After this, getExtendedTypes throws and getDeniedTypes returns null.
   */
  public void setDefined(IModelType type) {
    _knownType = type;
    _extendedTypes = null; // remove allocated arrays
    _deniedTypes = null;
  }

  /**
   * Returns the internal list itself, so a caller's changes alter this object's constraints.
   */
  public ArrayList<IModelType> getExtendedTypes() {
    if (_knownType != null) {
      throw new UnsupportedOperationException();
    }
    return _extendedTypes;
  }
  
  public ArrayList<IModelType> getDeniedTypes() {
    return _deniedTypes;
  }
  
  public IModelType getDefined() {
    return _knownType;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // super.clone copies the fields as they are, so model types and the provider are shared; the
    // clone is registered in clones and, when no known type is set, gets its own copies of both
    // lists.
    RefineableType clone = (RefineableType)super.clone();
    clones.put(this, clone);
    if (_knownType == null) {
      clone._extendedTypes = (ArrayList<IModelType>)_extendedTypes.clone();
      clone._deniedTypes = (ArrayList<IModelType>)_deniedTypes.clone();
    }
    return clone;
  }
  
  @Override
  public String toString() {
    // getName(true) already adds brackets, so a known type A prints as [[A(Defined)]].
    return '[' + getName(true) + ']';
  }
  
  /**
   * With debug info the name is bracketed and a known type gets (Defined); e.g. extended [b, A]
   * and denied [C] give [A, b; NOT C], or A, b; NOT C without it.
   */
  public String getName(boolean withDebugInfo) {
    String sName = getNameInternal(withDebugInfo);
    return withDebugInfo ? '[' + sName + ']' : sName;
  }
  
  /**
   * True when secondType is compatible with this known type, or with each extended type; one
   * definite conflict gives false. Denied types of this object are not checked, so a.canBeEqual(b)
   * and b.canBeEqual(a) need not agree.
   */
  public boolean canBeEqual(RefineableType secondType) {
    if (_knownType != null) {
      return secondType.isCompatibleWith(_knownType);
    } else {
      for (int i = 0, length = _extendedTypes.size(); i < length; i++) {
        if (!secondType.isCompatibleWith(_extendedTypes.get(i))) {
          return false;
        }
      }
    }
    return true;
  }
  
  private String getNameInternal(boolean withDebugInfo) {
    if (_knownType != null) {
      String typeName = getTypeName(_knownType); 
      return withDebugInfo ? typeName + "(Defined)" : typeName;
    }
    else {
      StringBuilder result = new StringBuilder();
      appendTypes(result, _extendedTypes);
      // The denied part and its '; NOT ' separator appear only when a denied type exists.
      if (!_deniedTypes.isEmpty()) {
        result.append("; NOT ");
        appendTypes(result, _deniedTypes);
      }
      return result.toString();
    }
  }
  
  /**
   * Returns the first type in list order that is a supertype of modelType, or null.
   */
  private static IModelType getFirstTypeCanBeAssignedFrom(IModelType modelType, ArrayList<IModelType> types) {
    for (IModelType type : types) {
      if (type.isAssignableFrom(modelType)) {
        return type;
      }
    }
    return null;
  }
  
  /**
   * Returns the first type in list order that is a subtype of modelType, or null.
   */
  private static IModelType getFirstTypeCanBeAssignedTo(IModelType modelType, ArrayList<IModelType> types) {
    for (IModelType type : types) {
      if (modelType.isAssignableFrom(type)) {
        return type;
      }
    }
    return null;
  }

  private static boolean isAssignableFromOneOfTypes(IModelType modelType, ArrayList<IModelType> types) {
    return getFirstTypeCanBeAssignedTo(modelType, types) != null;
  }

  private static void appendTypes(StringBuilder sbResult, Collection<IModelType> types) {
    // Sorts a copy by name, ignoring case, so the stored order, which decides which extended type
    // answers first, is left unchanged.
    List<IModelType> sortedExtendedTypes = new ArrayList<IModelType>(types);
    Collections.sort(sortedExtendedTypes, new Comparator<IModelType>() {
      @Override
      public int compare(IModelType o1, IModelType o2) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
      }
    });
    int size = sortedExtendedTypes.size();
    for (int i = 0; i < size; i++) {
      IModelType type = sortedExtendedTypes.get(i);
      sbResult.append(getTypeName(type));
      if (i + 1 < size) {
        sbResult.append(", ");
      }
    }
  }
  
  /**
   * Undecided (null) counts as compatible; otherwise only a result with no extended and no denied
   * type does.
   */
  private boolean isCompatibleWith(IModelType type) {
    CheckResult bIsAssignableTo = isAssignableTo(type);
    return bIsAssignableTo == null || bIsAssignableTo.isAssignableTo();
  }

  /**
   * A null type leaves the extended list empty. Otherwise the type is added; if it can have no
   * subtypes it also becomes known, and if it is an interface the project root type, when present,
   * is added too.
   */
  private void initializeSimpleType(IModelType initialType) {
    if (initialType == null) {
      return;
    }
    
    _extendedTypes.add(initialType);
    
    if (!_subtypesProvider.mayHaveSubtypes(initialType)) {
      _knownType = initialType;
      return;
    }
    
    if (!UFlags.isInterface(initialType.getFlags())) {
      return;
    }
    
    IModelType rootType = initialType.getProject().getRootType();
    if (rootType != null) {
      _extendedTypes.add(rootType);
    }
  }

  /**
   * Incomplete types are marked with (Incomplete) whether or not debug info is asked for.
   */
  private static String getTypeName(IModelType type) {
    return UFlags.isIncomplete(type.getFlags()) ? type.getName() + "(Incomplete)" : type.getName();
  }
  
  /**
   * Throws IllegalStateException when a type judged not assignable shares the other's identifier
   * and type parameters. It does not throw when the identifier starts with '&' and
   * compareFunctionPointers returns false, or when either general type equals the other's typedef
   * base type.
   */
  private static void assertTypesAreNotEqual(IModelType extendedType, IModelType simpleType) {
    String sExtendedType = extendedType.getIdentifier();
    if (simpleType.getIdentifier().equals(sExtendedType) 
        && typeParametersAreEqual(extendedType.getTypeParameters(), simpleType.getTypeParameters())
        && !(sExtendedType.startsWith("&") && !compareFunctionPointers(extendedType, simpleType))) {
      if (!simpleType.toGeneralType().equals(extendedType.toGeneralType().getTypedefBaseType()) && 
          !extendedType.toGeneralType().equals(simpleType.toGeneralType().getTypedefBaseType())) {
        throw new IllegalStateException("There are two conflicting types with the same name: " + sExtendedType);
      }
    }
  }
  
  /**
   * Compares element by element with equals; arrays of different length are unequal.
   */
  private static boolean typeParametersAreEqual(IModelTypeParameter[] first, IModelTypeParameter[] second) {
    if (first.length != second.length) {
      return false;
    }  
    for (int i = 0; i < first.length; i++) {
      if (!first[i].equals(second[i])) {
        return false;
      }
    }
    return true;
  } 
  
  /**
   * False only when both types have exactly one method and UObject.equals finds their identifiers
   * different.
   */
  private static boolean compareFunctionPointers(IModelType selfType, IModelType otherType) {
    IModelMethod[] selfMethods = selfType.getMethods();
    IModelMethod[] otherMethods = otherType.getMethods();
    return selfMethods.length != 1 
            || otherMethods.length != 1 
            || UObject.equals(selfMethods[0].getIdentifier(), otherMethods[0].getIdentifier());
  }

  /**
   * Replaces every matching incomplete entry, not only the first.
   */
  private static void replaceIncompleteTypes(List<IModelType> types, IModelType newType) {
    for (int i = 0, size = types.size(); i < size; i++) {
      IModelType type = types.get(i);
      if (UFlags.isIncomplete(type.getFlags()) && UModelGeneralType.binaryEqualTypes(type, newType)) {
        types.set(i, newType); 
      }
    }
  } 

  private final ISubtypesProvider _subtypesProvider = SubtypesProvider.getInstance();
  /**
   * Non-null once the type is fixed; the queries that check it then ignore the lists.
   */
  private IModelType _knownType;
  /**
   * Order matters: checks return on the first extended type that decides the answer.
   */
  private ArrayList<IModelType> _extendedTypes;
  /**
   * Types the value is known not to be a subtype of; queries read it only when no known type is
   * set.
   */
  private ArrayList<IModelType> _deniedTypes;

  /**
   * Outcome of isAssignableTo: both fields null means assignable; otherwise the set field names
   * the known or extended type that conflicts, or the denied type that excludes the target.
   */
  public final static class CheckResult {
    public CheckResult(IModelGeneralType extendedType, IModelGeneralType deniedType) {
      _extendedType = extendedType;
      _deniedType = deniedType;
    }

    public IModelGeneralType getExtendedType() {
      return _extendedType;
    }

    public IModelGeneralType getDeniedType() {
      return _deniedType;
    }
    
    public boolean isAssignableTo() {
      return _extendedType == null && _deniedType == null;
    }

    private final IModelGeneralType _extendedType;
    private final IModelGeneralType _deniedType;

    /**
     * Shared yes-result; since the constructor is public, other all-null results can exist, so
     * test with isAssignableTo() rather than by identity.
     */
    public final static CheckResult TRUE = new CheckResult(null, null);
  }
}
