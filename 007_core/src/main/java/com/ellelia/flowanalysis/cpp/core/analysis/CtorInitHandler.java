/*
 * Turns the member initializer list of a C++ constructor into CFG statements in the sub-CFG given
 * at construction. Each base-class or field initializer is handled in one of two ways. A bitwise
 * copy becomes a direct definition from the first parameter, followed by entering a lifetime try
 * block when needed. Any other initializer goes to DynamicInitParser with its target lvalue and,
 * for copy constructors with an implicit parameter, the matching part of the other object. A final
 * step can make the first of _additionalElements the leader of the outermost try block that has
 * catches.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;

import java.util.Iterator;

/**
 * Handle object initialization in constructor
 */
public final class CtorInitHandler extends InitHandler {

	public CtorInitHandler(ICfgBuildingContext context, IRWCfg subCfg) {
		super(context, subCfg);
	}

	/**
	 * Handle base class initialization
	 *
	 * @param init
	 *            this initializer
	 * @throws LanguageModelException
	 * @throws GraphCreationException
	 */
	@Override
	protected void handleDirectBaseClass(EdgWrappers.IEdgConstructorInit init, SourceLocation sourceLocation) throws LanguageModelException, GraphCreationException {
		EdgWrappers.IEdgDynamicInit initializer = init.getInitializer();
		if (initializer == null) {
			return;
		}
		final EdgWrappers.IEdgBaseClass baseClass = init.getBase_class();
		IParameter[] params = _builder.getParameters();
		ILValue baseOtherReference = null;
		// Only a copy constructor with an implicit parameter passes its first parameter on as the
		// other object's reference; otherwise the parser receives null.
		if (params.length > 0 && GraphProducer.isCopyConstructorWithImplicitParameter(initializer)) {
			baseOtherReference = params[0];
		}

		ILValue lvalue = _thisReference;
		if (baseClass != null) {
			// A base bitwise copy is one assignment between the base subobjects of this and of the
			// first parameter, each reached through a temporary pointer cast to the base type; the
			// parser is skipped.
			if (initializer.getKind() == EdgWrappers.a_dynamic_init_kind_tag.dik_bitwise_copy.swigValue()) {
				final IModelGeneralType basePointer = CppGeneralTypeFactory.getPointerBasedOnType(baseClass.getType(), _context.getParseContext());
				GraphProducer.createDefinition(_context,
						createDerefOfCastedPointer(lvalue, basePointer, sourceLocation),
						createDerefOfCastedPointer(_builder.getParameters()[0], basePointer, sourceLocation), false,
						false, sourceLocation, _subCfg);
				UDestructor.enterTryBlockForLifetimeObjectIfNeeded(_context, initializer, _subCfg);
				return;
			}
			else if (initializer.getKind() == EdgWrappers.a_dynamic_init_kind_tag.dik_expression.swigValue()
				|| initializer.getKind() == EdgWrappers.a_dynamic_init_kind_tag.dik_zero.swigValue()
				|| initializer.getKind() == EdgWrappers.a_dynamic_init_kind_tag.dik_constant.swigValue()) {
				// For expression, zero and constant initializers, the target becomes the base
				// subobject, so the write does not cover the whole derived object; other kinds
				// keep this as the target.
				final IModelGeneralType basePointer = CppGeneralTypeFactory.getPointerBasedOnType(baseClass.getType(), _context.getParseContext());
				lvalue = createDerefOfCastedPointer(lvalue, basePointer, sourceLocation);
			}
			initializer = DynamicInitParser.getDynamicInit(initializer);
		}

		DynamicInitParser.parse(_context, lvalue, null, initializer, _subCfg, sourceLocation, baseOtherReference);
	}

	/**
	 * Stores lvalue in a new temporary of the given pointer type and dereferences that temporary,
	 * giving the base-class view of the object.
	 */
	private PointerDeref createDerefOfCastedPointer(ILValue lvalue, IModelGeneralType basePointer,
			final SourceLocation sourceLocation) {
		return PointerDeref.get(UCfgBuilder.createTemporaryVariableDefinition(_context.getBuilder(),
				basePointer, lvalue, sourceLocation, _subCfg));
	}

