/*
 * Represents a C++ class type produced by instantiating a template. Its constructor always adds
 * the template-instantiation flag before delegating to the regular type, and toString appends the
 * type arguments in angle brackets after the base text.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.cpp.core.language.api.IFieldCreator;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;

public class TemplateType extends CppType {

  private static final long serialVersionUID = -6298881387820645159L;
  
  public TemplateType(CppSimpleGeneralType generalType, String sName, String sMangledName,
      IModelProject project, CppModelPackage modelPackage, AbstractCppModelType declaringType,
      long flags, IFieldCreator fieldCreator, AbstractCppModelType[] aSuperTypes,
      IModelGeneralType[] aTemplateArguments)
  {
    // The template-instantiation flag is set even if the caller's flags lack it.
    super(generalType, sName, sMangledName, project, modelPackage, declaringType, flags | UFlags.L_FLAG_TEMPLATE_INSTANTIATION, fieldCreator, aSuperTypes, aTemplateArguments);
  }
  
  public TemplateType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    super(elementCreationProcessor, sKey);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Appends the type arguments as a list between angle brackets after the base type's text.
    sb.append(super.toString()).append("<");
    IModelGeneralType[] aTypes = getTypeArguments();
    UModelGeneralType.dumpAsList(sb, aTypes);
    sb.append(">");
    return sb.toString();
  }
  
}
