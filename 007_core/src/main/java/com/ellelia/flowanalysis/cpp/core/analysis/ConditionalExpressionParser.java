/*
 * Builds a sub-CFG that evaluates a conditional statement's condition and exposes the value that
 * decides the branch, along with its source location. When the condition declares a variable, the
 * constructor opens a CFG scope block, enters the condition's scope and parses the declarations
 * and their initialization before the expression. finilizeSubCfg must then be called to emit
 * destructors and leave that scope. A control value that is not a constant, not boolean and not a
 * logical operation is replaced by an int temporary holding value != 0.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;

/**
 * Transforms condition (Edg structure) into value for conditional statements.
 */
public class ConditionalExpressionParser {

   /**
    * The constructor does all the parsing. The statements go into a new RWCfg on the context's
    * builder, and the control value and location are fixed here.
    */
   public ConditionalExpressionParser( ICfgBuildingContext ctx, EdgWrappers.IEdgExprNode expr ) throws LanguageModelException, GraphCreationException {
      _ctx = ctx;

      CfgBuilder builder = ctx.getBuilder();
      _cfg = new RWCfg( builder );

      // A condition node carries a declaration, so its scope, variables and initialization must be
      // parsed before the expression itself.
      if( expr.getKind() == EdgWrappers.an_expr_node_kind_tag.enk_condition.swigValue() ) {
         EdgWrappers.IEdgConditionSupplement condition = expr.getCondition();
         if( condition == null ) {
            throw new LanguageModelException( "condition is null" ); //$NON-NLS-1$
         }
         EdgWrappers.IEdgScope scope = condition.getScope();
         if( scope == null ) {
            throw new LanguageModelException( "scope is null" ); //$NON-NLS-1$
         }

         EdgWrappers.IEdgStatement initStmt = condition.getInitialization();
         EdgWrappers.IEdgDynamicInit dynamicInit = condition.getDynamic_init();
         // At least one form of initialization is required, because the declared variable must
         // receive a value.
         if( initStmt == null && dynamicInit == null ) {
            throw new InternalGraphCreationException( "both dynamic init and initialization stmt are null" ); //$NON-NLS-1$
         }

         _cfg.enterScopeBlock( null ); // entering new scope to constrain variable declaration to condition expression only

         // The context scope entered here stays entered until finilizeSubCfg leaves it.
         ctx.enterScope( scope );
         IModelElement scopeElement = builder.getMethod();
         ctx.parseVariableDeclarations( scope, null, scopeElement );
         if( initStmt != null ) {
            StatementParser.parse( ctx, initStmt, _cfg );
         }

         if( dynamicInit != null ) {
            DynamicInitParser.parse( ctx, null, null, dynamicInit, _cfg, ctx.getRangeFactory().getSourceLocation( expr ) );
         }

         // From here on, expr is the inner condition expression; it is parsed as the control value
         // and also supplies the source location.
         expr = condition.getExpr();

         _bContainsDeclaration = true;
      }

      ITyped controlValue = ExpressionParser.parse( ctx, expr, _cfg );

      SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation( expr );
      // When an operation node has no location of its own, the location of its operands is used
      // instead.
      if( sourceLocation == null && expr.getKind() == EdgWrappers.an_expr_node_kind_tag.enk_operation.swigValue() ) {
         sourceLocation = ctx.getRangeFactory().getSourceLocation( expr.getOperation().getOperands() );
      }
      if( canUseControlValueAsIt( expr, controlValue ) ) {
         _controlValue = controlValue;
         _sourceLocation = sourceLocation;
      }
      else {
         IModelGeneralType intType = ctx.getBuilder().getMethod().getLanguageDialect().findPrimitive( "int" ); //$NON-NLS-1$
         // For example, a pointer condition p becomes an int temporary defined as p != 0, where
         // the zero constant has the pointer's type.
         _controlValue = UCfgBuilder.createTemporaryVariableDefinition( ctx.getBuilder(), intType, new BinaryOperatorExpression( BinaryOperator.NOT_EQUAL,
            controlValue,
            UConstant.getZero( controlValue.getType() ) ), sourceLocation, _cfg, sourceLocation );
         _sourceLocation = null; // the condition is represented by the temporary variable
      }

   }

   /**
    * A value can be used directly when it is a constant, has a boolean type, or comes from a
    * logical operation; otherwise the caller wraps it in a comparison with zero.
    */
   private static boolean canUseControlValueAsIt( EdgWrappers.IEdgExprNode expr, ITyped controlValue ) {
      if( controlValue instanceof Constant ) {
         return true;
      }
      if( UModelGeneralType.isBoolean( controlValue.getType() ) ) {
         return true; // do not define temporary variable for boolean typed control values
      }
      return UCppOperator.isLogicalOperation( expr );
   }

   private final ICfgBuildingContext _ctx;
   private final IRWCfg _cfg;
   private final ITyped _controlValue;
   /**
    * Set only for condition nodes with a declaration, and it tells finilizeSubCfg whether there is
    * a scope to close.
    */
   private boolean _bContainsDeclaration = false;
   private final SourceLocation _sourceLocation;

   public SourceLocation getSourceLocation() {
      return _sourceLocation;
   }


   /**
    * Returns CFG containing statements that evaluates condition 
    */
   public final IRWCfg getSubCfg() {
      return _cfg;
   }

   /**
    * Returns value which immediately controls flow of algorithm
    */
   public final ITyped getControlValue() {
      return _controlValue;
   }


   /**
    * Complete parsing context for condition (when context is decorated with some statements) 
    */
   public void finilizeSubCfg( IRWCfg subCfg ) throws GraphCreationException, LanguageModelException {
      // Only conditions that opened a scope have anything to close here. Destructions for objects
      // whose lifetime ends with the condition scope are emitted into subCfg before the context
      // scope and the CFG scope block are left.
      if( _bContainsDeclaration ) {
         EdgWrappers.IEdgScope scope = _ctx.getScope();
         if( scope != null ) {
            UDestructor.parseLifetimeObjectsDestructionsIfNeeded( _ctx, subCfg, scope.getLifetime() );
         }
         _ctx.leaveScope();
         subCfg.leaveScopeBlock();
      }
   }
}
