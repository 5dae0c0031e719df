/*
 * Models one named C++ function or method as a serializable language-model element, storing its
 * return type, parameter types, package, declaring type, parent file, project and template
 * arguments as model ids that are resolved on each access. Two strings derive from these: the
 * identifier and the unique key. The identifier is the signature plus selected flag bits, and adds
 * the parent file's identifier for internal linkage; it is soft-cached and used by equality,
 * hashing and display. The unique key is a hash over the identifier, flags, names and related ids,
 * and is computed once and cached. processElement writes the same named entries that the processor
 * constructor reads back.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.xtest.cpp.util.natives.EdgDemangler;

import java.io.Serializable;
import java.lang.ref.SoftReference;

/**
 * Model method class
 */

public class NamedCppMethod implements ICppModelMethod, Serializable {

  private static final long serialVersionUID = 6439213635354951120L;

  /**
   * Cached unique key; null until getUniqueKey computes it, or preset by the processor constructor
   * so no recalculation is needed after loading.
   */
  private String _sHashKey = null;

  private String _sName;
  private String _sMangledName;
  /**
   * Transient, so it is null after deserialization, and the soft reference may also be cleared
   * under memory pressure; getIdentifier rebuilds it in either case.
   */
  private transient SoftReference<String> _identifier = null; // cache

  private final IModelId<IModelGeneralType> _returnTypeId;
  private IModelId<IModelGeneralType>[] _aParameterTypesIds =
      ModelIdFactory
          .getArrayOfModelIdentifiers(IModelGeneralType.EMPTY);
  private String[] _asParameterNames;
  private final long _flags;
  private final IModelId<IModelPackage> _packageId;
  private final IModelId<IModelType> _declaringTypeId;
  private IModelId<ICppModelFile> _parentUnitId;
  private final IModelId<IModelProject> _projectId;
  private IModelId<IModelGeneralType>[] _aTemplateArgumentsIds =
      ModelIdFactory
          .getArrayOfModelIdentifiers(IModelGeneralType.EMPTY);

  /**
   * If any of these bits is set in the flags, toDisplay leaves out the return type.
   */
  private static final long _CONSTRUCTOR_DESTRUCTOR_CONVERSION_OPERATOR = 0x9800000L;
  
  public static final long C_FLAGS = 9L;

  public static final String FILE_SCOPE_INITIALIZER = "<file_scope_initializer>"; //$NON-NLS-1$

  public NamedCppMethod(ICppModelFile parentUnit, IModelGeneralType returnType, String name, String sMangledName,
      IModelGeneralType[] aParameterTypes, String[] asParameterNames, long flags, CppModelPackage modelPackage,
      IModelType declaringType) {
    // Delegates with no template arguments and a null project, so the template-instantiation flag
    // is not added and getProject relies on the parent unit whenever the project id resolves to no
    // model.
    this(parentUnit, returnType, name, sMangledName, aParameterTypes, asParameterNames, flags, modelPackage,
        declaringType, IModelGeneralType.EMPTY, null);
  }

  public NamedCppMethod(ICppModelFile parentUnit, IModelGeneralType returnType, String name, String sMangledName,
      IModelGeneralType[] aParameterTypes, String[] asParameterNames, long flags, IModelPackage modelPackage,
      IModelType declaringType, IModelGeneralType aTemplateArguments[], IModelProject project) {
    _parentUnitId = ModelIdFactory.getModelIdentifier(parentUnit);
    _returnTypeId = ModelIdFactory.getModelIdentifier(returnType);
    _aParameterTypesIds = ModelIdFactory.getArrayOfModelIdentifiers(aParameterTypes);
    _asParameterNames = UString.weakIntern(asParameterNames);
    // aTemplateArguments must not be null because its length is read; a non-empty array always
    // adds the template-instantiation flag to whatever flags the caller passed.
    _flags = flags | (aTemplateArguments.length != 0 ? UFlags.L_FLAG_TEMPLATE_INSTANTIATION : 0L);
    _packageId = ModelIdFactory.getModelIdentifier(modelPackage);
    _aTemplateArgumentsIds = ModelIdFactory.getArrayOfModelIdentifiers(aTemplateArguments);
    _sMangledName = sMangledName;
    _sName = UString.weakIntern(name);
    _projectId = ModelIdFactory.getModelIdentifier(project);
    _declaringTypeId = ModelIdFactory.getModelIdentifier(declaringType);
  }

