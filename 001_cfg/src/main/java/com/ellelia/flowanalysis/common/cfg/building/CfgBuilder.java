package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.FlowBreakPointDescriptorStack;
import com.ellelia.flowanalysis.common.cfg.element.AcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.Assert;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.Deallocation;
import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.element.FinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IfStatement;
import com.ellelia.flowanalysis.common.cfg.element.JumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.ReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.ReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.ScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.ScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.SwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.ThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;
import com.ellelia.flowanalysis.common.cfg.element.UnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.MethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.optimized.UOptimizedCfg;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.LocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelMethodReferenceType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class CfgBuilder {
	private final IModelMethod _method;
	private final ICfgBuildingListener _listener;

	/** Flags to append to new {@link ControlFlowElement}. */
	private long _buildingFlags = 0L;

	/** Outmost scope object allowing to find parameters of the method. */
	private final VariableVisibilityScope _outmostScope;

	/** Stack for temporary variables which are used in later executions. */
	private Stack<ISimpleExpression> _stackedExpressions = new Stack<ISimpleExpression>();

	/** List of accessed values to add in next control flow element. */
	private List<ISimpleExpression> _additionalAccessedValuesInNextElement = new ArrayList<ISimpleExpression>();

	/** List of used methods to add in next control flow element. */
	private List<IModelMethod> _additionalUsedMethodsInNextElement = new ArrayList<IModelMethod>();

	/** Stack for linking statements with their jumping destinations. */
	private final FlowBreakPointDescriptorStack _breakPointDescriptorStack = new FlowBreakPointDescriptorStack();

	/** Stack for containing blocks. */
	private ChangeableBlock _changeableBlock = null;

	/** Determine whether last append control flow element would be appended to graph. */
	private boolean _isCfeToBeDiscarded;

	/** Determine current scope. */
	private VariableVisibilityScope _currentScope = null;

	private char _cfgFlags = 0;

	/**
	 * Strategy used to finalize try, catch, finally and scope blocks. Defaults to
	 * ExceptioBlockFinalizationStrategy#_INSTANCE.
	 */
	private IExceptioBlockFinalizationStrategy _finalizationStrategy = ExceptioBlockFinalizationStrategy._INSTANCE;

	public CfgBuilder( IModelMethod method, VariableVisibilityScope outmostScope, ChangeableBlock outmostBlock,
			ICfgBuildingListener buildingListener ) {
		_method = method;
		_listener = buildingListener;
		_outmostScope = outmostScope;
		_changeableBlock = outmostBlock;
		_currentScope = _outmostScope;
	}

	public final IModelMethod getMethod() {
		return _method;
	}

	public void addToStack( ISimpleExpression expression ) {
		_stackedExpressions.push( expression );
	}

	public ISimpleExpression getFromStack() {
		// An empty stack yields null instead of throwing, so callers must handle a missing value.
		if( _stackedExpressions.isEmpty() ) {
			return null;
		}
		return _stackedExpressions.pop();
	}

	public ISimpleExpression peekFromStack() {
		if( _stackedExpressions.isEmpty() ) {
			return null;
		}
		return _stackedExpressions.peek();
	}

	public int getStackSize() {
		return _stackedExpressions.size();
	}

	public Stack<ISimpleExpression> getStack() {
		return _stackedExpressions;
	}

	/**
	 * Replaces the stack by reference; the caller and the builder share it afterwards.
	 */
	public void setStack( Stack<ISimpleExpression> stackedExpressions ) {
		_stackedExpressions = stackedExpressions;
	}

	public void setCfeToBeDiscarded( boolean val ) {
		_isCfeToBeDiscarded = val;
	}

	public boolean isCfeToBeDiscarded() {
		return _isCfeToBeDiscarded;
	}

	public ThisReference getThisReference() {
		IModelType type = _method.getDeclaringType();

		return ThisReference.get( type );
	}

	/**
	 * {@link IModelType#getDeclaringType()} is called repeatedly on the method's declaring type until the result is
	 * not {@link IModelMethodReferenceType}.
	 * 
	 * @return {@link ThisReference#get(IModelType)} for the first declaring type which is not
	 *         {@link IModelMethodReferenceType}.
	 */
	public ThisReference getThisReferenceWithRespectToReferenceMethod() {
		IModelType type = _method.getDeclaringType();
		// Walks outward past method-reference types so "this" refers to the real enclosing type.
		while( type instanceof IModelMethodReferenceType ) {
			type = type.getDeclaringType();
		}
		return ThisReference.get( type );
	}

	public IParameter[] getParameters() {
		// Only a method parameter scope exposes parameters; any other outmost scope reports none.
		if( _outmostScope instanceof MethodParameterScope ) {
			return ((MethodParameterScope)_outmostScope).getParameters();
		}
		return IParameter.EMPTY;
	}

	public final FlowBreakPointDescriptorStack getBreakPointDescriptorStack() {
		return _breakPointDescriptorStack;
	}

	/**
	 * Gets more hierarchical representation of the control flow graph.
	 * 
	 * @param graph raw control flow graph
	 * @return builder representation of the graph
	 */
	public IMethodCfg getResult( String sLanguage, int languageVersion, IRWCfg graph )
			throws LocalGraphCreationException {

		_GET_RESULT.start();

		try {
			if( _listener != null ) {
				// The listener may replace the graph; later steps work on whatever it returns.
				graph = _listener.graphCompleted( getMethod(), graph );
			}

			MethodParameterScope paramScope = null;
			if( _outmostScope instanceof MethodParameterScope ) {
				paramScope = (MethodParameterScope)_outmostScope;
			}

			// The outmost block is finalized like any scope block, adding the method-level scope
			// start and end; this must precede the cleanup passes so they see the full graph.
			finalizeBuilding( graph, null );

			// The order of these passes matters: jump targets are resolved before no-ops are
			// removed, and sorting runs last so it sees the final set of edges.
			USubCfg.updateJumpInFlows( graph );
			USubCfg.removeNoOps( graph );
			USubCfg.simplifyIfStatements( graph );
			USubCfg.addTempForMethodCallParameters( graph );
			USubCfg.simplifyCasts( graph );
			USubCfg.removeElementsBeforeSwitchCases( graph );

			USubCfg.removeCastBeforeArrayCreation( graph );

			USubCfg.removeTemporaryFlags( graph );

			USubCfg.sortNextFlowElements( graph );
			USubCfg.sortPreviousElements( graph );
			USubCfg.sortTerminals( graph );

			findSourceRangesForCompilerGeneratedMethodCalls( graph );

			// After finalization a non-empty graph must start with a scope start; anything else
			// means the scope bookkeeping was unbalanced.
			if( !graph.isEmpty() && !(graph.getLeader() instanceof IScopeStart) ) {
				throw new GraphCreationProblemException( getMethod(), "Graph leader is not scope start" );
			}

			final ICfg optimizedCfg = UOptimizedCfg.optimize( graph, createROElementsStorage() );

			return new MethodCfg( sLanguage, languageVersion, _method, paramScope,
					optimizedCfg.getLeader(), optimizedCfg.getTerminals(), _cfgFlags );
		} catch( final Exception e ) {
			throw new GraphCreationProblemException( getMethod(), e );
		} finally {
			// The profiler meter is stopped even on failure so timing stays balanced.
			_GET_RESULT.stop();
		}
	}

	protected IFAElementsStorage createROElementsStorage() {
		return new FAElementsStorage();
	}
	
	/**
	 * Creates {@link TemporaryVariable}.
	 * 
	 * @return {@link TemporaryVariable}
	 */
	public TemporaryVariable createTemporaryVariable( IModelGeneralType type ) {
		// The current scope must be a ChangeableLocalScope here, or the cast fails.
		return createTemporaryVariable( type, (ChangeableLocalScope)getCurrentScope() );
	}

	public TemporaryVariable createTemporaryVariable( IModelGeneralType type,
			SourceLocation sourceLocation ) {
		return new TemporaryVariable( type, (LocalScope)getCurrentScope(), sourceLocation );
	}

	/**
	 * Creates {@link TemporaryVariable} in given scope.
	 *
	 * @param type Type of the variable.
	 * @param scope Scope of the variable.
	 * @return {@link TemporaryVariable}
	 */
	public static TemporaryVariable createTemporaryVariable( IModelGeneralType type,
			ChangeableLocalScope scope ) {

		return new TemporaryVariable( type, scope, null );
	}

	/**
	 * Creates temporary variable and prolongs its life to full method scope life.
	 *
	 * @param type
	 * @return {@link TemporaryVariable} with full scope life
	 */
	public TemporaryVariable createTemporaryVariableWithFullScopeLife( IModelGeneralType type ) {
		TemporaryVariable tmpVar = new TemporaryVariable( type, (LocalScope)getCurrentScope(), null );
		// Full scope life extends the temporary to the whole method scope instead of its own
		// block.
		tmpVar.setFullScopeLife();

		return tmpVar;
	}

	/**
	 * Creates {@link LocalVariable}.
	 * 
	 * @param sName Variable name.
	 * @param flags Definition flags or 0 when ordinary.
	 * @return {@link LocalVariable}
	 */
	public LocalVariable createLocalVariable( IModelGeneralType type, String sName, long flags ) {
		// Fails with a ClassCastException if the current scope is not changeable, for example the
		// outmost parameter scope.
		ChangeableLocalScope localScope = (ChangeableLocalScope)getCurrentScope();
		final LocalVariable var = new LocalVariable( type, sName, localScope, flags );
		localScope.addVariable( var );
		return var;
	}

	/**
	 * Creates one-element control flow graph.
	 *
	 * @param element Element to be added to Graph
	 * @return Graph that is created
	 */
	public IRWCfg createOneElementGraph( ControlFlowElement element ) {
		IRWCfg oneElementGraph = new RWCfg( this );

		oneElementGraph.setLeader( element );
		// The single element is a terminal only if it can be one, so a one-element graph may have
		// no terminals.
		if( element instanceof IPossibleTerminal ) {
			oneElementGraph.addTerminal( (IPossibleTerminal)element );
		}

		return oneElementGraph;
	}

	public IExceptionBlock getCurrentBlock() {
		return _changeableBlock.getExceptionBlock();
	}

	/**
	 * Enters scope block to Graph.
	 * 
	 * @param sourceRange Source range of scope block.
	 */
	public ScopeBlock enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange ) {
		return enterScopeBlockImpl( sourceRange );
	}

	/**
	 * Enters scope block to Graph. Variable sourceRange is used as provider of start and end location of scope.
	 *
	 * @param sourceRange Source range of scope block.
	 */
	public ScopeBlock enterScopeBlockImpl( IExceptionBlockSourceRangeProvider sourceRange ) {
		// The new scope is nested in the current one and becomes current; its block is pushed on
		// the changeable block chain.
		ChangeableLocalScope scope = new ChangeableLocalScope( getMethod(), _currentScope );
		final ScopeBlock result = new ScopeBlock( sourceRange, _changeableBlock, scope );
		_currentScope = scope;
		enterChangeableBlock( result );

		return result;
	}

	/**
	 * Leaves scope block in Graph.
	 *
	 * @param mainGraph Scope block graph.
	 * @param finallyGraph Finally graph.
	 * @return Main graph.
	 * @throws InternalGraphCreationException If current block in not {@link ScopeBlock}.
	 */
	public IRWCfg leaveScopeBlock( IRWCfg mainGraph, IRWCfg finallyGraph )
			throws InternalGraphCreationException {

		return leaveScopeBlockImpl( mainGraph, finallyGraph );
	}

	/**
	 * Leaves scope block in Graph. Variable finallyGraph is used as finally block.
	 *
	 * @param mainGraph Scope block graph.
	 * @param finallyGraph Finally graph.
	 * @return Main graph.
	 * @throws InternalGraphCreationException If current block in not {@link ScopeBlock}.
	 */
	public IRWCfg leaveScopeBlockImpl( IRWCfg mainGraph, IRWCfg finallyGraph )
			throws InternalGraphCreationException {

		if( !(getCurrentBlock() instanceof ScopeBlock) ) {
			throw new InternalGraphCreationException( "Current block is not ScopeBlock" );
		}

		// When scope has no members and there is no finally graph the block is not needed.
		if( _currentScope.getMembers().length == 0 && finallyGraph == null ) {
			_changeableBlock.removeExceptionBlock();
			if( _currentScope instanceof ChangeableLocalScope ) {
				((ChangeableLocalScope)_currentScope).setUnused();
			}
		} else {
			finalizeBuilding( mainGraph, finallyGraph );
		}
		// Leaving the changeable block and restoring the enclosing scope happen on both branches;
		// every enterScopeBlockImpl must be matched by exactly one leave or the block and scope
		// chains drift apart.
		leaveChangeableBlock();

		// Assumes the current scope is the one pushed by the matching enter call; its enclosing
		// scope becomes current again.
		_currentScope = _currentScope.getEnclosingScope();
		return mainGraph;
	}

	/**
	 * Enters try block to Graph.
	 * 
	 * @param sourceRange Source range provider of try block.
	 */
	public TryBlock enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange ) {
		return enterTryBlockImpl( sourceRange );
	}

	public TryBlock enterTryBlockImpl( IExceptionBlockSourceRangeProvider sourceRange ) {
		TryBlock tryBlock = new TryBlock( sourceRange, _changeableBlock );
		enterChangeableBlock( tryBlock );
		return tryBlock;
	}

	/**
	 * Leaves try block in Graph.
	 *
	 * @param tryGraph try block graph
	 * @return try block object
	 * @throws InternalGraphCreationException If current block in not {@link TryBlock}
	 */
	public TryBlock leaveTryBlockImpl( IRWCfg tryGraph ) throws InternalGraphCreationException {
		if( !(getCurrentBlock() instanceof TryBlock) ) {
			throw new InternalGraphCreationException( "Current block is not TryBlock" );
		}

		// The block is finalized by the strategy before it is popped, while it is still current.
		TryBlock tryBlock = (TryBlock)getCurrentBlock();
		_finalizationStrategy.finalizeTryBlock( tryBlock, tryGraph );
		leaveChangeableBlock();
		return tryBlock;
	}

	/**
	 * Enters catch block to Graph.
	 * 
	 * @param aCaughtTypes Types which are caught in catch block. Maybe null.
	 * @param exceptionObjectType Type of exceptionObject. Maybe null.
	 * @param tryBlock Enclosing try block.
	 * @param sourceRange Source range provider of catch block.
	 * @param sException Name of exception which are caught in catch block.
	 * @param bCatchesAll Whether this block catches all Throwable objects.
	 */
	public CatchBlock enterCatchBlockImpl( IModelGeneralType[] aCaughtTypes,
			IModelGeneralType exceptionObjectType, TryBlock tryBlock,
			IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll ) {
		CatchBlockParameterScope parent = new CatchBlockParameterScope( _method, _currentScope,
				exceptionObjectType, sException );
		CatchBlock catchBlock = new CatchBlock( aCaughtTypes, parent, tryBlock, sourceRange,
				_changeableBlock, bCatchesAll );
		// Registers the catch with its try block before it becomes current, so the try block knows
		// all its handlers.
		tryBlock.addException( catchBlock );
		enterChangeableBlock( catchBlock );
		// The catch parameter scope gets its own ScopeBlock inside the CatchBlock; this nesting is
		// what leaveCatchBlockImpl relies on when unwinding.
		enterChangeableBlock( new ScopeBlock( sourceRange, _changeableBlock, parent ) );
		_currentScope = parent;
		return catchBlock;
	}

	/**
	 * Leaves catch block to Graph.
	 *
	 * @param catchGraph Catch block graph
	 * @return Catch block object
	 * @throws InternalGraphCreationException If current block in not Catch block
	 */
	public CatchBlock leaveCatchBlockImpl( IRWCfg catchGraph ) throws InternalGraphCreationException {
		// A catch block was entered as a CatchBlock with a ScopeBlock pushed on top of it, so the
		// scope is left first to expose the CatchBlock; leaving in the other order would fail the
		// type check below.
		leaveScopeBlockImpl( catchGraph, null );

		if( !(getCurrentBlock() instanceof CatchBlock) ) {
			throw new InternalGraphCreationException( "Current block is not CatchBlock" );
		}

		CatchBlock catchBlock = (CatchBlock)getCurrentBlock();
		_finalizationStrategy.finalizeCatchBlock( catchBlock, catchGraph );
		leaveChangeableBlock();
		return catchBlock;
	}

	/**
	 * Enters finally block to Graph.
	 * 
	 * @param tryBlock Enclosing try block.
	 * @param sourceRange Source range provider of finally block.
	 */
	public FinallyBlock enterFinallyBlock( TryBlock tryBlock,
			IExceptionBlockSourceRangeProvider sourceRange ) {
		return enterFinallyBlockImpl( tryBlock, sourceRange );
	}

	public FinallyBlock enterFinallyBlockImpl( TryBlock tryBlock,
			IExceptionBlockSourceRangeProvider sourceRange ) {
		FinallyBlock finallyBlock = new FinallyBlock( tryBlock, sourceRange, _changeableBlock );
		// The try block is linked to its finally block before the finally body is built.
		tryBlock.setFinallyBlock( finallyBlock );
		enterChangeableBlock( finallyBlock );
		return finallyBlock;
	}

	/**
	 * Leaves finally block to Graph.
	 *
	 * @param finallyGraph Finally block graph.
	 * @return Finally block object.
	 * @throws InternalGraphCreationException If current block in not {@link FinallyBlock}.
	 */
	public FinallyBlock leaveFinallyBlock( IRWCfg finallyGraph ) throws InternalGraphCreationException {
		return leaveFinallyBlockImpl( finallyGraph );
	}

	public FinallyBlock leaveFinallyBlockImpl( IRWCfg finallyGraph )
			throws InternalGraphCreationException {
		if( !(getCurrentBlock() instanceof FinallyBlock) ) {
			throw new InternalGraphCreationException( "Current block is not FinallyBlock" );
		}

		FinallyBlock finallyBlock = (FinallyBlock)getCurrentBlock();
		_finalizationStrategy.finalizeFinallyBlock( finallyBlock, finallyGraph );
		leaveChangeableBlock();
		return finallyBlock;
	}

	public final VariableVisibilityScope getCurrentScope() {
		return _currentScope;
	}

	/**
	 * Creates {@link MethodCall}.
	 * 
	 * @param elementLocation Source location of {@link MethodCall} expression.
	 * @param bundle Components of the method call.
	 * @param bIsDeclaration Whether created method is in declaration form.
	 * @param bAreOverridenTargetsAllowed Whether overriden version of target method might be invoked.
	 * @return Created {@link MethodCall}.
	 */
	public MethodCall createMethodCall( SourceLocation elementLocation,
			MethodCall.ComponentsBundle bundle, boolean bIsDeclaration,
			boolean bAreOverridenTargetsAllowed ) {
		MethodCall methodCall = new MethodCall( elementLocation, bundle, bIsDeclaration,
				bAreOverridenTargetsAllowed, _changeableBlock );

		processDefinition( methodCall );
		onCfeCreated( methodCall );
		return methodCall;
	}

	/**
	 * Creates {@link MethodCall}.
	 * 
	 * @param elementLocation Source location of {@link MethodCall} expression.
	 * @param bundle Components of the method call.
	 * @param bIsDeclaration Whether created method is in declaration form.
	 * @return Created {@link MethodCall}.
	 */
	public MethodCall createMethodCall( SourceLocation elementLocation,
			MethodCall.ComponentsBundle bundle, boolean bIsDeclaration ) {
		return createMethodCall( elementLocation, bundle, bIsDeclaration, false );
	}

	/**
	 * Creates {@link Definition}.
	 * 
	 * @param leftValue Expression defined in the left side of {@link Definition}.
	 * @param expression Expression defined in the right side of {@link Definition} ( can be still value provider if
	 *            left value type is pointer or primitive ! ).
	 * @param bIsDeclaration Whether created {@link Definition} is in the declaration form.
	 * @param bIsDefaultDefinition Whether flag of default definition should be set.
	 * @param elementLocation Source location.
	 * @return Created {@link Definition}.
	 */
	public Definition createDefinition( ILValue leftValue, IExpression expression,
			boolean bIsDeclaration, boolean bIsDefaultDefinition, SourceLocation elementLocation ) {
		IModelGeneralType type = leftValue.getType();

		// Value providers are resolved to a concrete value only for pointer, by-reference or
		// primitive targets; other targets keep the provider as the right side.
		if( (expression instanceof IValueProvider)
				&& (UModelGeneralType.isPointerOrByRef( type ) || type.isPrimitive()) ) {
			expression = ((IValueProvider)expression).getValue( type );
		}

		Definition definition = new Definition( elementLocation, leftValue, expression, bIsDeclaration,
				bIsDefaultDefinition, _changeableBlock );

		processDefinition( definition );
		onCfeCreated( definition );
		return definition;
	}

	private static void addTemporaryVariableToScope( TemporaryVariable variable ) {
		final VariableVisibilityScope scope = variable.getScope();

		// Temporaries in non-changeable scopes are not registered anywhere.
		if( scope instanceof ChangeableLocalScope ) {
			((ChangeableLocalScope)scope).addVariable( variable );
		}
	}

	/**
	 * Temporaries appearing on either side of a definition are registered in their scope when the
	 * definition is created, so a temporary used only on the right is still declared.
	 */
	private static void processDefinition( ISingleDefinition definition ) {
		ILValue leftValue = definition.getDefinedVariable();
		IExpression rightValue = definition.getDefiningExpression();

		if( leftValue instanceof TemporaryVariable ) {
			addTemporaryVariableToScope( (TemporaryVariable)leftValue );
		}
		if( rightValue instanceof TemporaryVariable ) {
			addTemporaryVariableToScope( (TemporaryVariable)rightValue );
		}
	}

	/**
	 * Creates {@link Definition}. Defining operator is created with given binary operator expression.
	 * 
	 * @param leftValue Expression defined in the left side of {@link Definition}.
	 * @param operatorExpression Operator expression.
	 * @param bIsDeclaration Whether created {@link Definition} is in the declaration form.
	 * @param sourceLocation Source location.
	 * @return Created {@link Definition}.
	 */
	public Definition createDefinition( ILValue leftValue, IExpression operatorExpression,
			boolean bIsDeclaration, SourceLocation sourceLocation ) {

		return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, sourceLocation );
	}

	/**
	 * Creates {@link Definition}. Defining operator is created with given binary operator expression.
	 * 
	 * @param leftValue Expression defined in the left side of {@link Definition}.
	 * @param operatorExpression Operator expression.
	 * @param bIsDeclaration Whether created {@link Definition} is in the declaration form.
	 * @return Created {@link Definition}.
	 */
	public Definition createDefinition( ILValue leftValue, IExpression operatorExpression,
			boolean bIsDeclaration ) {

		return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, null );
	}

	/**
	 * Creates {@link IfStatement}.
	 * 
	 * @param sourceLocation Source location of {@link IfStatement}.
	 * @param controlValue Expression of {@link IfStatement}.
	 * @return Created {@link IfStatement}.
	 */
	public IfStatement createIfStatement( SourceLocation sourceLocation,
			ISimpleExpression controlValue, ControlFlowElement thenCfe, ControlFlowElement elseCfe ) {
		IfStatement ifStatement = new IfStatement( sourceLocation, controlValue, _changeableBlock,
				thenCfe, elseCfe );
		onCfeCreated( ifStatement );
		return ifStatement;
	}

	/**
	 * Creates {@link SwitchStatement}.
	 * 
	 * @param sourceLocation Source location of {@link SwitchStatement}.
	 * @param controlValue Expression of {@link SwitchStatement}.
	 * @return Created {@link SwitchStatement}.
	 */
	public SwitchStatement createSwitchStatement( SourceLocation sourceLocation,
			ISimpleExpression controlValue ) {
		SwitchStatement switchStatement = new SwitchStatement( sourceLocation, controlValue,
				_changeableBlock );
		onCfeCreated( switchStatement );
		return switchStatement;
	}

	/**
	 * Creates {@link ReturnStatement}.
	 * 
	 * @param sourceLocation Source location of {@link ReturnStatement}.
	 * @param returnedValue Expression of {@link ReturnStatement}, returned value.
	 * @return Created {@link ReturnStatement}.
	 */
	public ReturnStatement createReturnStatement( SourceLocation sourceLocation, ISimpleExpression returnedValue ) {
		ReturnStatement returnStatement = new ReturnStatement( sourceLocation, returnedValue,
				_changeableBlock );
		onCfeCreated( returnStatement );
		return returnStatement;
	}

	/**
	 * Creates {@link ThrowStatement}.
	 * 
	 * @param sourceLocation Source location of {@link ThrowStatement}.
	 * @param thrownValue Expression of {@link ThrowStatement}, thrown value.
	 * @return Created {@link ThrowStatement}.
	 */
	public ThrowStatement createThrowStatement( SourceLocation sourceLocation, ITyped thrownValue ) {
		ThrowStatement throwStatement = new ThrowStatement( sourceLocation, thrownValue,
				_changeableBlock );
		onCfeCreated( throwStatement );
		return throwStatement;
	}

	/**
	 * Creates {@link JumpInFlow}.
	 * 
	 * @param sourceRange Source location of {@link JumpInFlow}.
	 * @return Created {@link JumpInFlow}.
	 */
	public JumpInFlow createJumpInFlow( SourceLocation sourceRange ) {
		JumpInFlow jumpInFlow = new JumpInFlow( sourceRange, _changeableBlock );
		onCfeCreated( jumpInFlow );
		return jumpInFlow;
	}

	/**
	 * Creates {@link NoOp}.
	 * 
	 * @param sourceLocation Source location of {@link NoOp}.
	 * @return Created {@link NoOp}.
	 */
	public NoOp createNoOp( SourceLocation sourceLocation ) {
		NoOp noOp = new NoOp( sourceLocation, _changeableBlock );
		onCfeCreated( noOp );
		return noOp;
	}

	/**
	 * Creates {@link Assert}.
	 * 
	 * @param sourceRange Source range of created CFE.
	 * @param expression Control value of created assertion.
	 * @param additionalValues Additional values used in assertion.
	 * @return Created {@link Assert}
	 */
	public Assert createAssert( SourceLocation sourceRange, ISimpleExpression expression,
			List<ISimpleExpression> additionalValues ) {

		Assert assertStatement = new Assert( sourceRange, expression, _changeableBlock, additionalValues );
		onCfeCreated( assertStatement );
		return assertStatement;
	}

	/**
	 * Creates {@link AcquireLockElement}.
	 * 
	 * @param sourceRange Source range of created {@link ControlFlowElement}.
	 * @param locked Lock's variable or parameter.
	 * @param lockedExpr Expression for synchronized block.
	 * @return Created {@link AcquireLockElement}.
	 */
	public AcquireLockElement createAcquireLockElement( SourceLocation sourceRange, ISimpleExpression locked,
			ISimpleExpression lockedExpr ) {

		AcquireLockElement acquireLockElement = new AcquireLockElement( sourceRange, _changeableBlock, locked,
				lockedExpr );
		onCfeCreated( acquireLockElement );
		return acquireLockElement;
	}

	/**
	 * Creates {@link ReleaseLockElement}.
	 * 
	 * @param locked Lock's variable or parameter.
	 * @param oryginalLockedExpression Expression for synchronized block.
	 * @return Created {@link ReleaseLockElement}.
	 */
	public ReleaseLockElement createReleaseLockElement( SourceLocation sourceLocation, ISimpleExpression locked,
			ISimpleExpression oryginalLockedExpression ) {

		ReleaseLockElement releaseLockElement = new ReleaseLockElement( sourceLocation, _changeableBlock, locked,
				oryginalLockedExpression );
		onCfeCreated( releaseLockElement );
		return releaseLockElement;
	}

	/**
	 * Creates {@link UnprocessedCodeElement}.
	 * 
	 * @param sourceLocation Source range of CFE
	 * @param description Description of statement.
	 * @return Created {@link UnprocessedCodeElement}
	 */
	public UnprocessedCodeElement createUnprocessedCodeElement( int kind, SourceLocation sourceLocation,
			String description ) {

		UnprocessedCodeElement element = new UnprocessedCodeElement( kind, sourceLocation, description,
				_changeableBlock );
		onCfeCreated( element );
		return element;
	}

	/**
	 * Creates {@link Deallocation}.
	 * 
	 * @param deallocatedObject Deallocated object.
	 * @param bArray Whether deallocate array.
	 * @param sourceLocation Source range of CFE
	 * @return Created deallocation.
	 */
	public Deallocation createDeallocation( ITyped deallocatedObject, boolean bArray,
			SourceLocation sourceLocation ) {

		Deallocation deallocation = new Deallocation( deallocatedObject, bArray, sourceLocation,
				_changeableBlock );
		onCfeCreated( deallocation );
		return deallocation;
	}

	public final ChangeableBlock getChangeableBlock() {
		return _changeableBlock;
	}

	public void insertToCurrentScope( ICfg graph ) {
		final FlowGraphIterator cfgIterator = SequentialFlowGraphIterator.forwardIterator( graph );
		final Collection<ChangeableBlock> linksToOutmostBlock = new HashSet<>();

		while( cfgIterator.hasNext() ) {
			ControlFlowElement cfe = (ControlFlowElement)cfgIterator.next();
			// Elements inside a nested block get that block's topmost ancestor relinked; others go to current block.
			final ChangeableBlock block = cfe.getChangeableBlock();
			if( block != null && !UCfgBuilder.isOutmostBlock( block ) ) {
				ChangeableBlock outmost = block;
				while( !UCfgBuilder.isOutmostBlock( outmost.getContainingBlock() ) ) {
					outmost = outmost.getContainingBlock();
				}
				linksToOutmostBlock.add( outmost );
			} else {
				cfe.setChangeableBlock( _changeableBlock );
			}
		}

		// Relinking happens after iteration so the outmost-ancestor search is not affected by
		// containing blocks changed during the walk; the set ensures each ancestor is relinked
		// once.
		for( ChangeableBlock block : linksToOutmostBlock ) {
			block.setContainingBlock( _changeableBlock );
		}
	}

	public void setFlagsToBeAppended( long flag ) {
		// Flags accumulate with OR until cleared; every element created meanwhile receives them.
		_buildingFlags |= flag;
	}

	public void clearFlagsToBeAppended( long flag ) {
		_buildingFlags &= ~flag;
	}

	public long getFlagsToBeAppended() {
		return _buildingFlags;
	}

	public void addCfgFlags( char flag ) {
		_cfgFlags |= flag;
	}

	public final ILanguageDialect getLanguageDialect() {
		return getMethod().getLanguageDialect();
	}

	public final BooleanConstant getBooleanTrue() {
		return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), true );
	}

	public final BooleanConstant getBooleanFalse() {
		return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), false );
	}

	/**
	 * Creates {@link ScopeEnd}.
	 *
	 * @param scope Scope of variables which are removed by end of the scope.
	 * @param endLocation End location of scope.
	 * @return Created ScopeEnd.
	 */
	private ScopeEnd createScopeEnd( VariableVisibilityScope scope, ChangeableBlock finallyChangeableBlock,
			SourceLocation endLocation ) {

		final ScopeEnd scopeEnd = new ScopeEnd( scope, endLocation, finallyChangeableBlock );
		onCfeCreated( scopeEnd );
		return scopeEnd;
	}

	/**
	 * Creates {@link ScopeStart}.
	 *
	 * @param startLocation Start location of scope.
	 * @param scope Parameter scope which starts.
	 * @return Created ScopeStart.
	 */
	private ScopeStart createScopeStart( SourceLocation startLocation, ParameterScope scope ) {
		ScopeStart scopeStart = new ScopeStart( scope, startLocation, _changeableBlock );
		onCfeCreated( scopeStart );
		return scopeStart;
	}

	private void onCfeCreated( ControlFlowElement element ) {
		// Building flags are always merged into the element, even when it is to be discarded; only
		// the pending accessed values and used methods are held back for the next kept element.
		element.setFlags( element.getFlags() | _buildingFlags );
		if( !isCfeToBeDiscarded() ) {

			// Pending values and methods are attached once and then cleared, so each batch lands
			// on exactly one element, the first created while discarding is off.
			if( _additionalAccessedValuesInNextElement.size() > 0 ) {
				element.setAdditionalAccessedValues( _additionalAccessedValuesInNextElement.toArray(
						new ISimpleExpression[_additionalAccessedValuesInNextElement.size()] ) );
				_additionalAccessedValuesInNextElement.clear();
			}
			if( _additionalUsedMethodsInNextElement.size() > 0 ) {
				element.setAdditionalUsedMethods( _additionalUsedMethodsInNextElement.toArray(
						new IModelMethod[_additionalUsedMethodsInNextElement.size()] ) );
				_additionalUsedMethodsInNextElement.clear();
			}
		}
	}

	private void enterChangeableBlock( IExceptionBlock exceptionBlock ) {
		_changeableBlock = new ChangeableBlock( exceptionBlock, _changeableBlock );
	}

	private void leaveChangeableBlock() {
		_changeableBlock = _changeableBlock.getContainingBlock();
	}

	/**
	 * Completes building of the current scope block: inserts scope start and scope end and finalizes the scope. Does
	 * nothing if current block is not {@link ScopeBlock}.
	 *
	 * @param mainGraph Scope block graph.
	 * @param finallyGraph Finally graph.
	 * @throws InternalGraphCreationException
	 */
	private void finalizeBuilding( IRWCfg mainGraph, IRWCfg finallyGraph )
			throws InternalGraphCreationException {
		// Does nothing unless the current block is a scope block, which lets getResult call it
		// unconditionally on the outmost block.
		if( !(getCurrentBlock() instanceof ScopeBlock) ) {
			return;
		}

		// empty graph gets an empty return statement
		if( mainGraph.isEmpty() ) {
			mainGraph.append( createReturnStatement( null, null ) );
		}

		ScopeBlock scopeBlock = (ScopeBlock)getCurrentBlock();
		ScopeStart scopeStart = createScopeStart( scopeBlock );
		// Only parameter scopes produce a scope start; for other scopes the graph begins with its
		// first real element.
		if( scopeStart != null ) {
			mainGraph.insertLeader( scopeStart );
		}

		ScopeEnd scopeEnd = createScopeEnd( scopeBlock );
		// The scope end runs as the first step of the finally graph, or forms a one-element
		// finally graph when none was given, so it is reached on every exit path.
		if( finallyGraph != null ) {
			finallyGraph.insertLeader( scopeEnd );
		} else {
			finallyGraph = createOneElementGraph( scopeEnd );
		}

		_finalizationStrategy.finalizeScopeBlock( scopeBlock, mainGraph, finallyGraph );
	}

	private ScopeStart createScopeStart( ScopeBlock scopeBlock ) {
		VariableVisibilityScope scope = scopeBlock.getScope();

		if( scope instanceof ParameterScope ) {
			IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();

			SourceLocation startLocation = null;
			if( blockRangeProvider != null ) {
				startLocation = blockRangeProvider.getStartLocation();
			}

			return createScopeStart( startLocation, (ParameterScope)scope );
		}

		return null;
	}

	private ScopeEnd createScopeEnd( ScopeBlock scopeBlock ) {
		IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();

		SourceLocation endLocation = null;
		if( blockRangeProvider != null ) {
			endLocation = blockRangeProvider.getEndLocation();
		}

		VariableVisibilityScope scope = scopeBlock.getScope();

		// The cast assumes the scope block's finally block is a FinallyBlock or null.
		FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();
		// The scope end belongs to a new block for the scope's finally block, hung on the block
		// that contains the scope, so it sits outside the scope it closes.
		ChangeableBlock finallyChangeableBlock = new ChangeableBlock( finallyBlock,
				_changeableBlock.getContainingBlock() );

		return createScopeEnd( scope, finallyChangeableBlock, endLocation );
	}

	public IRWCfg createNoOpCfg( SourceLocation sourceRange ) {
		NoOp noOp = createNoOp( sourceRange );
		return createOneElementGraph( noOp );
	}

	private static void findSourceRangesForCompilerGeneratedMethodCalls( ICfg graph ) {
		for( IControlFlowElement cfe : graph ) {
			// 1024L marks compiler-generated elements
			if( cfe instanceof MethodCall && UCfeFlags.testFlag( cfe, UCfeFlags.COMPILER_GENERATED ) ) {
				MethodCall methodCall = (MethodCall)cfe;

				if( methodCall.getSourceLocation() == null ) {
					methodCall.setSourceLocation( UControlFlowElement.findSourceLocationForward(
							methodCall.getNextFlowElement() ) );
				}
			}
		}
	}

	/**
	 * Add value as used value which will be used in next control flow element.
	 * 
	 * @param e value to add
	 */
	public void addAdditionalUsedValueInNextElement( ISimpleExpression e ) {
		_additionalAccessedValuesInNextElement.add( e );
	}

	/**
	 * Adds invoked method to next control flow element, for example when loop control expressions contain method
	 * calls.
	 * 
	 * @param m method to add
	 */
	public void addUsedMethodInNextElement( IModelMethod m ) {
		_additionalUsedMethodsInNextElement.add( m );
	}

	/**
	 * Process expression to find all accessed values inside it. They are added to the next created
	 * {@link IControlFlowElement}.
	 * 
	 * @param e expression to process
	 */
	public void processAdditionalUsedValues( ISimpleExpression e ) {
		if( e == null ) {
			return;
		}

		// Array accesses, pointer dereferences and field accesses are unwrapped explicitly to reach the
		// original values.
		if( e instanceof INamedVariable ) {
			addAdditionalUsedValueInNextElement( e );
		} else if( e instanceof ArrayElementAccess ) {
			ArrayElementAccess arrayAccess = (ArrayElementAccess)e;
			processAdditionalUsedValues( arrayAccess.getArray() );
			processAdditionalUsedValues( arrayAccess.getIndex() );
		} else if( e instanceof PointerDeref ) {
			processAdditionalUsedValues( ((PointerDeref)e).getPointer() );
		} else if( e instanceof FieldAccess ) {
			processAdditionalUsedValues( ((FieldAccess)e).getParent() );
		}

		// Runs for every non-null expression, including named variables, so anything reported by
		// getValues is recorded too; the same value may be added more than once.
		ISimpleExpression[] values = e.getValues();
		for( ISimpleExpression expr : values ) {
			// An expression may list itself among its own values; recursing into it again would
			// never terminate.
			if( !expr.equals( e ) ) { // avoid infinite loop
				processAdditionalUsedValues( expr );
			}
		}
	}

	public ScopeCloseable getScopeBlockGuard( IRWCfg cfg ) {
		return new ScopeBlockGuard( cfg );
	}

	public interface ScopeCloseable extends AutoCloseable {
		/**
		 * Closes scope block in CFG.
		 * 
		 * @throws InternalGraphCreationException
		 */
		@Override
		void close() throws InternalGraphCreationException;
	}

	private static class ScopeBlockGuard implements ScopeCloseable {
		private final IRWCfg _cfg;

		public ScopeBlockGuard( IRWCfg cfg ) {
			_cfg = cfg;
			// Entering a scope block on construction and leaving on close makes try-with-resources
			// keep enter and leave paired.
			_cfg.enterScopeBlock( null );
		}

		@Override
		public void close() throws InternalGraphCreationException {
			_cfg.leaveScopeBlock();
		}
	}

	/**
	 * A no-op guard for callers that need a ScopeCloseable without opening a scope.
	 */
	public static final ScopeCloseable EMPTY_SCOPE_BLOCK = () -> {
		// do nothing
	};

	private static final PerformanceMeter _GET_RESULT = UProfiler.getMeter( "CfgBuilder.getResult" );
}
