/*
 * Carries a tainted-data category and its normal and legacy messages alongside the
 * affected-element description held by the parent method descriptor. The public constructors
 * reduce their inputs to one of two parent constructors: a single parameters flag becomes an
 * all-or-nothing parameter set, a descriptor array is wrapped in a provider, and a provider with
 * two flags has each flag turned into an l-value descriptor before it reaches the private
 * constructor. Equality and hashing extend the parent's by the category only, so the two message
 * strings take no part in either.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;

import java.util.BitSet;

/**
 * Defines additional information for aspects dependent from tainted data category.
 */
public final class TaintedDataMethodDescriptor extends ModelMethodDescriptor
{
  /**
   * @see ModelMethodDescriptor#ModelMethodDescriptor(ModelAspectId, BitSet, boolean, boolean)
   */
  public TaintedDataMethodDescriptor( ModelAspectId aspect,
                                      boolean bParametersAffected,
                                      boolean bReturnValueAffected,
                                      boolean bThisValueAffected,
                                      TaintedDataCategory category,
                                      String sCategoryMessage,
                                      String sCategoryLegacyMessage )
  {
    // The single flag picks one of the two whole-set constants from UMethodDescriptor, so true
    // marks every parameter as affected and false marks none; the sibling constructor that takes a
    // parameter set and two flags then does the rest.
    this( aspect,
          bParametersAffected ? UMethodDescriptor.ALL_AFFECTED : UMethodDescriptor.ALL_NOT_AFFECTED,
          bReturnValueAffected,
          bThisValueAffected,
          category,
          sCategoryMessage,
          sCategoryLegacyMessage );
  }

  /**
   * @see ModelMethodDescriptor#ModelMethodDescriptor(ModelAspectId, ILValueDescriptorsProvider,
   * LValueDescriptor, LValueDescriptor)
   */
  public TaintedDataMethodDescriptor( ModelAspectId aspect,
                                      IMethodDescriptor.LValueDescriptor[] parametersDescriptors,
                                      IMethodDescriptor.LValueDescriptor returnedValueDescriptor,
                                      IMethodDescriptor.LValueDescriptor thisValueDescriptor,
                                      TaintedDataCategory category,
                                      String sCategoryMessage,
                                      String sCategoryLegacyMessage )
  {
    // The array is wrapped in a SimpleLValueDescriptorsProvider so that this form can share the
    // private constructor, which takes a provider; the returned-value and this descriptors pass
    // through unchanged.
    this( aspect,
          new MethodDescriptor.SimpleLValueDescriptorsProvider( parametersDescriptors ),
          returnedValueDescriptor,
          thisValueDescriptor,
          category,
          sCategoryMessage,
          sCategoryLegacyMessage );
  }

  /**
   * @see ModelMethodDescriptor#ModelMethodDescriptor(ModelAspectId,BitSet, boolean,boolean)
   */
  public TaintedDataMethodDescriptor( ModelAspectId aspect,
                                      BitSet affectedParameters,
                                      boolean bReturnedValueAffected,
                                      boolean bThisValueAffected,
                                      TaintedDataCategory category,
                                      String sCategoryMessage,
                                      String sCategoryLegacyMessage )
  {
    // The parent records the aspect and the affected elements, and this class adds only the three
    // category fields below.
    super( aspect, affectedParameters, bReturnedValueAffected, bThisValueAffected );
    _category = category;
    _sCategoryMessage = sCategoryMessage;
    _sCategoryLegacyMessage = sCategoryLegacyMessage;
  }

  /**
   * @see ModelMethodDescriptor#ModelMethodDescriptor(ModelAspectId, ILValueDescriptorsProvider, boolean,boolean)
   */
  public TaintedDataMethodDescriptor( ModelAspectId aspect,
                                      IMethodDescriptor.ILValueDescriptorsProvider affectedParameters,
                                      boolean bReturnedValueAffected,
                                      boolean bThisValueAffected,
                                      TaintedDataCategory category,
                                      String sCategoryMessage,
                                      String sCategoryLegacyMessage )
  {
    // The inherited getLValueDescriptor turns each flag into the descriptor form that the private
    // constructor expects.
    this( aspect,
          affectedParameters,
          getLValueDescriptor( bReturnedValueAffected ),
          getLValueDescriptor( bThisValueAffected ),
          category,
          sCategoryMessage,
          sCategoryLegacyMessage );
  }

  /**
   * @see ModelMethodDescriptor#ModelMethodDescriptor(ModelAspectId, ILValueDescriptorsProvider,
   * LValueDescriptor, LValueDescriptor)
   */
  private TaintedDataMethodDescriptor( ModelAspectId aspect,
                                       IMethodDescriptor.ILValueDescriptorsProvider affectedParameters,
                                       IMethodDescriptor.LValueDescriptor returnedValueDescriptor,
                                       IMethodDescriptor.LValueDescriptor thisValueDescriptor,
                                       TaintedDataCategory category,
                                       String sCategoryMessage,
                                       String sCategoryLegacyMessage )
  {
    super( aspect, affectedParameters, returnedValueDescriptor, thisValueDescriptor );
    _category = category;
    _sCategoryMessage = sCategoryMessage;
    _sCategoryLegacyMessage = sCategoryLegacyMessage;
  }

  /**
   * @return category with which this aspect is associated
   */
  public TaintedDataCategory getCategory()
  {
    return _category;
  }

  /**
   * @param bLegacy {@code true} if legacy message is required
   * @return message associated with tainted data category
   */
  public String getMessage( boolean bLegacy )
  {
    // The legacy message wins only when it is asked for and is present. For example,
    // getMessage(true) with a null legacy message falls back to the normal message, and
    // getMessage(false) returns the normal one even when a legacy message is set. Either result
    // may be null, since no constructor checks its strings.
    if( bLegacy && _sCategoryLegacyMessage != null ) {
      return _sCategoryLegacyMessage;
    }
    return _sCategoryMessage;
  }

  /**
   * @see ModelMethodDescriptor#equals(Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // The cast runs only after super.equals has returned true. Two descriptors that differ only in
    // message text therefore compare equal.
    return super.equals( obj ) && _category.equals( ((TaintedDataMethodDescriptor)obj).getCategory() );
  }

  /**
   * @see ModelMethodDescriptor#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Folds the category hash into the parent's with multiplier 37. Like equals, it uses only
    // parent state and the category, so equal descriptors hash alike.
    return 37 * super.hashCode() + _category.hashCode();
  }

  /**
   * Set once at construction and returned as is by getCategory; it is also dereferenced in equals
   * and hashCode.
   */
  private final TaintedDataCategory _category;
  private final String _sCategoryMessage;
  /**
   * Consulted only by getMessage(true); when null, the normal message is used instead.
   */
  private final String _sCategoryLegacyMessage;

  private static final long serialVersionUID = 6748494692413960219L;
}
