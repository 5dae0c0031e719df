/*
 * Reads a parsed routine type into a method signature: the return type, the parameter types and
 * names, and a bitset of which parameters have default arguments. All the work happens in the
 * constructor, which walks the parameter linked list once and converts each type through
 * CppGeneralTypeFactory with the same parse parameters. It throws LanguageModelException when the
 * routine type is null or any parameter lacks a type, so no partly built instance is returned.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class MethodInfo {

  public final IModelGeneralType _returnType; // GeneralType for the return value
  public final IModelGeneralType[] _aParameterTypes; // types of parameters
  public final String[] _asParameterNames; // names of the parameters
  /**
   * Bit i is set when parameter i has a default argument; the indexes line up with
   * _aParameterTypes and _asParameterNames.
   */
  public final BitSet _parametersWithDefaultValue;

  public MethodInfo(EdgWrappers.IEdgTypeVariantRoutine routineType, boolean bTemplateFunction, ParseContext context) throws LanguageModelException {
    _parametersWithDefaultValue = new BitSet();
    if (routineType == null) {
      throw new LanguageModelException("Null routine type");
    } else {
      // The template-function flag is the only parse setting taken from the caller.
      final TypeParseParameters typeParseParameters = new TypeParseParameters(false, false, bTemplateFunction);

      EdgWrappers.IEdgType edgReturnType = routineType.getReturn_type();
      _returnType = CppGeneralTypeFactory.getType(edgReturnType, typeParseParameters, context);

      final EdgWrappers.IEdgRoutineTypeSupplement routineTypeSupplement = routineType.getExtra_info();

      // Process the parameter list.
      final List<IModelGeneralType> parameterTypes = new ArrayList<IModelGeneralType>();
      final List<String> parameterNames = new ArrayList<String>();
      EdgWrappers.IEdgParamType parameter = routineTypeSupplement.getParam_type_list();
      for (int i = 0; parameter != null; parameter = parameter.getNext(), ++i) {
        final String sParameterName = parameter.getName();
        // Unnamed parameters get an empty string, which keeps the names aligned with the types;
        // for f(int a, int) the names are "a" and "".
        parameterNames.add((sParameterName == null) ? "" : sParameterName); //$NON-NLS-1$

        final EdgWrappers.IEdgType type = parameter.getType();
        if (type == null) {
          throw new LanguageModelException("routine is not a defining declaration");
        }
        if(parameter.getHas_default_arg()) {
          _parametersWithDefaultValue.set(i);
        }
        IModelGeneralType generalType = CppGeneralTypeFactory.getType(type, typeParseParameters, context);
        parameterTypes.add(generalType);
      }
      _aParameterTypes = UModelGeneralType.toGeneralTypeArray(parameterTypes);
      _asParameterNames = UString.toStringArray(parameterNames);
    }
  }
}
