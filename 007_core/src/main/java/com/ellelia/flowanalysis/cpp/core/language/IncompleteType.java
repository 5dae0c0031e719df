/*
 * Models a named C++ type known only by its declaration, nested in a declaring type or a package
 * and optionally carrying template arguments. It has no members of its own until setCompleteType
 * links a PODType; after that, getMethods and getDestructor answer from that type. Names and
 * identifiers are built from the declaring type first, then the package. Hash-based equality goes
 * through HashEntity and CppTypeComparator, while calculateUniqueKey and processElement cover the
 * persisted identity. The processor constructor reads back the same keys that processElement
 * writes.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.xtest.common.cache.UUnique;

public class IncompleteType extends EmptyCppModelType {
  private static final long serialVersionUID = 6175195652723511143L;

  private String _sName;
  private String _sMangledName;
  private final IModelId<CppModelPackage> _packageId;
  private final IModelId<AbstractCppModelType> _declaringTypeId;
  /**
   * Starts as an id of null, so getCompleteType returns null and getMethods falls back to the
   * empty list; neither processElement nor the processor constructor carries this link.
   */
  private IModelId<PODType> _completeTypeId = ModelIdFactory.getModelIdentifier((PODType) null);
  private IModelId<IModelGeneralType>[] _templateArgumentsIds = ModelIdFactory.getArrayOfModelIdentifiers(IModelGeneralType.EMPTY);

  public IncompleteType(CppSimpleGeneralType generalType,
                        String sName,
                        String sMangledName,
                        IModelProject project,
                        CppModelPackage modelPackage,
                        AbstractCppModelType declaringType,
                        long flags,
                        IModelGeneralType[] templateArguments) {
    super(generalType, project, flags);
    // Names are weakly interned, and readResolve repeats this after Java deserialization.
    _sName = UString.weakIntern(sName);
    _sMangledName = UString.weakIntern(sMangledName);
    _packageId = ModelIdFactory.getModelIdentifier(modelPackage);
    _declaringTypeId = ModelIdFactory.getModelIdentifier(declaringType);
    _templateArgumentsIds = ModelIdFactory.getArrayOfModelIdentifiers(templateArguments);
  }

  public IncompleteType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    super(elementCreationProcessor, sKey);

    _sName = elementCreationProcessor.getString("Name");
    _sMangledName = elementCreationProcessor.getString("MangledName");
    _declaringTypeId = elementCreationProcessor.getModel("DeclaringType");
    _packageId = elementCreationProcessor.getModel("DeclaringPackage");
    _templateArgumentsIds = elementCreationProcessor.getModelsArray("TemplateArguments");
  }

  public void setCompleteType(PODType type) {
    _completeTypeId = ModelIdFactory.getModelIdentifier(type);
  }

  public PODType getCompleteType() {
    return _completeTypeId.getModel();
  }

  @Override
  public IModelMethod[] getMethods() {
    if (_completeTypeId.getModel() == null) {
      return super.getMethods();
    }
    return _completeTypeId.getModel().getMethods();
  }
  
  @Override
  public IModelMethod getDestructor() {
    // Without a complete type getMethods is empty, so this returns null; otherwise the first
    // method flagged as a destructor is returned.
    for (IModelMethod method : getMethods()) {
      if (UFlags.isDestructor(method.getFlags())) {
        return method;
      }
    }
    return null;
  }

  @Override
  public final String getMangledName() {
    return _sMangledName;
  }

  @Override
  public String getFullyQualifiedName() {
    // The declaring type takes precedence over the package: Inner declared in Outer gives
    // "Outer::Inner", while a package named ns with no declaring type gives "ns::Inner".
    if (_declaringTypeId.getModel() != null) {
      return _declaringTypeId.getModel().getFullyQualifiedName() + "::" + _sName;
    }
    if (_packageId.getModel() != null) {
      return _packageId.getModel().getName() + "::" + _sName;
    }
    return _sName;
  }
  
  @Override
  public final String getName() {
    return _sName;
  }

  @Override
  public final IModelPackage getPackage() {
    return _packageId.getModel();
  }

  @Override
  public final String getTypeQualifiedName() {
    return _sName;
  }

  @Override
  public final IModelType getDeclaringType() {
    return _declaringTypeId.getModel();
  }

  @Override
  public String getIdentifier() {
    // if it's not an unnamed type then use the mangled name for the identifier
    if (_sMangledName != null && _sName.length() > 0)
      return _sMangledName;

    // Unnamed types, and named ones without a mangled name, get a path built from the enclosing
    // model's identifier rather than its plain name.
    StringBuilder sb = new StringBuilder();
    if (_declaringTypeId.getModel() != null) {
      sb.append(_declaringTypeId.getModel().getIdentifier());
      sb.append("::");
    } else if (_packageId.getModel() != null) {
      sb.append(_packageId.getModel().getIdentifier());
      sb.append("::");
    }
    sb.append(_sName);
    return sb.toString();
  }

  @Override
  public Object getHashEntity() {
    return new HashEntity();
  }

  /**
   * A transient hashable entity capturing an IncompleteType.
   */
  protected class HashEntity {
    private IncompleteType getParent() {
      return IncompleteType.this;
    }

    @Override
    public boolean equals(Object obj) {
      // Only exact HashEntity instances can be equal, and the comparison is made on the enclosing
      // IncompleteType models.
      if (obj.getClass() != HashEntity.class)
        return false;
      return CppTypeComparator.FULL_COMPARATOR.compare(getParent(), ((HashEntity)obj).getParent());
    }

    @Override
    public int hashCode() {
      // Uses the same comparator as equals, so equal entities share a hash code.
      return CppTypeComparator.FULL_COMPARATOR.hashCode(getParent());
    }
  }

  @Override
  public final IModelGeneralType[] getTypeArguments() {
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_templateArgumentsIds).toArray(new IModelGeneralType[_templateArgumentsIds.length]);
  }

  @Override
  public String toString() {
    return _sName.length() == 0 ? "<unnamed type>" : _sName; //$NON-NLS-1$
  }

  protected int internalHashCode() {
    final long flags = getFlags();

    // Folds the 64-bit flags into an int by XORing the high half into the low half. For example,
    // flags 0x100000001 give 0x100000000 before the cast and 0 after it. Because getFlags is used,
    // the template instantiation bit counts.
    int h = (int)((flags >> 32) ^ flags);

    // Follows the same split as getIdentifier: a named type with a mangled name is hashed by that
    // name alone, while the others mix in the name, the enclosing type or package, and the
    // template arguments.
    if (_sMangledName != null && _sName.length() > 0)
      h ^= _sMangledName.hashCode();
    else {
      // Spreads the flag bits with shifts before mixing in the name hash.
      h = (h << 7) ^ (h >> 5) ^ _sName.hashCode();
      if (_declaringTypeId.getModel() != null)
        h ^= CppTypeComparator.BINARY_COMPARATOR.hashCode((IModelType) _declaringTypeId.getModel());
      else if (_packageId.getModel() != null)
        h ^= UUnique.hashCode(_packageId.getModel());

      h ^= CppTypeComparator.BINARY_COMPARATOR.hashCode(getTypeArguments());
    }
    return h;
  }

  //////////////////////////////////
  // Serialization
  //////////////////////////////////
  private void internStrings() {
    _sName = UString.weakIntern(_sName);
    _sMangledName = UString.weakIntern(_sMangledName);
  }

  /**
   * Java serialization hook that re-interns the name strings and returns this same instance.
   */
  protected Object readResolve() {
    internStrings();
    return this;
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    // Writes the parent fields first, then the keys the processor constructor reads back: name,
    // mangled name, declaring type, declaring package and template arguments.
    super.processElement(languageElementProcessor);

    languageElementProcessor.processString("Name", _sName);
    languageElementProcessor.processString("MangledName", _sMangledName);
    languageElementProcessor.processString("DeclaringType", _declaringTypeId.getId());
    languageElementProcessor.addToProcessingStack(_declaringTypeId.getModel());
    languageElementProcessor.processString("DeclaringPackage", _packageId.getId());
    languageElementProcessor.addToProcessingStack(_packageId.getModel());
    LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "TemplateArguments", getTypeArguments());
  }

  @Override
  protected String calculateUniqueKey() {
    final StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
    sb.append(_declaringTypeId.getId());
    sb.append(_sName);
    sb.append(_packageId.getId());
    // The mangled name joins the key only for named types; unnamed types are told apart by class,
    // flags, declaring type, package and template argument ids.
    if (_sName.length() > 0)
      sb.append(_sMangledName);
    sb.append(LangKeyGenUtil.hashLanguageElementsIdsArray(_templateArgumentsIds));
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }
}