	/**
	 * Handle regular field (i.e. the field which is not inherited class)
	 *
	 * @param init
	 *            this initializer
	 * @throws LanguageModelException
	 * @throws GraphCreationException
	 */
	@Override
	protected void handleField(EdgWrappers.IEdgConstructorInit init, EdgWrappers.IEdgDynamicInit fieldInit, IModelField field, IModelGeneralType fieldType, SourceLocation sourceLocation) throws LanguageModelException, GraphCreationException {

		EdgWrappers.IEdgDynamicInit initializer = init.getInitializer();
		// The initializer on the constructor entry takes priority; fieldInit is used only when
		// that one is null.
		if (initializer == null) {
			initializer = fieldInit;
		}
		if (initializer == null) {
			return;
		}

		if (initializer.getKind() == EdgWrappers.a_dynamic_init_kind_tag.dik_bitwise_copy.swigValue()) {
			// A bitwise copy assigns the field of *this from the same field of *params[0], so the
			// constructor must have at least one parameter here.
			GraphProducer.createDefinition(_context,
					GraphProducer.getInstanceField(field, fieldType, PointerDeref.get(_thisReference)),
					GraphProducer.getInstanceField(field, fieldType, PointerDeref.get(_builder.getParameters()[0])),
					false, false, sourceLocation, _subCfg);
			UDestructor.enterTryBlockForLifetimeObjectIfNeeded(_context, initializer, _subCfg);
		}
		else {
			final IParameter[] params = _builder.getParameters();
			ILValue otherField = null;
			if (params.length > 0 && GraphProducer.isCopyConstructorWithImplicitParameter(initializer)) {
				otherField = GraphProducer.getInstanceField(field, fieldType, PointerDeref.get(params[0]));
				// The other object's field is passed as a temporary holding its address, typed as
				// a reference to the declared field type.
				otherField = UCfgBuilder.createTemporaryVariableDefinition(_context.getBuilder(),
                    CppGeneralTypeFactory.getByRefBasedOnType(init.getField().getType(), _context.getParseContext()),
                    new UnaryOperatorExpression(UnaryOperator.ADDRESS, otherField), sourceLocation, _subCfg);
			}
			DynamicInitParser.parse(_context, GraphProducer.getInstanceField(field, fieldType, PointerDeref.get(_thisReference)), null, initializer, _subCfg, sourceLocation, otherField);
		}
	}

	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.cpp.core.analysis.InitHandler#setCfgTryBlockLeaderToDelegateConstructorInvocationIfNeeded(com.ellelia.flowanalysis.common.cfg.IRWCfg)
	 */
	public void setCfgTryBlockLeaderToDelegateConstructorInvocationIfNeeded(final IRWCfg cfg) {
		
		if (_additionalElements == null || _additionalElements.size() == 0) return;

		final Iterator<IControlFlowElement> iter = cfg.iterator();
		while(iter.hasNext()) {
			IControlFlowElement elem = iter.next();
			// Additional elements are skipped so that the search starts from the first original
			// element.
			if (_additionalElements.contains(elem)) continue;
			IExceptionBlock exceptionBlock = elem.getContainingBlock();
			TryBlock mostOuterTryBlock = null;
			// Walks every enclosing exception block outward; because later matches overwrite
			// earlier ones, the last try block with catches, the outermost, wins.
			while(exceptionBlock != null) {
				if (exceptionBlock instanceof  TryBlock) {
					// remember the outermost try block that has catch blocks
					if (((TryBlock)exceptionBlock).getCatchBlocks().length > 0) {
						mostOuterTryBlock = (TryBlock) exceptionBlock;
					}
				}
				exceptionBlock = exceptionBlock.getContainingBlock();
			}
			if (mostOuterTryBlock != null) {
				final ControlFlowElement tryBlockLeader = mostOuterTryBlock.getLeader();
				ChangeableBlock block = tryBlockLeader.getChangeableBlock();
				// Searches outward from the leader's block for the changeable block tied to this
				// try block; without one, the leader stays unchanged.
				while (block != null && !mostOuterTryBlock.equals(block.getExceptionBlock())) {
					block = block.getContainingBlock();
				}
				if (block == null) return;
				// The first additional element becomes the leader, and all additional elements are
				// moved into the try block's changeable block.
				mostOuterTryBlock.setLeader(_additionalElements.get(0));
				for (ControlFlowElement element : _additionalElements) {
					element.setChangeableBlock(block);
				}
			}
			// Only the first element outside _additionalElements is examined; the method returns
			// after it whether or not a try block was found.
			return;
		}
	}
}
