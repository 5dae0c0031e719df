/*
 * Refines a general type with the fact that a value does not implement a given model type. An
 * existing assignability result raises a type conflict. Instanceof facts whose type operand is a
 * subtype of the model type are forced false, and the refinement records the negative on the
 * refineable type.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UFormula;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public class DoesnotImplementTypeRefinement
   extends TypeRefinement
{

  ///////////////////////////////////////
  // public interface

  public DoesnotImplementTypeRefinement( RefineableGeneralType type, IModelGeneralType modelGeneralType )
  {
    super( type, modelGeneralType );
  }


  ///////////////////////////////////////
  // protected interface

  protected void notifyIsAssignableTo( RefineableType.CheckResult checkResult )
  {
    // If the value is already known to be assignable to the model type, saying it does not
    // implement that type is a contradiction.
    if( checkResult.isAssignableTo() )
    {
      throw TypeConflictException.createCanntBeNotType1BecauseItIsType2( _modelGeneralType, _type );
    }
  }

  protected boolean updateFact( InstanceofExpressionFact fact, Modifications modifications, SimulationState state )
  {
    // Example: refining "not a List" makes "x instanceof ArrayList" false, because List is
    // assignable from ArrayList. Returning true reports that the fact was updated.
    if ( UModelGeneralType.isAssignableFrom(_modelGeneralType, fact.getTypeOperand() ) )
    {
      UFormula.addLogicalLhsModification( modifications, fact, false );
      return true;
    }

    return false;
  }

  protected void performTypeRefinement( SimulationState simulationState )
  {
    _type.setDoesnotImplement( _modelGeneralType );
  }
}
