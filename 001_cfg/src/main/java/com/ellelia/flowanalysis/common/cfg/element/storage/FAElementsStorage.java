/*
 * Turns mutable flow graph parts into read-only counterparts and remembers them by identity, so
 * each original element, scope or registered block maps to one counterpart. Elements are converted
 * by a visitor that picks the read-only class matching the element's interface; exception blocks
 * are chosen by instanceof checks; scopes convert themselves given this storage. Element and
 * expression arrays are interned by contents through the base class helper.
 */
package com.ellelia.flowanalysis.common.cfg.element.storage;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROAssert;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROCatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RODeallocation;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RODefinition;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RONoOp;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROSwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROTryBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.List;
import java.util.Map;

public class FAElementsStorage extends AbstractFAElementsStorage {

	
	/**
	 * Filled only by add; keys are compared by identity.
	 */
	private final Map<ICfg, ICfg> _blocks = new IdentityHashMap<ICfg, ICfg>();
	private final Map<VariableVisibilityScope, VariableVisibilityScope> _scopes = new IdentityHashMap<VariableVisibilityScope, VariableVisibilityScope>();
	/**
	 * Cache for getCFE, keyed by identity so distinct but equal elements still get separate
	 * counterparts.
	 */
	private final Map<IControlFlowElement, IControlFlowElement> _elements = new IdentityHashMap<IControlFlowElement, IControlFlowElement>();
	private final MultiMap<List<ISimpleExpression>, ISimpleExpression[]> _simpleExpressions =
			new MultiMap<List<ISimpleExpression>, ISimpleExpression[]>();
	
	@Override
	public IControlFlowElement getCFE(IControlFlowElement source) {
		IControlFlowElement result = _elements.get(source);
		if (result != null) {
			return result;
		}
		// Elements the builder does not handle are returned unchanged and never cached, so each
		// later call runs the visitor again.
		result = createROCFE(source);
		if (result != null) {
			_elements.put(source, result);
			return result;
		}
		return source;
	}

	@Override
	public ISimpleExpression[] getSimpleExpressions(ISimpleExpression[] aSimpleExpressions) {
		// Only interns the array: expressions are not converted, and an earlier array with equal
		// contents is returned instead of the argument.
		return getCachedArray(_simpleExpressions, aSimpleExpressions);
	}

	@Override
	public IExceptionBlock getExceptionBlock(IExceptionBlock source) {
		// Hits only for blocks registered with add; the cast needs the registered target to be an
		// IExceptionBlock.
		final ICfg result = _blocks.get(source);
		if (result != null) {
			return (IExceptionBlock) result;
		}
		// The order of checks decides the type when a source implements several block interfaces,
		// scope blocks first. Nothing created here is cached, so without an add call each request
		// builds a new counterpart.
		if (source instanceof IScopeBlock) {
			return new ROScopeBlock(this, (IScopeBlock)source);
		}
		if (source instanceof ITryBlock) {
			return new ROTryBlock(this, (ITryBlock)source);
		}
		if (source instanceof IFinallyBlock) {
			return new ROFinallyBlock(this, (IFinallyBlock)source);
		}
		if (source instanceof ICatchBlock) {
			return new ROCatchBlock(this, (ICatchBlock)source);
		}
		// Unknown block types fall back to the original block, with a warning on every such call.
		Logger.INSTANCE.warn(
				"Unexpected exception block type: " + source.getClass()); //$NON-NLS-1$
		return source;
	}

	@Override
	public VariableVisibilityScope getOptimizedScope(VariableVisibilityScope scope) {
		if (scope == null) {
			return null;
		}
		VariableVisibilityScope result = _scopes.get(scope);
		// Conversion runs once per scope instance; later calls with the same instance return the
		// stored result.
		if (result == null) {
			result = scope.getOptimizedScope(this);
			_scopes.put(scope, result);
		}
		return result;
	}
	
	/**
	 * Registers a counterpart for a block so later getExceptionBlock calls return it instead of
	 * building another.
	 */
	public void add(ICfg source, ICfg target) {
		_blocks.put(source, target);
	}

	/**
	 * Returns null when the element's accept calls none of the builder's visit methods.
	 */
	private static ROControlFlowElement createROCFE(final IControlFlowElement source) {
		final ROCfeBuilder builder = new ROCfeBuilder();
		source.accept(builder);
		return builder.getResult();
	}
	
	/**
	 * Visitor holding the result of one visit; a fresh builder is made per element, so results
	 * never carry over between elements.
	 */
	private static class ROCfeBuilder implements ICfgElementVisitor {

		/**
		 * Stays null unless a visit method runs.
		 */
		private ROControlFlowElement _result = null;
		
		public ROControlFlowElement getResult() {
			return _result;
		}

		@Override
		public void visit(IMethodCall methodCall) {
			_result = new ROMethodCall(methodCall);
		}

		@Override
		public void visit(ISwitchStatement switchStatement) {
			_result = new ROSwitchStatement(switchStatement);
		}

		@Override
		public void visit(IIfStatement ifStatement) {
			_result = new ROIfStatement(ifStatement);
		}

		@Override
		public void visit(IAssert assertElement) {
			_result = new ROAssert(assertElement);
		}

		@Override
		public void visit(IScopeStart scopeStart) {
			_result = new ROScopeStart(scopeStart);
		}

		@Override
		public void visit(IScopeEnd scopeEnd) {
			_result = new ROScopeEnd(scopeEnd);
		}

		@Override
		public void visit(IAcquireLockElement acquireLockElement) {
			_result = new ROAcquireLockElement(acquireLockElement);
		}

		@Override
		public void visit(IReleaseLockElement releaseLockElement) {
			_result = new ROReleaseLockElement(releaseLockElement);
		}

		@Override
		public void visit(IThrowStatement throwStatement) {
			_result = new ROThrowStatement(throwStatement);
		}

		@Override
		public void visit(IReturnStatement returnStatement) {
			_result = new ROReturnStatement(returnStatement);
		}

		/**
		 * Plain assignments map to RODefinition.
		 */
		@Override
		public void visit(ISimpleAssignment definition) {
			_result = new RODefinition(definition);
		}

		@Override
		public void visit(IJumpInFlow jumpInFlow) {
			_result = new ROJumpInFlow(jumpInFlow);
		}

		@Override
		public void visit(INoOp noOp) {
			_result = new RONoOp(noOp);
		}

		@Override
		public void visit(IDeallocation deallocation) {
			_result = new RODeallocation(deallocation);
		}

		@Override
		public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
			// Copies only description and kind; the new element gets an empty expression.
			_result = new ROUnprocessedCodeElement(unprocessedCodeElement);
		}

	}
}
