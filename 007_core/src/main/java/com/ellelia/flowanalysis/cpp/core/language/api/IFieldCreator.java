/*
 * Factory that builds the field models belonging to a given simple general type.
 */
package com.ellelia.flowanalysis.cpp.core.language.api;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;

public interface IFieldCreator {

   IModelField[] create( CppSimpleGeneralType typeType );

}
