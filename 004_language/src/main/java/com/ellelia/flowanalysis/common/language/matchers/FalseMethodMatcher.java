/*
 * A method matcher that never yields an associated object. It is shared through two singletons,
 * one raw and one typed for IMethodDescriptor.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

public class FalseMethodMatcher<A> extends AbstractMethodMatcher<A> {

   private FalseMethodMatcher() {}

   /**
    * Both arguments are ignored, and null stands for no associated object.
    */
   public A getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      return null;
   }

   public static final AbstractMethodMatcher            INSTANCE                  =
                                                                new FalseMethodMatcher<Object>();
   /**
    * The typed instance lets code that needs AbstractMethodMatcher<IMethodDescriptor> use it
    * without an unchecked cast of the raw INSTANCE.
    */
   public static final AbstractMethodMatcher<IMethodDescriptor> INSTANCE_IMODEL_METHOD_DESC =
                                                                new FalseMethodMatcher<IMethodDescriptor>();
}
