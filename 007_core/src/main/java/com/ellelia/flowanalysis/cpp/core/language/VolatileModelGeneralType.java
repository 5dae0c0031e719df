/*
 * Marks a wrapped general type as volatile, and its name is "volatile " followed by the wrapped
 * type's name. Removing const or _Atomic removes it from the wrapped type and then reapplies
 * volatile through getVolatileType. On deserialization, readResolve replaces the instance with the
 * wrapped type's volatile form.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public final class VolatileModelGeneralType extends CppGeneralTypeProxy {

   public VolatileModelGeneralType( IModelGeneralType proxyObject ) {
      super( proxyObject );
   }

   public VolatileModelGeneralType( ILanguageElementCreationProcessor processor, String sUniqueKey ) {
      super( processor, sUniqueKey );
   }

   @Override
   public String getName() {
      return "volatile " + getProxyObject().getName();
   }

   @Override
   public IModelGeneralType getVolatileType() {
      return this;
   }

   @Override
   public IModelGeneralType getNonVolatileType() {
      return getProxyObject();
   }

   @Override
   public IModelGeneralType getNonConstType() {
      // For example, if the wrapped type is const int, its non-const type is int and the result is
      // int's volatile type. A null non-const type yields null.
      IModelGeneralType nonConstType = getProxyObject().getNonConstType();
      return nonConstType == null ? null : nonConstType.getVolatileType();
   }

   @Override
   public IModelGeneralType getNonAtomicType() {
      IModelGeneralType nonAtomicType = getProxyObject().getNonAtomicType();
      return nonAtomicType == null ? null : nonAtomicType.getVolatileType();
   }

   protected Object readResolve() {
      return readResolveImpl();
   }

   private static final long serialVersionUID = 4126285608127021256L;

   public IModelGeneralType readResolveImpl() {
      return getProxyObject().getVolatileType();
   }
}
