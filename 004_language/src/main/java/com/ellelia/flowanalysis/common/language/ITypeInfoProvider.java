package com.ellelia.flowanalysis.common.language;

/**
 * Interface of a type process information provider.
 */
public interface ITypeInfoProvider {

  /**
   * @return true if the generalType is primitive immutable type or
   *         some of its dialect specific variations.
   */
  boolean isImmutable( IModelGeneralType generalType );

  /**
   * @return true if for this simpleType should not be searched overriding methods
   */
  boolean shouldSuppressOverridingMethodsSearch( IModelType simpleType );

  /**
   * @return true if for flags should not be performed overridden method search.
   */
  boolean shouldSuppressOverridingMethodsSearch( long lFlags );

  /**
   * @return the specialized type used by "this" reference in the given type
   *         For all reference types this is the type itself (no generic types are considered, e.g. T would be returned
   *         if a method is in type T), for generic types there are cases where this returns the parameterized type
   *         given the T is a generic type used in a parameterized type
   */
  IModelGeneralType getThisReferenceType( IModelType type ) throws LanguageModelException;
}
