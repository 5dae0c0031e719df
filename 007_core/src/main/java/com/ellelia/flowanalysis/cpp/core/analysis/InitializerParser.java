/*
 * Translates an EDG variable initializer into control-flow-graph definitions, appended to a
 * caller-supplied sub-CFG. A static table of parser objects, indexed by the EDG initializer-kind
 * value, is filled once in the static block. The public parse method looks up the entry for the
 * given index and runs it. Checked graph and language-model failures become a logged warning and a
 * false result. Any kind without a dedicated entry gets a fallback that warns and returns false,
 * so every slot of the table is filled.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDeclPositionSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgHandler;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgInitializer;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_storage_class_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_init_kind_tag;

import java.util.Map;

public class InitializerParser {
	
	/**
	 * The initializerIndex must lie in [0, initk_last); an index outside this range throws an
	 * array-index exception that neither catch clause handles. True means the initializer was
	 * handled, even when nothing was appended, as for an extern declaration.
	 */
	public static boolean parse( ICfgBuildingContext context,
								 IEdgVariable edgVariable,
								 int initializerIndex,
								 IEdgInitializer edgInitializer,
								 IRWCfg subCfg )
	{
		try{
			return _PARSERS[initializerIndex].parse( context, edgVariable, edgInitializer, subCfg );
		}catch( GraphCreationException e ){
			Logger.INSTANCE.warn( e.getMessage() );
		}catch( LanguageModelException e ){
			Logger.INSTANCE.warn( e.getMessage() );
		}
		return false;
	}
	
	private InitializerParser(){}
	
	private static interface IInitializerParser{
		public boolean parse( ICfgBuildingContext context,
							  IEdgVariable edgVariable,
							  IEdgInitializer edgInitializer,
							  IRWCfg subCfg )
						      throws GraphCreationException, LanguageModelException;
	}
	
	/**
	 * The array is sized by the initk_last value, so that tag itself has no slot and each lower
	 * tag value has exactly one.
	 */
	private static final IInitializerParser[] _PARSERS = new IInitializerParser[ an_init_kind_tag.initk_last.swigValue() ];
	
	static{
		_PARSERS[ an_init_kind_tag.initk_none.swigValue() ] = new IInitializerParser(){
			
			@Override
			public boolean parse( ICfgBuildingContext context,
								  IEdgVariable edgVariable,
								  IEdgInitializer edgInitializer,
								  IRWCfg subCfg )
								  throws GraphCreationException, LanguageModelException
			{
				// An extern declaration defines nothing, so no graph nodes are produced.
				if( edgVariable.getStorage_class() == a_storage_class_tag.sc_extern.swigValue() ){
					//case <<extern int i;>>
					return true;
				}
				CfgBuilder builder = context.getBuilder();
				// The "CATCH_HANDLERS" parse-context property maps each catch-clause variable to
				// its EDG handler. A hit here means the variable is the exception object of a
				// catch clause rather than an ordinary uninitialized local or global.
				@SuppressWarnings("unchecked")
				Map< IEdgVariable, IEdgHandler > handlers = (Map< IEdgVariable, IEdgHandler >)
				context.getParseContext().getProperty( "CATCH_HANDLERS" );
				IEdgHandler handler = handlers.get( edgVariable );
				if( handler != null ){
					//####################### exception ##################################################################
					CatchBlock currentCatchBlock = UCfgBuilder.getCurrentCatchBlock( builder.getCurrentBlock() );
					// A handler variable can only be initialized from the parameter of the
					// enclosing catch block, so building outside one is treated as a
					// language-model error.
					if( currentCatchBlock == null ){
						throw new LanguageModelException( "currentCatchBlock is null" );
					}
					CatchBlockParameterScope parameterScope = currentCatchBlock.getParameterScope();
					IParameter parameter = parameterScope.getParameter();
					INamedVariable lValue = context.getVariable( edgVariable );
					IEdgDynamicInit edgDynamicInit = handler.getDynamic_init();
					// Without a dynamic initializer the catch variable gets no definition, and
					// true is still returned.
					if( edgDynamicInit == null ){
						return true;
					}
					// A bitwise copy is modelled as a direct assignment from the caught parameter.
					// The following call may open a try block, through UDestructor, for an object
					// whose lifetime needs one.
					if( edgDynamicInit.getKind() == a_dynamic_init_kind_tag.dik_bitwise_copy.swigValue() ){
						GraphProducer.createDefinition( context, lValue, parameter, true, false, null, subCfg );
						UDestructor.enterTryBlockForLifetimeObjectIfNeeded( context, edgDynamicInit, subCfg );
					}else if( GraphProducer.isCopyConstructorWithImplicitParameter( edgDynamicInit ) ){
						TemporaryVariable paramAddress = UCfgBuilder.createTemporaryVariableDefinition
														 ( context.getBuilder(),
														   parameter.getType().getByRefType(),
														   new UnaryOperatorExpression( UnaryOperator.ADDRESS, parameter ),
														   null, subCfg );
						DynamicInitParser.parse( context, lValue, null, edgDynamicInit, subCfg, null, paramAddress );
					}else{
						DynamicInitParser.parse( context, lValue, null, edgDynamicInit, subCfg, null );
					}
				}else{
					// create default definition
					INamedVariable lValue = context.getVariable( edgVariable );
					IEdgDeclPositionSupplement declPositionInfo = edgVariable.getDecl_pos_info();
					// Without declaration position info the definition gets a null source
					// location.
					SourceLocation sourceLocation = declPositionInfo == null ? null :
						context.getRangeFactory().getSourceLocation
									( declPositionInfo.getIdentifier_range() );
					boolean isGlobalVariable = lValue instanceof GlobalVariable;
					// Global variables get the DefaultValueProvider; every other kind of named
					// variable gets the UnknownValueProvider.
					IValueProvider valueProvider = isGlobalVariable ?
												   DefaultValueProvider.INSTANCE :
												   UnknownValueProvider.getInstance();
					// The definition is built in a separate sub-CFG so that, for a global inside a
					// method context, it can be wrapped in an init guard before being appended.
					IRWCfg initSubCfg = new RWCfg( builder );
					GraphProducer.createDefinition( context, lValue, valueProvider, sourceLocation, initSubCfg );
					if( isGlobalVariable && context instanceof MethodCfgBuildingContext ){
						initSubCfg = ((MethodCfgBuildingContext)context).surroundWithInitGuard( lValue, initSubCfg );
					}
					subCfg.append( initSubCfg );
				}
				return true;
			}
		};
		_PARSERS[ an_init_kind_tag.initk_dynamic.swigValue() ] = new IInitializerParser(){
			
			@Override
			public boolean parse( ICfgBuildingContext context,
								  IEdgVariable edgVariable,
								  IEdgInitializer edgInitializer,
								  IRWCfg subCfg )
								  throws GraphCreationException, LanguageModelException
			{
				SourceLocation sourceLocation = context.getRangeFactory().getInitializerSourceLocation( edgVariable );
				// A null target is passed, so DynamicInitParser takes the target from the EDG
				// dynamic-init data itself rather than from the variable.
				DynamicInitParser.parse( context, null, null, edgInitializer.getDynamic(), subCfg, sourceLocation );
				return true;
			}
		};
		_PARSERS[ an_init_kind_tag.initk_static.swigValue() ] = new IInitializerParser(){
			
			@Override
			public boolean parse( ICfgBuildingContext context,
								  IEdgVariable edgVariable,
								  IEdgInitializer edgInitializer,
								  IRWCfg subCfg )
								  throws GraphCreationException, LanguageModelException
			{
				// ConstantParser may append nodes that compute the constant, so it writes into
				// this separate sub-CFG. That sub-CFG is then guarded as one unit.
				IRWCfg initSubCfg = new RWCfg( context.getBuilder() );
				INamedVariable lValue = context.getVariable( edgVariable );
				SourceLocation sourceLocation = context.getRangeFactory().getInitializerSourceLocation( edgVariable );
				GraphProducer.createDefinition
				( context,
				  lValue,
				  ConstantParser.parse( context, edgInitializer.getConstant(), initSubCfg ),
				  true,
				  false,
				  sourceLocation,
				  initSubCfg );
				// Unlike the default-initialization path, the guard here applies to any variable
				// when building inside a method, not just to globals.
				if( context instanceof MethodCfgBuildingContext ){
					initSubCfg = ((MethodCfgBuildingContext)context).surroundWithInitGuard( lValue, initSubCfg );
				}
				subCfg.append( initSubCfg );
				return true;
			}
		};
		_PARSERS[ an_init_kind_tag.initk_function_local.swigValue() ] = new IInitializerParser(){
			
			@Override
			public boolean parse( ICfgBuildingContext context,
								  IEdgVariable edgVariable,
								  IEdgInitializer edgInitializer,
								  IRWCfg subCfg )
			{
				// Function-local initializers produce no graph nodes and report false.
				return false;
			}
		};
		_PARSERS[ an_init_kind_tag.initk_binding.swigValue() ] = new IInitializerParser(){
			
			@Override
			public boolean parse( ICfgBuildingContext context,
								  IEdgVariable edgVariable,
								  IEdgInitializer edgInitializer,
								  IRWCfg subCfg )
								  throws GraphCreationException, LanguageModelException
			{
				// A binding initializer defines the variable from its bound expression, and no
				// init guard is added, even in a method context.
				IRWCfg initSubCfg = new RWCfg( context.getBuilder() );
				INamedVariable lValue = context.getVariable( edgVariable );
				SourceLocation sourceLocation = context.getRangeFactory().getInitializerSourceLocation( edgVariable );
				GraphProducer.createDefinition
				( context,
				  lValue,
				  ExpressionParser.parse( context, edgInitializer.getBoundExpr(), initSubCfg ),
				  true,
				  false,
				  sourceLocation,
				  initSubCfg );
				subCfg.append( initSubCfg );
				return true;
			}
		};
		// Runs after the explicit registrations, so it only fills kinds still left null. Each
		// fallback captures its own kind value for the warning text.
		for( short i = 0; i < _PARSERS.length; ++i ){
			if( _PARSERS[ i ] == null ){
				final short initKind = i;
				_PARSERS[ i ] = new IInitializerParser(){
					
					@Override
					public boolean parse( ICfgBuildingContext context,
										  IEdgVariable edgVariable,
										  IEdgInitializer edgInitializer,
										  IRWCfg subCfg )
					{
						Logger.INSTANCE.warn
						( "Initializer kind '" +
						  an_init_kind_tag.swigToEnum( initKind ) +
						  "' is not supported yet." );
						return false;
					}
				};
			}
		}
	}
}
