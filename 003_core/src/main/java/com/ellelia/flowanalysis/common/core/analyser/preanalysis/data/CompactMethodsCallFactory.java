/*
 * Turns a full-CFG method call into a compact record and derives the type key used to match call
 * targets. create records the call's position in its CFG, the id of its enclosing exception block
 * and the target object's type key. getTypeUniqueKey supplies that type key and is also used by
 * CompactMethodCallGraph when looking up saved targets.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.Set;

class CompactMethodsCallFactory {

  public static ICompactMethodCall create(IMethodCall methodCall,
                                     IMethodCfg methodCfg,
                                     Set<ICompactExceptionBlock> exceptionBlocks,
                                     CompactLanguageElementsBuilder langFactory) {

    // CompactMethodCallGraph later passes this index to getCfe on the retrieved full CFG, so it
    // must be the call's position within methodCfg.
    int index = methodCfg.getCfeIndex(methodCall);
    ICompactExceptionBlock exceptionBlock =
      PreanalysisDataFactory.getCompactExceptionBlock(methodCall, methodCfg, exceptionBlocks, langFactory);
    int exceptionBlockId = PreanalysisDataFactory.getCompactExceptionBlockId(exceptionBlock);
    // Stays null when the call has no target object, so saved targets for such calls are keyed by
    // the method and a null type.
    String targetObjectKey =
      methodCall.getTargetObject() != null
        ? getTypeUniqueKey(methodCall.getTargetObject().getType())
        : null;
    return new CompactMethodCall(index, methodCall.getFlags(),
                                 methodCall.getTargetMethod().getUniqueKey(),
                                 methodCall.getTargetMethod().getUniqueKey(), targetObjectKey,
                                 exceptionBlockId);
  }

  public static String getTypeUniqueKey(IModelGeneralType type) {

    if (type.isSimple()) {
      IModelType simpleType = type.getSimpleType();
      if (simpleType != null) {
        return simpleType.getUniqueKey();
      } else {
        Logger.INSTANCE.error("Simple type is null");
      }
    } else if (type.isArray() || type.isByRef() || type.isPointer()) {
      // Unwraps recursively, so an array of arrays of some type yields that innermost type's key.
      return getTypeUniqueKey(type.getElementType());
    } else if (type.isTypeParameter()) {
      IModelTypeParameter parameterType = type.getTypeParameter();
      if (parameterType != null) {
        return parameterType.getUniqueKey();
      } else {
        Logger.INSTANCE.error("Type parameter is null");
      }
    }
    // Reached when the simple type or type parameter is null, or no listed kind matches, falling
    // back to the type's own key.
    return type.getUniqueKey();
  }
}
