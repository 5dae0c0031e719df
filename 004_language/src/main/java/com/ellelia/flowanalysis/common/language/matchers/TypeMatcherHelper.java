package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public abstract class TypeMatcherHelper{
  protected TypeMatcherHelper() {}

  public abstract Object invoke( ITypeMatcher matcher, IModelType type );
  public abstract Object invoke( ITypeMatcher matcher, String sPrimitiveTypeName );

  /**
   * Delegate method from type matcher to get some result depending from invoked
   * helper method.
   * 
   * @param generalType
   *          - general type model to be matched.
   * @return result of specified helper method of this class or <code>null</code>
   *         when no simple type can be taken from <code>generalType</code>.
   * @see {@link #invoke(ITypeMatcher, IModelType)}.
   */
  public final Object getMatchResult( ITypeMatcher matcher, IModelGeneralType generalType, boolean bMatchArrays ) {
    // With bMatchArrays, an array like int[][] is reduced to its root element int; otherwise only
    // typedef, volatile, const and atomic wrappers are stripped and arrays stay arrays.
    IModelGeneralType generalTypeLocal = bMatchArrays ? UModelGeneralType.getRootElementType(generalType) : UModelGeneralType.stripTypedefsVolatileConstAndAtomic(generalType);
    
    if( generalTypeLocal.isPrimitive()) {
      return invoke( matcher, generalTypeLocal.getName() );
    } else {
      // Non-primitive types that yield no simple type, such as unresolved ones, give null rather
      // than invoking the helper.
      IModelType modelType = UModelGeneralType.getSimpleType( generalTypeLocal );
      return modelType != null? invoke(matcher, modelType) : null;
    }
  }

  /**
   * Returns a Boolean match result for both class and primitive types.
   */
  public static final TypeMatcherHelper MATCH = new TypeMatcherHelper(){

    @Override
    public Object invoke( ITypeMatcher matcher, IModelType type ) {
      return matcher.match( type );
    }
    
    @Override
    public Object invoke(ITypeMatcher matcher, String sPrimitiveTypeName) {
      return matcher.matchPrimitive( sPrimitiveTypeName );
    }
  };

  /**
   * Primitive types never have an associated object, so this always gives null for them.
   */
  public static final TypeMatcherHelper ASSOCIATED_OBJECT = new TypeMatcherHelper(){
    @Override
    public Object invoke( ITypeMatcher matcher, IModelType type ) {
      return matcher.getAssociatedObject( type );
    }
    
    @Override
    public Object invoke(ITypeMatcher matcher, String sPrimitiveTypeName) {
      return null;
    }
  };
}