  /**
   * Rebuilds a stored method from the named entries that processElement writes, so the key strings
   * here must match those used there. The given key becomes the cached unique key as is.
   */
  public NamedCppMethod(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    _flags = elementCreationProcessor.getLong("Flags"); //$NON-NLS-1$
    _sName = elementCreationProcessor.getString("Name"); //$NON-NLS-1$
    _asParameterNames = elementCreationProcessor.getArrayOfStrings("ParameterNames"); //$NON-NLS-1$
    _projectId = elementCreationProcessor.getModel("Project"); //$NON-NLS-1$
    _packageId = elementCreationProcessor.getModel("DeclaringPackage"); //$NON-NLS-1$
    _parentUnitId = elementCreationProcessor.getModel("ParentUnit"); //$NON-NLS-1$
    _returnTypeId = elementCreationProcessor.getModel("ReturnType"); //$NON-NLS-1$
    _declaringTypeId = elementCreationProcessor.getModel("DeclaringType"); //$NON-NLS-1$
    _aParameterTypesIds = elementCreationProcessor.getModelsArray("ParameterTypes"); //$NON-NLS-1$
    _aTemplateArgumentsIds = elementCreationProcessor.getModelsArray("TemplateArguments"); //$NON-NLS-1$
    _sMangledName = elementCreationProcessor.getString("MangledName"); //$NON-NLS-1$
    _sHashKey = sKey;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }
  
  @Override
  public final IModelGeneralType[] getExceptionGeneralTypes() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public String[] getParameterGeneralTypeNames() {
    // Resolves the parameter type models first, then turns them into their names.
    return UModelMethod.toParameterGeneralTypeNames(getParameterGeneralTypes());
  }

  @Override
  public IModelGeneralType[] getParameterGeneralTypes() {
    // Each call resolves every id to its model and returns a new array sized to the number of ids.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aParameterTypesIds).
        toArray(new IModelGeneralType[_aParameterTypesIds.length]);
  }

  @Override
  public final String[] getParameterNames() {
    return _asParameterNames;
  }

  @Override
  public IModelGeneralType getReturnGeneralType() {
    return _returnTypeId.getModel();
  }

  @Override
  public final boolean isConstructor() {
    return UFlags.isConstructor(_flags);
  }

  @Override
  public final long getFlags() {
    return _flags;
  }

  @Override
  public final IModelUnit getParentUnit() {
    // The parent unit is stored as a file id, and the result is returned through the broader unit
    // interface.
    return (IModelUnit) _parentUnitId.getModel();
  }

  @Override
  public final IModelPackage getPackage() {
    return _packageId.getModel();
  }

