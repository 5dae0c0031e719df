package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

import java.util.Map;

/**
 * Matches a method if it is the same as any of the methods used as keys in the map.<br>
 * In practice, let's assume we have following object model:
 * 
 * <pre>
 * class ClassA {
 *    void methodX();
 * }
 * 
 * class ClassB extends ClassA {
 *    void methodX();
 * }
 * </pre>
 * 
 * If we use this matcher to match method <code>methodX</code> from <code>ClassA</code> and we
 * declared above matcher to be configured with the list that contains only
 * <code>ClassB.methodX()</code>, the matching process will return null. It is because we've
 * requested matching of <code>ClassA.methodX()</code> that is not the same as explicitly declared
 * <code>ClassB.methodX()</code>.
 */
public class EqualMethodMatcher extends AbstractMethodMatcher<IModelDescriptor> {

   /**
    * Keys are compared with the keys' equals, so an override in a subtype does not match its base
    * method unless it is a key itself.
    */
   private final Map<IModelMethod, IModelDescriptor> _associatedObjectsMap;

   public EqualMethodMatcher( Map<IModelMethod, IModelDescriptor> associatedObjectsMap ) {
      _associatedObjectsMap = associatedObjectsMap;
   }

   @Override
   public IModelDescriptor getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      // Returns null when the method is not a key, and also when the key maps to null, so the two
      // cases look the same to callers.
      return _associatedObjectsMap.get( method );
   }

}
