/*
 * Per-method state for building one routine's control-flow graph, layered over the enclosing
 * file's context. The constructor works out the method's source span, which feeds the
 * exception-block range provider, and creates the single CfgBuilder that the other methods share.
 * Variable lookups check this method's map first and then the file context. Global variables and
 * static-initialization guards are also recorded in the file context so other methods of the file
 * can see them. Label nodes and per-scope variable declarations are cached here for the lifetime
 * of one method build.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDeclPositionSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgLabel;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgSourceRange;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgStatement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTemplate;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Context for building CFGs for methods.
 */
public final class MethodCfgBuildingContext extends AbstractCfgBuildingContext {

	/**
	 * Binds the routine's implicit this parameter, computes the method's start and end locations,
	 * and creates the builder. The parameter scope is derived from both method and declaredMethod.
	 */
	public MethodCfgBuildingContext(FileCfgBuildingContext fileContext, IEdgScope scope, ICppModelMethod method, ICppModelMethod declaredMethod) throws LanguageModelException {
		super(scope, fileContext.getRangeFactory());

		final CppSourceRangeFactory rangeFactory = fileContext.getRangeFactory();
		_fileContext = fileContext;

		// Only a function scope has a routine with a this parameter. Its declared type's element
		// type, reduced to a simple type, becomes the ThisReference type.
		IEdgScope outerScope = getOuterScope();
		if(outerScope.getKind() == EdgWrappers.a_scope_kind_tag.sck_function.swigValue()) {
			IEdgVariable self = outerScope.getRoutine().getThis_param_variable();
			if(self != null) {
				IModelType type = CppGeneralTypeFactory.getType(self.getType(), getParseContext()).getElementType().getSimpleType();
				putVariable(self, ThisReference.get(type));
			}
		}

		// A lambda starts at its body block. Any other routine's start runs from the start of its
		// name to the end of its declarator.
		SourceLocation methodStart = null;
		IEdgRoutine routine = scope.getRoutine().getPtr();
		if(routine.getIs_lambda()) {
			methodStart = rangeFactory.getSourceLocation(scope.getAssoc_block().getPosition());
		} else {
			methodStart = getLocationForScopeStart(routine.getDecl_pos_info());
		}
		// With no position info on the routine, the associated template is tried: its definition
		// template if present, otherwise the template itself, and then the template's prototype
		// routine. Without a template the start stays null and is passed on as null.
		if(methodStart == null) {
			IEdgTemplate template = routine.getAssoc_template();
			if(template != null){
				IEdgTemplate definitionTemplate = template.getDefinition_template();
				if(definitionTemplate != null) {
					template = definitionTemplate;
				}
				methodStart = getLocationForScopeStart(template.getDecl_pos_info());
				if(methodStart == null) {
					IEdgRoutine prototypeRoutine = template.getRoutine();
					methodStart = getLocationForScopeStart(prototypeRoutine.getDecl_pos_info());
				}
			}
		}
		SourceLocation methodEnd = rangeFactory.getSourceLocation(scope.getAssoc_block().getEnd_position());
		IExceptionBlockSourceRangeProvider sourceRangeProvider = new ExceptionBlockSourceRangeProvider(methodStart, methodEnd);
		_builder = CppCfgBuilderFactory.INSTANCE.create(method, null, sourceRangeProvider, GraphProducer.createMethodParameterScope(method, declaredMethod));
	}

	public CfgBuilder getBuilder() {
		return _builder;
	}

	/**
	 * Returns the method-level binding if there is one. Otherwise the file context resolves it, so
	 * globals bound by an earlier method are found here.
	 */
	public INamedVariable getVariable(IEdgVariable variable) throws GraphCreationException, LanguageModelException {
		INamedVariable result = super.getVariable(variable);
		if(result == null) {
			result = _fileContext.getVariable(variable);
		}
		return result;
	}

	/**
	 * Globals are mirrored into the file context so later methods of the same file resolve them to
	 * the same object.
	 */
	public void putVariable(IEdgVariable edgVariable, INamedVariable variable) {
		super.putVariable(edgVariable, variable);
		if(variable instanceof GlobalVariable) {
			_fileContext.putVariable(edgVariable, variable);
		}
	}

	public boolean isUsingWrappers() {
		return _usingWrappers;
	}