  @Override
  public IModelTypeParameter getTypeParameter(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelTypeParameter[] getTypeParameters() {
    return IModelTypeParameter.EMPTY;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Requires the exact same runtime class, so a subclass instance is never equal to a plain
    // NamedCppMethod.
    if ((obj == null) || (!getClass().equals(obj.getClass()))) {
      return false;
    }
    final NamedCppMethod other = (NamedCppMethod) obj;
    // The name is compared first. The identifier, return type and parameter types are then all
    // checked with the full C++ type comparator and must all match.
    if (!getName().equals(other.getName())) {
      return false;
    }
    final CppTypeComparator typeComparator = CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED;
    return getIdentifier().equals(other.getIdentifier()) &&
        typeComparator.compare(getReturnGeneralType(), other.getReturnGeneralType()) &&
        typeComparator.compare(getParameterGeneralTypes(), other.getParameterGeneralTypes());
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public String getIdentifier() {
    // A cleared or absent soft reference gives null here, which triggers a rebuild that is cached
    // again.
    String identifier = (_identifier != null) ? _identifier.get() : null;
    if (identifier == null) {
      identifier = createIdentifier();
      _identifier = new SoftReference<String>(identifier);
    }
    return identifier;
  }

  @Override
  public String getSignature() {
    // A mangled name, when present, is the whole signature; the qualified form below is built only
    // for C++ linkage, and any other method falls back to its bare name.
    if (_sMangledName != null) {
      return _sMangledName.toString();
    } else if (UFlags.isCppLinkage(_flags)) {
      final StringBuilder result = new StringBuilder();
      // Uses the package identifier, whereas toDisplay uses the package name. For example, package
      // identifier ns, no declaring type, name f, parameter type names int and char, and the const
      // flag together give ns::f(int, char) const.
      if (_packageId.getModel() != null) {
        result.append(_packageId.getModel().getIdentifier());
        result.append("::"); //$NON-NLS-1$
      }
      if (getDeclaringType() != null) {
        result.append(getDeclaringType().getIdentifier());
        result.append("::"); //$NON-NLS-1$
      }

      result.append(getName());
      result.append("("); //$NON-NLS-1$
      result.append(UString.concatenate(getParameterGeneralTypeNames(),", ")); //$NON-NLS-1$
      result.append(")"); //$NON-NLS-1$

      if (UFlags.isConst(_flags)) {
        result.append(" const"); //$NON-NLS-1$
      }
      return result.toString();
    }
    return getName();
  }

  @Override
  public int hashCode() {
    final int prime = 37;
    // Combines the identifier hash with the return type hash using the multiplier 37.
    final int result = getIdentifier().hashCode();
    return prime * result + getReturnGeneralType().hashCode();
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public final String toDisplay() {
    // Lambdas with a mangled name are shown only by their demangled form, so the qualifiers built
    // below are skipped for them.
    if ((_sMangledName != null) && UFlags.isLambdaMethod(_flags)) {
      return EdgDemangler.demangleName(_sMangledName);
    }

    final StringBuilder result = new StringBuilder();
    final IModelType declaringType = getDeclaringType();

    final long flags = getFlags();

    if (UFlags.isVirtual(flags)) {
      result.append("virtual "); //$NON-NLS-1$
    }

    if ((flags & _CONSTRUCTOR_DESTRUCTOR_CONVERSION_OPERATOR) == 0) {
      UCppModelElementName.appendGeneralType(result, getReturnGeneralType());
      result.append(" "); //$NON-NLS-1$
    }
    IModelPackage modelPackage = getPackage();
    if (modelPackage != null) {
      result.append(modelPackage.getName());
      result.append("::"); //$NON-NLS-1$
    }
    if (declaringType != null) {
      UCppModelElementName.appendGeneralType(result, declaringType.toGeneralType());
      result.append("::"); //$NON-NLS-1$
    }

    // The name is followed by any template arguments and then the opening parenthesis; the
    // parameter list comes from appendMethodParameters, which also receives the flags.
    result.append(getName());

    UCppModelElementName.appendTemplateArguments(result, getTemplateArguments());
    result.append("("); //$NON-NLS-1$

    UCppModelElementName.appendMethodParameters(result, getParameterGeneralTypes(), flags, true);

    if (UFlags.isConst(flags)) {
      result.append(" const"); //$NON-NLS-1$
    }
    return result.toString();
  }

  @Override
  public IModelGeneralType[] getTemplateArguments() {
    // Like the parameter types, this resolves each id and returns a new array with one slot per
    // id.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aTemplateArgumentsIds).
        toArray(new IModelGeneralType[_aTemplateArgumentsIds.length]);
  }

  @Override
  public String toString() {
    return toDisplay();
  }

  private String createIdentifier() {
    // The identifier is the signature, then ", flags=", then only the flag bits selected by the
    // fixed mask. For internal linkage a colon and the parent unit's identifier follow, so methods
    // of the same signature in different files get different identifiers.
    StringBuilder sb = new StringBuilder(getSignature());
    sb.append(", flags="). //$NON-NLS-1$
    append(_flags & 0xe00000000L);
    if (UFlags.isInternalLinkage(_flags)) {
      sb.append(":"); //$NON-NLS-1$
      IModelUnit parentUnit = getParentUnit();
      if (parentUnit != null) {
        sb.append(parentUnit.getIdentifier());
      }
    }
    return sb.toString();
  }

  @Override
  public IModelProject getProject() {
    // A stored project wins. Otherwise the parent unit's project is used, and the result is null
    // when there is no parent unit.
    if (_projectId.getModel() != null) {
      return _projectId.getModel();
    }
    IModelUnit unit = getParentUnit();
    return (unit == null) ? null : unit.getProject();
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public IModelType getDeclaringType() {
    return _declaringTypeId.getModel();
  }
  
  /**
   * Called by Java serialization after reading the object; it interns the name strings again
   * through the weak intern pool, as the main constructor does.
   */
  protected Object readResolve() {
    _sName = UString.weakIntern(_sName);
    _asParameterNames = UString.weakIntern(_asParameterNames);
    return this;
  }

  @Override
  public Object getHashEntity() {
    // compares by identifier and types only, the name is not checked
    return new Object() {
      @Override
      public boolean equals(Object obj) {
        if (this == obj) { 
          return true; 
        }
        if (obj instanceof NamedCppMethod) {
          final NamedCppMethod other = (NamedCppMethod) obj;
          final CppTypeComparator typeComparator = CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED;
          return getIdentifier().equals(other.getIdentifier()) &&
              typeComparator.compare(getReturnGeneralType(), other.getReturnGeneralType()) &&
              typeComparator.compare(getParameterGeneralTypes(), other.getParameterGeneralTypes());
        }
        // Inside this anonymous class getClass() is the hash entity's own class, so another hash
        // entity is compared by handing it the owning method. That entity then takes the
        // NamedCppMethod branch above.
        if ((obj != null) && (obj.getClass() == getClass())) {
          return obj.equals(NamedCppMethod.this);
        }
        return false;
      }
      
      @Override
      public int hashCode() {
        // Hashes only the identifier, matching the identifier check in equals above.
        return getIdentifier().hashCode();
      }
    };
  }

  @Override
  public void setParentUnit(ICppModelFile modelUnit) {
    _parentUnitId = ModelIdFactory.getModelIdentifier(modelUnit);
    // The parent unit id is part of the unique key, so a key that was already computed is
    // recalculated and the element is stored in the repository again. If no key exists yet, it is
    // computed later on first use.
    if (_sHashKey != null) {
      _sHashKey = calculateUniqueKey();
      LanguageModelRepository.store(this);
    }
  }
  
  @Override
  public final String getUniqueKey() {
    if (_sHashKey == null) {
      _sHashKey = calculateUniqueKey();
    }
    return _sHashKey;
  }
  
  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    // Referenced models are written as id strings, and each is pushed onto the processing stack so
    // that it is processed too; the processor constructor reads the ids back with getModel and
    // getModelsArray.
    languageElementProcessor.processLong("Flags", _flags); //$NON-NLS-1$
    languageElementProcessor.processString("Name", _sName); //$NON-NLS-1$
    languageElementProcessor.processArrayOfStrings("ParameterNames", _asParameterNames); //$NON-NLS-1$
    languageElementProcessor.processString("Project", _projectId.getId()); //$NON-NLS-1$
    languageElementProcessor.addToProcessingStack(_projectId.getModel());
    languageElementProcessor.processString("DeclaringPackage", _packageId.getId()); //$NON-NLS-1$
    languageElementProcessor.addToProcessingStack(_packageId.getModel());
    languageElementProcessor.processString("ParentUnit", _parentUnitId.getId()); //$NON-NLS-1$
    languageElementProcessor.addToProcessingStack(_parentUnitId.getModel());
    languageElementProcessor.processString("ReturnType", _returnTypeId.getId()); //$NON-NLS-1$
    languageElementProcessor.addToProcessingStack(_returnTypeId.getModel());
    languageElementProcessor.processString("DeclaringType", _declaringTypeId.getId()); //$NON-NLS-1$
    languageElementProcessor.addToProcessingStack(_declaringTypeId.getModel());
    LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "ParameterTypes", getParameterGeneralTypes()); //$NON-NLS-1$
    LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "TemplateArguments",  //$NON-NLS-1$
                                                LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aTemplateArgumentsIds).
                                                toArray(new IModelGeneralType[_aTemplateArgumentsIds.length]));
    languageElementProcessor.processString("MangledName", _sMangledName); //$NON-NLS-1$
  }

