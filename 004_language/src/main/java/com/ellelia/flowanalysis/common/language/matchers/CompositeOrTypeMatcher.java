package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * A composite OR type matcher. Matches any of the sub matchers made of input data.
 * @param <A> the type of the associated object
 */
public class CompositeOrTypeMatcher<A> implements ITypeMatcher<A> {

   private ITypeMatcher<A>[] _aMatchers = null;

   /**
    * Constructor
    * @param aMatchers an array of sub matchers
    */
   public CompositeOrTypeMatcher( ITypeMatcher<A>[] aMatchers ) {
      // The array is kept as passed, not copied, so later changes to it by the caller change what
      // this matcher matches.
      _aMatchers = aMatchers;
   }

   /**
    * Constructor
    * @param aMatchers an array of names/ranges
    */
   public CompositeOrTypeMatcher( String[] aMatchers ) {
      // Each string becomes one TypeRange; an empty array gives a matcher that never matches.
      _aMatchers = new TypeRange[aMatchers.length];
      for( int i = 0; i < aMatchers.length; i++ ) {
         _aMatchers[i] = new TypeRange<A>( aMatchers[i] );
      }
   }

   /**
    * Matches a type if any of the sub matchers matches the type.
    */
   public boolean match( IModelType type ) {
      // Sub matchers are tried in array order and the loop stops at the first match.
      for( int i = 0; i < _aMatchers.length; i++ ) {
         if( _aMatchers[i].match( type ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Matches a primitive type if any of the sub matchers matches this primitive type.
    */
   public boolean matchPrimitive( String sPrimitiveTypeName ) {
      for( int i = 0; i < _aMatchers.length; i++ ) {
         if( _aMatchers[i].matchPrimitive( sPrimitiveTypeName ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns any associated object that a sub matcher will give for the given type.
    */
   public A getAssociatedObject( IModelType type ) {
      // The first non-null object in array order wins, so when sub matchers overlap, the order of
      // the array decides the result.
      for( int i = 0; i < _aMatchers.length; i++ ) {
         A associatedObject = _aMatchers[i].getAssociatedObject( type );
         if( associatedObject != null ) {
            return associatedObject;
         }
      }
      return null;
   }
}