	/**
	 * Each label maps to exactly one NoOp, located at the label's executable statement. Every
	 * lookup for that label returns the same node.
	 */
	public NoOp getLabelCfe(IEdgLabel label) {
		NoOp cachedResult = _labelCfgs.get(label);
		if(cachedResult != null) {
			return cachedResult;
		}
		IEdgStatement statement = label.getExec_stmt();
		NoOp noOp = getBuilder().createNoOp(getRangeFactory().getSourceLocation(statement));
		_labelCfgs.put(label, noOp);
		return noOp;
	}

	@Override
	public Collection<IEdgVariable> getVariableDeclarations() {
		// Precondition: setVariableDeclarations must already have run for the current scope.
		Collection<IEdgVariable> variableDeclarations = _scopeVariableDeclarations.get(getScope());
		if(variableDeclarations == null) {
			throw new IllegalStateException("Variable declarations aren't set for current scope");
		}
		return variableDeclarations;
	}

	/**
	 * The guard is an int named after the variable and this builder's method, and it is registered
	 * with the file context. The sub-CFG ends by setting the guard to false and runs only inside
	 * an if on the guard. Once it has run, later passes skip it.
	 */
	public IRWCfg surroundWithInitGuard(INamedVariable variable, IRWCfg subCfg) {
		ISimpleLValue initGuard = StaticVariableInitializationGuard.getStaticVariableInitializationGuard(CppLanguage.INT_TYPE, variable.getName(), _builder.getMethod());
		_fileContext.addInitGuard(initGuard);

		subCfg.append(getBuilder().createDefinition(initGuard, UConstant.getLogicalConstant(initGuard.getType(), false), false, false, null));

		return UCfgBuilder.createIfStatement(initGuard, subCfg, null, getBuilder(), null);
	}

	public void removeInitGuardVariable(ISimpleLValue variable) {
		_fileContext.removeInitGuard(variable);
	}

	public ParseContext getParseContext() {
		return _fileContext.getParseContext();
	}

	/**
	 * Wrapping a global is delegated to the file context and records that wrappers were used.
	 * Other variables use the base behaviour.
	 */
	@Override
	protected ITyped wrap0(ISimpleLValue variable) {
		if(variable instanceof GlobalVariable) {
			_usingWrappers = true;
			return _fileContext.wrap0(variable);
		}
		return super.wrap0(variable);
	}

	@Override
	public void setVariableDeclarations(Collection<IEdgVariable> variableDeclarations) {
		// Each scope may receive its declarations only once. A second call for the same scope
		// replaces the stored collection and then throws.
		if(_scopeVariableDeclarations.put(getScope(), variableDeclarations) != null) {
			throw new IllegalStateException("Variable declarations are set twice for the same scope.");
		}
	}

	/**
	 * No enclosing element means a builder-local variable. Otherwise the variable is a global
	 * owned by that element.
	 */
	@Override
	protected INamedVariable createVariable(String sName, IModelGeneralType type, IModelElement enclosingElement, long flags) {
		return enclosingElement == null
				? (INamedVariable) _builder.createLocalVariable(type, sName, flags)
				: GlobalVariable.getGlobalVariable(type, sName, enclosingElement, flags);
	}

	@Override
	protected boolean shouldAddVariableDeclaration(IEdgVariable variable) {
		return variable.getIs_handler_param();
	}

	/**
	 * Returns null unless both the identifier range and the declarator range are present. The
	 * location runs from the identifier start to the declarator end.
	 */
	private SourceLocation getLocationForScopeStart(IEdgDeclPositionSupplement positionInfo) {
		IEdgSourceRange identifierRange = positionInfo.getIdentifier_range();
		IEdgSourceRange declaratorRange = positionInfo.getDeclarator_range();
		if(identifierRange != null && declaratorRange != null ) {
			return getRangeFactory().getSourceLocation(identifierRange.getStart(), declaratorRange.getEnd());
		}
		return null;
	}

	/**
	 * Shared with every other method context of the same file; provides the parse context, globals
	 * and init guards.
	 */
	private final FileCfgBuildingContext _fileContext;
	private final CfgBuilder _builder;
	/**
	 * Set once any global has been wrapped through this context, and never reset.
	 */
	private boolean _usingWrappers = false;

	/**
	 * Keyed by scope, so nested scopes of one method each keep their own declaration list.
	 */
	private final Map<IEdgScope, Collection<IEdgVariable>> _scopeVariableDeclarations = new HashMap<>();

	private final Map<IEdgLabel, NoOp> _labelCfgs = new HashMap<>();
}
