/*
 * Formats path values so that constants appear by their name or source expression text rather than
 * in the default rendering.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;

class ConstantNamePathValueDumper extends PathValueDumper {

   public ConstantNamePathValueDumper( boolean hideArtificials, boolean constantNameTempVarNumber ) {
      super( hideArtificials, constantNameTempVarNumber );
   }

   @Override
   public String dump( ISimpleExpression expression ) {
      // A constant's name is preferred, then its expression text; a constant with neither, and
      // every other expression, falls back to the default dump.
      if( expression instanceof Constant ) {
         Constant c = (Constant)expression;
         if( c.getName() != null ) {
            return c.getName();
         }
         if( c.getExpression() != null ) {
            return c.getExpression();
         }
      }
      return super.dump( expression );
   }
}
