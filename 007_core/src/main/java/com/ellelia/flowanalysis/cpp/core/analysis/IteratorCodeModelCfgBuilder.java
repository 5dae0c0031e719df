package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class IteratorCodeModelCfgBuilder implements ICodeModelCfgBuilder{
	
	private static final String _STD          = "std"; //$NON-NLS-1$
	private static final String _NEXT         = "next"; //$NON-NLS-1$
	private static final String _PREV         = "prev"; //$NON-NLS-1$
	private static final String _ADVANCE      = "advance"; //$NON-NLS-1$
	
	@Override
	public boolean accepts( IModelMethod modelMethod ){
		return isAdvance( modelMethod ) || isNextPrev( modelMethod );
	}
	
	private boolean isAdvance( IModelMethod modelMethod ){
		return modelMethod.getDeclaringType() == null &&
		       modelMethod.getPackage() != null &&
			   _STD.equals( modelMethod.getPackage().getName() ) &&
			   _ADVANCE.equals( modelMethod.getName() ) &&
		       modelMethod.getParameterGeneralTypes().length == 2 &&
		       modelMethod.getParameterGeneralTypes()[ 0 ].isByRef() &&
		       modelMethod.getParameterGeneralTypes()[ 0 ].getElementType().isPointer() &&
		       modelMethod.getReturnGeneralType().isVoid();
	}
	
	private boolean isNextPrev( IModelMethod modelMethod ){
		return modelMethod.getDeclaringType() == null &&
		       modelMethod.getPackage() != null &&
			   _STD.equals( modelMethod.getPackage().getName() ) &&
			   ( _NEXT.equals( modelMethod.getName() ) || _PREV.equals( modelMethod.getName() ) ) &&
			   modelMethod.getParameterGeneralTypes().length == 2 &&
			   modelMethod.getParameterGeneralTypes()[ 0 ].isPointer() &&
			   modelMethod.getReturnGeneralType().isPointer();
	}
	
	@Override
	public IMethodCfg buildCfg( IModelMethod modelMethod ){
		try{
			if( isAdvance( modelMethod ) ){
				return buildCfgForAdvance( modelMethod );
			}
			if( isNextPrev( modelMethod ) ){
				return buildCfgForNextPrev( modelMethod );
			}
		}catch( GraphCreationException e ){
			Logger.INSTANCE.error( e );
		}
		return null;
	}
	
	public IMethodCfg buildCfgForAdvance( IModelMethod modelMethod ) throws GraphCreationException{
		MethodParameterScope methodParameterScope = GraphProducer.createMethodParameterScope( modelMethod, modelMethod );
		CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create
								( modelMethod, null, null, methodParameterScope );
		builder.addCfgFlags( '\u0001' );
		IRWCfg subCfg = new RWCfg( builder );
		subCfg.enterScopeBlock( null );
		IParameter[] parameters = methodParameterScope.getParameters();
		IExpression operatorExpression = new BinaryOperatorExpression
												 ( BinaryOperator.PLUS_ASSIGN,
												   parameters[ 0 ].getPointerDeref(),
												   parameters[ 1 ] );
		subCfg.append( builder.createDefinition( parameters[ 0 ].getPointerDeref(), operatorExpression, false ) );
		subCfg.leaveScopeBlock();
		return subCfg.getLeader() == null ? null : builder.getResult( "Model", 0, subCfg ); //$NON-NLS-1$
	}
	
	public IMethodCfg buildCfgForNextPrev( IModelMethod modelMethod ) throws GraphCreationException{
		MethodParameterScope methodParameterScope = GraphProducer.createMethodParameterScope( modelMethod, modelMethod );
		CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create
								( modelMethod, null, null, methodParameterScope );
		builder.addCfgFlags( '\u0001' );
		IRWCfg subCfg = new RWCfg( builder );
		subCfg.enterScopeBlock( null );
		IParameter[] parameters = methodParameterScope.getParameters();
		BinaryOperator op = _NEXT.equals( modelMethod.getName() ) ? BinaryOperator.PLUS : BinaryOperator.MINUS;
		TemporaryVariable temp = UCfgBuilder.createTemporaryVariableDefinition
									( builder,
									  modelMethod.getReturnGeneralType(),
									  new BinaryOperatorExpression( op, parameters[ 0 ], parameters[ 1 ] ),
									  null,
									  subCfg );
		subCfg.append( builder.createReturnStatement( null, temp ) );
		subCfg.leaveScopeBlock();
		return subCfg.getLeader() == null ? null : builder.getResult( "Model", 0, subCfg ); //$NON-NLS-1$
	}
}
