package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Thin wrapper that casts the deserialized result to RuleEnforcerDataPack and turns failures into
 * a null result.
 */
final class ViolationsSerializer {

  private final PathElementsSerializer _pathElementsSerializer;

  ViolationsSerializer( PathElementsSerializer pathElementsSerializer ) {
    _pathElementsSerializer = pathElementsSerializer;
  }

  /**
   * Deserializes a rule enforcer data object from its serialized form.
   * 
   * @param serializedData
   *        serialized data
   * @return the deserialized rule enforcer data object, {@code null} if there is no meaningful data
   *         to deserialize or it can't be deserialized
   */
  RuleEnforcerDataPack deserialize( BytesAndObjects serializedData ) {
    if( serializedData == null ) {
      return null;
    }
    // Empty bytes mean nothing was stored, so no deserialization is attempted.
    if( serializedData.getBytes().length == 0 ) {
      return null;
    }
    // A failed deserialization should not fail the analysis.
    try {
      return (RuleEnforcerDataPack)_pathElementsSerializer.deserialize( serializedData );
    } catch( Throwable e ) {
      ParasoftRuntimeException.handleException( Logger.INSTANCE, e );
    }
    return null;
  }

  BytesAndObjects serialize( RuleEnforcerDataPack ruleEnforcerDataPack ) {
    return _pathElementsSerializer.serialize( ruleEnforcerDataPack );
  }

}
