/*
 * Adds a console dangerous-API category to the common tainted-data categories and gathers the C++
 * source and dangerous-API categories from both classes into arrays.
 */
package com.ellelia.flowanalysis.cpp.core.language.security;

import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

public final class CppTaintedDataCategory extends TaintedDataCategory {
   
   /**
    * The private constructor means categories are only created as constants inside this class.
    */
   private CppTaintedDataCategory() {}
   
   public static final TaintedDataCategory[] CPP_TAINTED_DATA_SOURCES = findAllCategories(TAINTED_DATA_SOURCES_MATCHER, new Class[] { TaintedDataCategory.class, CppTaintedDataCategory.class });
   
   public static final TaintedDataCategory DANGEROUS_API_CONSOLE = new CppTaintedDataCategory();
   /**
    * Static fields initialize in textual order, so DANGEROUS_API_CONSOLE is already assigned when
    * this array is built.
    */
   public static final TaintedDataCategory[] CPP_DANGEROUS_APIS = findAllCategories((ISimpleMatcher)DANGEROUS_APIS_MATCHER, new Class[] { TaintedDataCategory.class, CppTaintedDataCategory.class });
}