  /**
   * Merges data from another stored copy of this method without replacing what it already has.
   */
  public void updateElement(ILanguageElementCreationProcessor elementCreationProcessor) {
    String sParentUnitId = elementCreationProcessor.getString("ParentUnit"); //$NON-NLS-1$
    // The parent unit is taken from the stored data only when none is set here.
    if (_parentUnitId == null && sParentUnitId != null) {
      _parentUnitId = elementCreationProcessor.getModel("ParentUnit"); //$NON-NLS-1$
    }
    String[] asParameterNames = elementCreationProcessor.getArrayOfStrings("ParameterNames"); //$NON-NLS-1$
    // Fills each empty local parameter name from the stored name at the same position. Stored
    // names beyond the local array's length are ignored.
    for (int i = 0; i < _asParameterNames.length; i++) {
      if (UString.isEmpty(_asParameterNames[i]) && asParameterNames.length > i) {
        _asParameterNames[i] = asParameterNames[i];
      }
    }
  }
  
  protected String calculateUniqueKey() {
    StringBuilder sb = new StringBuilder();
    // The key text is the class name, identifier, encoded flags, name, parent unit id, every
    // parameter name in order, a hash of the declaring type's key (or the text null), and a hash
    // of the template argument ids. The whole text is then hashed again.
    sb.append(getClass().getName());
    sb.append(getIdentifier());
    sb.append(LangKeyGenUtil.longToKey(_flags));
    sb.append(_sName);
    sb.append(_parentUnitId.getId());
    if (_asParameterNames != null) {
      for (int i = 0; i < _asParameterNames.length; ++i) {
        sb.append(_asParameterNames[i]);
      }
    }
    
    IModelType declaringType = getDeclaringType();
    sb.append(declaringType == null ? "null" : LangKeyGenUtil.hashLanguageElement(getDeclaringType().getUniqueKey())); //$NON-NLS-1$
    sb.append(LangKeyGenUtil.hashLanguageElementsIdsArray(_aTemplateArgumentsIds));
    
    // artificial methods are also keyed by their parameter types
    if (UFlags.isArtificial(_flags)) {
      sb.append(LangKeyGenUtil.hashLanguageElementsIdsArray(_aParameterTypesIds));
    }
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }

  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  public IModelAnnotation[] getParameterAnnotations(int index) {
    return IModelAnnotation.EMPTY;
  }
}
