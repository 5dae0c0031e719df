package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;

/**
 * <code>ILValueTraverserGuide</code> implementation with delegation to its concrete guides.
 */
final class CompositeLValueTraverserGuide extends IncorrectUsageRuleEnforcer.AbstractLValueTraverserGuide
{
   private final LValueTraverser.ILValueTraverserGuide[] _aGuides;
   
   /**
    * @param aGuides guides to delegate to
    */
   CompositeLValueTraverserGuide(LValueTraverser.ILValueTraverserGuide[] aGuides)
   {
      _aGuides = aGuides;
   }

   
   /**
    * @return <code>true</code> if at least one delegate returned <code>true</code>
    */
   @Override
   public boolean shouldVisitOnlyRhsParentLValues(IPathElement pathElement)
   {
      // Stops at the first guide that returns true, so later guides are not asked.
      for (int i = 0; i < _aGuides.length; i++)
      {
         if (_aGuides[i].shouldVisitOnlyRhsParentLValues(pathElement))
         {
            return true;
         }
      }
      return false;
   }   
}
