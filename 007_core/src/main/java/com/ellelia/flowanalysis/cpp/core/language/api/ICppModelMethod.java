/*
 * C++ method model that adds template arguments and a settable parent file to the general method
 * model.
 */
package com.ellelia.flowanalysis.cpp.core.language.api;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.xtest.common.cache.IUnique;

public interface ICppModelMethod extends IModelMethod, IUnique {

   /**
    * Shared zero-length array that lets callers return no methods without allocating.
    */
   public static final ICppModelMethod[] EMPTY = {};

   public abstract IModelGeneralType[] getTemplateArguments();
   
   public abstract void setParentUnit( ICppModelFile parentUnit );
}
