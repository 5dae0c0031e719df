/*
 * Turns a linked chain of IL statements into control flow graph fragments appended to an IRWCfg.
 * parseStatements walks the chain and dispatches each statement through the _PARSERS table, which
 * is indexed by statement kind. Each entry first flushes pending declarations and then builds that
 * statement's graph. Pending declarations pass between statements in a one-element array, so a
 * declaration statement only records its entities and later statements emit them. Per-unit state
 * (VLA dimension values, the stack of enclosing switch elements, catch handlers) lives as
 * ParseContext properties that ParserListener installs at unit start and removes at unit end.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.FlowBreakPointDescriptor;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.FlowBreakPointDescriptorStack;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopBodyDescriptor;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopBodyDescriptor.IConditionVariableFinalizer;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.JumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.SwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.util.MutableInteger;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.*;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.UEdg;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Holds only static parsing routines; mutable state lives in the building context, the graphs
 * passed in and ParseContext properties.
 */
public final class StatementParser {

	/**
	 * Not instantiable; every entry point is static.
	 */
	private StatementParser() {
    }

	/**
	 * Parses the chain starting at statement into cfg. If nothing was appended, as when statement
	 * is null or the chain produced no elements, a single no-op is appended, so callers such as
	 * the if and loop builders always get a graph with a leader to link to.
	 */
	public static void parse(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg cfg) {        
		parseStatements(ctx, statement, cfg);
        if (cfg.getLeader() == null) {
            cfg.append(ctx.getBuilder().createNoOp(null));
        }
    }

    /**
     * Parses one statement into subCfg and shares the pending-declaration cell with the other
     * statements of the same chain.
     */
    private static void parseStatement(IEdgStatement statement, ICfgBuildingContext ctx,
    		IRWCfg subCfg, IEdgIlEntityListEntry[] unprocessedDeclarations)
            throws GraphCreationException, LanguageModelException {
        // A block with no associated scope declares no variables. So when it wraps exactly one if,
        // constexpr if, for, while or end-test while statement, the wrapper is dropped and the
        // inner statement is parsed directly. For example `{ while (c) f(); }` yields the same
        // graph as the bare while, with no extra scope block around it.
        if (statement.getKind() == a_statement_kind_tag.stmk_block.swigValue()) {
            IEdgStatementVariantBlock block = statement.getBlock();
            if (block != null) {
                IEdgBlock edgBlock = block.getExtra_info();
                if (edgBlock != null && edgBlock.getAssoc_scope() == null) {
                    IEdgStatement stat = block.getStatements();
                    if (stat != null && stat.getNext() == null) {
                        if (isIfStatement(stat) ||
                        		 stat.getKind() == a_statement_kind_tag.stmk_for.swigValue() ||
                        		 stat.getKind() == a_statement_kind_tag.stmk_while.swigValue() ||
                        		 stat.getKind() == a_statement_kind_tag.stmk_end_test_while.swigValue()) {
                            statement = stat;
                        }
                    }
                }
            }
        }

        // The kind's swig value indexes _PARSERS; every slot holds at least _DEFAULT, so any kind
        // below stmk_last has a parser.
        short statementKind = (short)statement.getKind();
        AbstractStatementParser statementParser = _PARSERS[statementKind];
        statementParser.parse(ctx, statement, subCfg, unprocessedDeclarations);
    }

    /**
     * Parses every statement in the chain in order. It then flushes declarations still pending
     * from the last declaration statement, so variables declared at the end of a block are still
     * emitted.
     */
    public static void parseStatements(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg) {
        // One-element array used as a mutable cell. stmk_decl stores its entity list here and
        // processDeclarations advances or clears it, so the pending list lives only across the
        // statements of this chain.
        IEdgIlEntityListEntry[] unprocessedDeclarations = new IEdgIlEntityListEntry[1];
        while (statement != null) {
        	// The successor is read before parsing so the walk goes on from it even when this
        	// statement fails.
        	IEdgStatement nextStatement = statement.getNext();
            try {
                parseStatement(statement, ctx, subCfg, unprocessedDeclarations);
            } catch (FatalILDataException e) {
                throw e;
            } catch (Throwable e) {
                GraphProducer.createUnprocessedCodeElement(ctx, ctx.getRangeFactory().getSourceLocation(statement), e, subCfg);
            }
            statement = nextStatement;
        }
        processDeclarations(ctx, subCfg, unprocessedDeclarations, null);
    }

	/**
	 * Parses a stmk_block statement as an ordinary block. The no-switch appender adds nothing
	 * around the statements and makes parseBlockStatement run scope destructors and leave the
	 * scope itself.
	 */
	public static void parseBlockStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
            throws LanguageModelException, GraphCreationException {
        parseBlockStatement(ctx, statement, subCfg, _NO_SWITCH_APPENDER);
    }

    /**
     * Emits a declaration for each variable the context currently lists, with its initializer
     * where one is found. It is used right after parseVariableDeclarations has registered a
     * scope's variables.
     */
    public static void insertVariableDeclarations(ICfgBuildingContext ctx, IRWCfg subCfg) {
    	for (IEdgVariable variable : ctx.getVariableDeclarations()) {
    		insertVariableDeclaration(ctx, subCfg, variable);
		}
	}

	/**
	 * Looks for the variable's initializer in three places, in this order: the variable's own
	 * initializer, the local static initializer list of the current scope, then that of the outer
	 * scope. It stops at the first one whose InitializerParser.parse call returns true. When none
	 * succeeds, only a warning is logged and nothing is appended for the variable.
	 */
	public static void insertVariableDeclaration(ICfgBuildingContext ctx, IRWCfg subCfg, IEdgVariable variable) {
    	if (InitializerParser.parse(ctx, variable,
				variable.getInit_kind(), variable.getInitializer(), subCfg)) {
			return;
		}

		IEdgScope localScope = ctx.getScope();
		if (localScope != null
				&& parseLocalStaticVariableInitializer(ctx, localScope.getLocal_static_variable_inits(), variable, subCfg)) {
			return;
		}

		IEdgScope outerScope = ctx.getOuterScope();
		if (outerScope != null
				&& parseLocalStaticVariableInitializer(ctx, outerScope.getLocal_static_variable_inits(), variable, subCfg)) {
			return;
		}

		Logger.INSTANCE.warn("Variable initializer is not found.");
	}

    /**
     * Builds separate graphs for the initializer, condition, increment and body and lets
     * LoopBodyDescriptor wire them into one loop graph, which is returned, not appended.
     * bPreConditionLoop is false only for end-test loops, whose body runs before the first test.
     * rangeBasedForLoopInfo is non-null only for range-based for loops; it marks condition and
     * increment as compiler generated and puts the iterator declaration inside the body.
     */
    public static IRWCfg parseLoopStatement(ICfgBuildingContext ctx, IEdgStatement statement, IEdgStatement body, IEdgStatement initializer,
    		IEdgExprNode increment, IEdgExprNode controlValueExpr, boolean bPreConditionLoop, IEdgRangeBasedForLoop rangeBasedForLoopInfo)
    		throws LanguageModelException, GraphCreationException {
    	CfgBuilder builder = ctx.getBuilder();
    	IRWCfg initSubCfg = new RWCfg(builder);
   		if (initializer != null) {
            parse(ctx, initializer, initSubCfg);
   		}

   		// Default condition for a loop without one, such as `for (;;)`: the int constant 1 with an
   		// empty condition graph and the dummy finalizer, which gives an unconditional loop.
   		ISimpleExpression controlValue = IntegerConstant.get(CppLanguage.INT_TYPE, BigInteger.ONE);
        IConditionVariableFinalizer controlValueFinalizer = LoopBodyDescriptor.DUMMY_VARIABLE_FINALIZER;
   		IRWCfg controlValueSubCfg = null;
		RWCfg incrementSubCfg = null;
		if (rangeBasedForLoopInfo != null) {
			// The flag stays set while condition and increment are parsed, so elements built there
			// get COMPILER_GENERATED. The finally clears it even when parsing throws, so later
			// elements are not flagged.
			ctx.getBuilder().setFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
		}
		try {
   			if (controlValueExpr != null) {
   				ConditionalExpressionParser parser = new ConditionalExpressionParser(ctx, controlValueExpr);
   				controlValue = parser.getControlValue();
   				controlValueSubCfg = parser.getSubCfg();
                // Finalization of the condition graph is deferred: the descriptor calls this with
                // a graph, and the condition parser's own finilizeSubCfg does the work.
                controlValueFinalizer = new IConditionVariableFinalizer() {

                    @Override
                    public void execute(IRWCfg subCfg) throws GraphCreationException, LanguageModelException {
                        parser.finilizeSubCfg(subCfg);
                    }
                };
            } else {
                controlValueSubCfg = new RWCfg(builder);
            }

    		// The increment graph is always created, and stays empty when there is no increment
    		// expression.
    		incrementSubCfg = new RWCfg(builder);
    		if (increment != null) {
    			ExpressionParser.parse(ctx, increment, incrementSubCfg);
    		}
		} finally {
			if (rangeBasedForLoopInfo != null) {
				ctx.getBuilder().clearFlagsToBeAppended(UCfeFlags.COMPILER_GENERATED);
			}
		}

		IRWCfg bodySubCfg = new RWCfg(builder);
		// For a range-based for, the body gets its own scope block and the iterator scope. The
		// iterator and any structured binding variables are declared at the start of each pass
		// through the body, and their lifetime objects are destroyed after it.
		if (rangeBasedForLoopInfo != null) {
			bodySubCfg.enterScopeBlock(GraphProducer.createBlockRangeProvider(ctx, statement));
			ctx.enterScope(rangeBasedForLoopInfo.getIterator_scope());
			try {
				try {
					IEdgVariable iterVar = rangeBasedForLoopInfo.getIterator_variable();
					// The iterator variable is registered under the name "__iter" before its
					// declaration is emitted.
					ctx.putVariable(iterVar, ctx.createVariable(iterVar, null, "__iter"));
					insertVariableDeclaration(ctx, bodySubCfg, iterVar);
					// When the iterator is a structured binding container, each variable entity
					// among its bindings is registered and declared after it; other entity kinds
					// are skipped.
					if (iterVar.getIs_struct_binding_container()) {
						for (IEdgIlEntityListEntry entity = iterVar.getStructBindingEntities(); entity != null; entity = entity.getNext()) {
							if(entity.getEntity().getKind() == an_il_entry_kind.iek_variable.swigValue()) {
								IEdgVariable var = entity.getEntity().getVariable();
								ctx.putVariable(var, ctx.createVariable(var, null, null));
								insertVariableDeclaration(ctx, bodySubCfg, var);
							}
						}
					}
					parse(ctx, body, bodySubCfg);
					UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, bodySubCfg, rangeBasedForLoopInfo.getIterator_scope().getLifetime());
				} finally {
					// The context scope is left before the graph scope block, the reverse of the
					// order they were entered.
					ctx.leaveScope();
				}
			} finally {
				bodySubCfg.leaveScopeBlock();
			}
		} else {
			parse(ctx, body, bodySubCfg);
		}

    	LoopBodyDescriptor descriptor = new LoopBodyDescriptor(builder, initSubCfg, controlValue, controlValueSubCfg, incrementSubCfg, bodySubCfg,
    			builder.createNoOp(null), ctx.getRangeFactory().getSourceLocation(statement), bPreConditionLoop, controlValueFinalizer);
    	return descriptor.getLoopGraph();
    }

    /**
     * Emits declarations from the pending list in the cell, stopping at stopPoint. The cursor
     * moves past each entry before it is examined, so on a match the cell ends up pointing at the
     * entry after stopPoint. stopPoint itself is neither emitted nor kept pending; its caller
     * handles it. Example: pending a, b, c with stopPoint b emits a and leaves c pending. With
     * stopPoint null or not found, the whole list is emitted and the cell becomes null. Null
     * entities and null variables are skipped.
     */
    public static void processDeclarations(ICfgBuildingContext ctx, IRWCfg subCfg,
    		IEdgIlEntityListEntry[] unprocessedDeclarations, IEdgVariable stopPoint) {
        IEdgIlEntityListEntry entry = unprocessedDeclarations[0];
        while (entry != null) {
            IEdgTaggedPointer entity = entry.getEntity();
            entry = entry.getNext();

            if (entity != null) {
                if (entity.getKind() == an_il_entry_kind.iek_variable.swigValue()) {
                    IEdgVariable variable = entity.getVariable();
                    if (variable == null) {
                        continue;
                    }
                    if (variable.equals(stopPoint)) {
                        break;
                    }
                    insertVariableDeclaration(ctx, subCfg, variable);
                } else if (entity.getKind() == an_il_entry_kind.iek_static_assertion.swigValue()) {
                    IEdgStaticAssert theAssert = entity.getStaticAssert();
                    if (theAssert != null) {
                        IEdgConstant constant = theAssert.getConstant();
                        if (constant != null) {
                            ConstantParser.getConstantNameFromExpression(ctx, constant.getExpr());
                            subCfg.append(ctx.getBuilder().createNoOp(null));
                        }
                    }
                }
            }
        }
        unprocessedDeclarations[0] = entry;
    }

    /**
     * Linear search of the local static initializer list for variable. The first matching entry
     * decides the result; a null list or no match returns false.
     */
    private static boolean parseLocalStaticVariableInitializer(ICfgBuildingContext ctx,
			IEdgLocalStaticVariableInit localStaticVariableInit, IEdgVariable variable, IRWCfg subCfg) {
    	for (; localStaticVariableInit != null; localStaticVariableInit = localStaticVariableInit.getNext()) {
			if (variable.equals(localStaticVariableInit.getVariable())) {
				return InitializerParser.parse(ctx, variable,
						localStaticVariableInit.getInit_kind(), localStaticVariableInit.getInitializer(), subCfg);
			}
    	}
		return false;
	}

	/**
	 * Parses a block and wraps its statements in a graph scope block unless the block forbids an
	 * implicit scope. With an associated scope, the scope is entered on the context, and its
	 * variables are registered for the current method and declared. The statements then run
	 * between switchAppender's begin and end hooks. A non-block statement fails with
	 * AssertionError, which parseStatements catches like any other error.
	 */
	private static void parseBlockStatement(ICfgBuildingContext ctx, IEdgStatement statement,
    		IRWCfg subCfg, SwitchGraphAppender switchAppender)
            throws LanguageModelException, GraphCreationException {
        short statementKind = (short)statement.getKind();
        if (statementKind != a_statement_kind_tag.stmk_block.swigValue()) {
            throw new AssertionError("Statement has '"
                    + a_statement_kind_tag.swigToEnum(statementKind) + " 'instead of 'stmk_block'");
        }

        CfgBuilder builder = ctx.getBuilder();
        IEdgStatementVariantBlock block = statement.getBlock();
        if (block == null) {
            throw new LanguageModelException("block is null");
        }
        IEdgBlock edgBlock = block.getExtra_info();
        if (edgBlock == null) {
            throw new LanguageModelException("edgBlock is null");
        }

        IEdgScope scope = edgBlock.getAssoc_scope();
        boolean bOpenScopeForTemporaries = !edgBlock.getImplicit_scope_not_allowed();
        if (bOpenScopeForTemporaries) {
        	subCfg.enterScopeBlock(GraphProducer.createBlockRangeProvider(ctx, statement));
        }
        try {
        	if (scope != null) {
        		ctx.enterScope(scope);
        		try {
        			IModelElement scopeElement = builder.getMethod();
        			ctx.parseVariableDeclarations(scope, null, scopeElement);
        			insertVariableDeclarations(ctx, subCfg);
        			parseStatementsInSwitch(ctx, subCfg, switchAppender, block, scope);
        		} finally {
        			// Only the no-switch appender asks for this. The switch appender destroys
        			// lifetime objects and leaves the scope in endSwitch, before it applies
        			// breaks; doing it here as well would leave the scope twice.
        			if (switchAppender.needsPostProcess()) {
        				UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, subCfg, scope.getLifetime());
        				ctx.leaveScope();
        			}
        		}
        	} else {
        		parseStatementsInSwitch(ctx, subCfg, switchAppender, block, null);
        	}
        } finally {
            if (bOpenScopeForTemporaries) {
                subCfg.leaveScopeBlock();
            }
        }
    }

	/**
	 * For a switch body, beginSwitch runs after the block's variable declarations are emitted. So
	 * the control value and switch element follow those declarations and come before the first
	 * case.
	 */
	private static void parseStatementsInSwitch(ICfgBuildingContext ctx, IRWCfg subCfg, SwitchGraphAppender switchAppender,
			IEdgStatementVariantBlock block, IEdgScope scope) throws LanguageModelException, GraphCreationException {
		switchAppender.beginSwitch();
		parseStatements(ctx, block.getStatements(), subCfg);
		switchAppender.endSwitch(scope);
	}

    /**
     * Hooks that let the switch parser reuse block parsing. begin and end run around the block's
     * statement chain. needsPostProcess tells parseBlockStatement whether it must destroy the
     * scope's lifetime objects and leave the scope itself.
     */
    private interface SwitchGraphAppender {
    	public void beginSwitch() throws LanguageModelException, GraphCreationException;
    	public void endSwitch(IEdgScope scope) throws LanguageModelException, GraphCreationException;
    	public boolean needsPostProcess();
    }

    /**
     * Base of the per-kind parsers. parse is final and always flushes declarations before building
     * the statement. So a variable from an earlier declaration statement is declared just before
     * the first later statement that keeps the default flush.
     */
    private abstract static class AbstractStatementParser {

        protected abstract void parseStatement(ICfgBuildingContext ctx,
        		IEdgStatement statement, IRWCfg subCfg)
                throws GraphCreationException, LanguageModelException;

        /**
         * Default flush: every pending declaration is emitted. The declaration, init, VLA and
         * statement-expression-result kinds override this.
         */
        protected void insertVariableDeclarations(ICfgBuildingContext ctx,
        		IEdgStatement statement, IRWCfg subCfg,
        		IEdgIlEntityListEntry[] unprocessedDeclarations)
                throws LanguageModelException, GraphCreationException {
            processDeclarations(ctx, subCfg, unprocessedDeclarations, null);
        }

        public final void parse(ICfgBuildingContext ctx,
        		IEdgStatement statement, IRWCfg subCfg,
        		IEdgIlEntityListEntry[] unprocessedDeclarations) throws LanguageModelException, GraphCreationException {
            insertVariableDeclarations(ctx, statement, subCfg, unprocessedDeclarations);
            parseStatement(ctx, statement, subCfg);
        }
    }

    /**
     * Null-safe test for a plain or constexpr if.
     */
    private static boolean isIfStatement(IEdgStatement statement) {
        return statement != null &&
                (statement.getKind() == a_statement_kind_tag.stmk_constexpr_if.swigValue() ||
                statement.getKind() ==  a_statement_kind_tag.stmk_if.swigValue());
    }

    /**
     * Sized by stmk_last, so the valid indexes are the kinds below it; the static initializer
     * fills every slot.
     */
    private static final AbstractStatementParser[] _PARSERS = new AbstractStatementParser[a_statement_kind_tag.stmk_last.swigValue()];
    /**
     * Fallback for kinds without a dedicated parser. It is set before the static block below runs,
     * because static initializers run in textual order.
     */
    private static final AbstractStatementParser _DEFAULT = new AbstractStatementParser() {

        @Override
        protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                throws GraphCreationException, LanguageModelException {
            // An unsupported kind becomes an unprocessed-code element at the statement's location,
            // so the build does not fail.
            GraphProducer.createUnprocessedCodeElement(ctx, 1, 
        			ctx.getRangeFactory().getSourceLocation(statement),
                    "Statement kind '" + a_statement_kind_tag.swigToEnum(statement.getKind()) + "' is not supported yet.", subCfg);
        }
    };

    static {
        // Every slot starts with the fallback; the assignments below replace the supported kinds.
        for (int i = 0; i < _PARSERS.length; ++i) {
            _PARSERS[i] = _DEFAULT;
        }

        // Do-while: no initializer or increment. bPreConditionLoop is false, so the body is placed
        // before the first test of the condition.
        _PARSERS[a_statement_kind_tag.stmk_end_test_while.swigValue()] = new AbstractStatementParser() {
			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
				subCfg.append(StatementParser.parseLoopStatement(ctx, statement, statement.getLoop_statement(), null, null, statement.getExpr(), false, null));
			}
        };

        // While loop: same as the do-while entry, except the condition is tested before each pass.
        _PARSERS[a_statement_kind_tag.stmk_while.swigValue()] = new AbstractStatementParser() {
			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
				subCfg.append(StatementParser.parseLoopStatement(ctx, statement, statement.getLoop_statement(), null, null, statement.getExpr(), true, null));
			}
        };

        // Builds a return in one of three ways. A dynamic initializer is parsed into a temporary
        // of the method's return type, which becomes the returned value. A plain expression is
        // parsed and returned. With no expression, the return carries null. After the return,
        // parseReturnTemporary runs with the dynamic initializer, which may be null.
        _PARSERS[a_statement_kind_tag.stmk_return.swigValue()] = new AbstractStatementParser() {
        	@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
				CfgBuilder builder = ctx.getBuilder();
				IEdgExprNode exprNode = statement.getExpr();
				IEdgDynamicInit dynamicInit = statement.getReturn_dynamic_init();
				SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(statement);

				ITyped expression = null;
				ICppModelMethod method = (ICppModelMethod)builder.getMethod();
				IModelGeneralType returnType = method.getReturnGeneralType();
				if (dynamicInit != null) {
					ILValue lValue = builder.createTemporaryVariable(returnType);
					expression = DynamicInitParser.parse(ctx, lValue, null, dynamicInit, subCfg, sourceLocation, true);
				} else if (exprNode != null) {
					expression = ExpressionParser.parse(ctx, exprNode, subCfg);
					// In a void function, an expression such as `return f();` is still parsed for
					// its effects. The return carries no value, and this path skips
					// parseReturnTemporary.
					if (((Object) CppLanguage.VOID_TYPE).equals(returnType)) {
						subCfg.append(builder.createReturnStatement(sourceLocation, null));
						return;
					}
				}

				subCfg.append(builder.createReturnStatement(sourceLocation, expression));
				UDestructor.parseReturnTemporary(ctx, dynamicInit, subCfg);
			}
        };

        _PARSERS[a_statement_kind_tag.stmk_block.swigValue()] = new AbstractStatementParser() {

            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                parseBlockStatement(ctx, statement, subCfg);
            }
        };

        // One parser serves both if and constexpr if and walks else-if chains iteratively. Each
        // Context holds one level's condition parser, then-graph and target graph, and the stack
        // holds the outer levels. Example `if (a) A else if (b) B else C`: level one targets
        // subCfg and level two targets level one's else graph. C is parsed, and if(b, B, C) is
        // appended to level one's else graph. That graph then becomes the else branch of if(a, A,
        // ...), which is appended to subCfg.
        AbstractStatementParser ifParser = new AbstractStatementParser() {
			@Override
			protected void parseStatement(final ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
				class Context {
					ConditionalExpressionParser _parser = null;
					IRWCfg _thenCfg = null;
					IRWCfg _subCfg = null;
					IEdgStatement _statement = null;

					boolean _openScope = false;
				};
				Context current = new Context();
				current._statement = statement;
				current._subCfg = subCfg;
				Stack<Context> stack = new Stack<Context>();
				// Null sentinel: popping it while unwinding means the outermost level is done.
				stack.push(null);

				CfgBuilder builder = ctx.getBuilder();
				do {
					current._parser = new ConditionalExpressionParser(ctx, current._statement.getExpr());
					// The condition's graph is appended to this level's target before the if
					// element that later uses its control value.
					current._subCfg.append(current._parser.getSubCfg());
					IEdgStatementVariantIfStmt ifStmt = current._statement.getIf_stmt();
	
					current._thenCfg = new RWCfg(builder);
					// A null or empty then branch still yields a one-element graph, because parse
					// appends a no-op.
					StatementParser.parse(ctx, ifStmt.getThen_statement(), current._thenCfg);
					 
					IRWCfg elseCfg = new RWCfg(builder);
					IEdgStatement elseStatement = ifStmt.getElse_statement();
					// An else-if is recognized only when the else is a block without its own scope
					// that holds exactly one if. Any other else is parsed normally below.
					if (elseStatement != null && elseStatement.getKind() == a_statement_kind_tag.stmk_block.swigValue()) {
						IEdgStatementVariantBlock block = elseStatement.getBlock();
						if (block.getExtra_info().getAssoc_scope() == null) {
							IEdgStatement statementInBlock = block.getStatements();
							if (statementInBlock !=null && 
									statementInBlock.getKind() == a_statement_kind_tag.stmk_block.swigValue() &&
									statementInBlock.getNext() == null) {
								// the else-if may be wrapped in one more nested block
								block = statementInBlock.getBlock();
								// If the inner block has a scope, statementInBlock stays a block
								// statement and fails the if test, so the whole else is parsed as
								// a block.
								if (block.getExtra_info().getAssoc_scope() == null) {
									statementInBlock = block.getStatements();
								}
							}
							if (statementInBlock != null && isIfStatement(statementInBlock) &&
									statementInBlock.getNext() == null) {
								// Descend: the inner if becomes the new level and builds into this
								// level's else graph. A scope block is opened there when the block
								// allows an implicit scope.
								stack.push(current);
								current = new Context();
								current._statement = statementInBlock;
								current._subCfg = elseCfg;
								current._openScope = !block.getExtra_info().getImplicit_scope_not_allowed();
								if (current._openScope) {
									current._subCfg.enterScopeBlock(GraphProducer.createBlockRangeProvider(ctx, elseStatement));
								}
								// In a do-while(true), continue starts the loop body again with
								// the inner if.
								continue;
							}
						}
					}

					// A missing else becomes a single no-op graph through parse.
					StatementParser.parse(ctx, elseStatement, elseCfg);

					// Unwinds from the innermost level outward, building each if from its then
					// graph and the else graph made by the level below.
					do {
						if (current._statement.getIf_stmt().isConstExpr()) {
							current._subCfg.append(UCfgBuilder.createConstExprIfStatement(
									current._parser.getControlValue(), current._thenCfg, elseCfg,
									ctx.getBuilder(),
									ctx.getRangeFactory().getSourceLocation(current._statement)));
						} else {
							current._subCfg.append(UCfgBuilder.createIfStatement(
									current._parser.getControlValue(), current._thenCfg, elseCfg,
									ctx.getBuilder(),
									ctx.getRangeFactory().getSourceLocation(current._statement)));
						}
						// The condition parser is finalized only after the if element has been
						// appended to the same graph.
						current._parser.finilizeSubCfg(current._subCfg);
						if (current._openScope) {
							current._subCfg.leaveScopeBlock();
						}
						// This level's finished graph becomes the else branch of the enclosing
						// level.
						elseCfg = current._subCfg;
						current = stack.pop();
					} while (current != null);
					// Reached once the sentinel is popped; ends the outer loop.
					break;
				} while (true);
			}
        };
        _PARSERS[a_statement_kind_tag.stmk_constexpr_if.swigValue()] = ifParser;
        _PARSERS[a_statement_kind_tag.stmk_if.swigValue()] = ifParser;

        // Expression statement. When the context has a result variable and this is the last
        // statement of its chain, the expression's value is assigned to that variable, which gives
        // a statement expression its value. A null result appends no definition. Otherwise the
        // expression goes through parseAndUse.
        _PARSERS[a_statement_kind_tag.stmk_expr.swigValue()] = new AbstractStatementParser() {

            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg) {
                LValue variableForResult = ctx.getVariableForResult();
                IEdgExprNode expr = statement.getExpr();
                if (variableForResult != null && statement.getNext() == null) {
                    ITyped result = ExpressionParser.parse(ctx, expr, subCfg);
                    if (result == null) {
                        return;
                    }
                    subCfg.append(ctx.getBuilder().createDefinition(variableForResult, result, true,
                					 false, ctx.getRangeFactory().getSourceLocation(statement)));
                } else {
                    ExpressionParser.parseAndUse(ctx, subCfg, expr,
                            ctx.getRangeFactory().getSourceLocation(statement));
                }
            }
        };

        // Result statement of a statement expression. Its declaration step does not flush pending
        // declarations. Instead it parses the statement's dynamic initializer into the context's
        // result variable and turns non-fatal failures into an unprocessed-code element.
        _PARSERS[a_statement_kind_tag.stmk_stmt_expr_result.swigValue()] = new AbstractStatementParser() {
			@Override
            protected void insertVariableDeclarations(ICfgBuildingContext ctx,
            		IEdgStatement statement,
	            	IRWCfg subCfg,
	            	IEdgIlEntityListEntry[] unprocessedDeclarations) {
				IEdgDynamicInit dynamicInit = statement.getDynamic_init();
				if (dynamicInit == null) {
					return;
				}
                
				LValue variableForResult = ctx.getVariableForResult();
                SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(statement);
				try {
					DynamicInitParser.parse(ctx, variableForResult, null, dynamicInit, subCfg, sourceLocation);
				} catch (FatalILDataException e) {
					throw e;
				} catch (Throwable e) {
					GraphProducer.createUnprocessedCodeElement(ctx, sourceLocation, e, subCfg);
				}
			}

			// Same as the expression statement, except a null expression is allowed and yields
			// nothing.
			@Override
            protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                LValue variableForResult = ctx.getVariableForResult();
                IEdgExprNode expr = statement.getExpr();
                if (expr == null) {
                    return;
                }

                if (variableForResult != null && statement.getNext() == null) {
                    ITyped result = ExpressionParser.parse(ctx, expr, subCfg);
                    if (result == null) {
                        return;
                    }
                    subCfg.append(ctx.getBuilder().createDefinition(variableForResult, result, true, false,
                            ctx.getRangeFactory().getSourceLocation(statement)));
                } else {
                    ExpressionParser.parseAndUse(ctx, subCfg, expr,
                            ctx.getRangeFactory().getSourceLocation(statement));
                }
            }
        };

        // Builds the switch into its own graph. A null placeholder is pushed on the shared switch
        // stack and a break descriptor on the builder's stack. beginSwitch replaces the
        // placeholder with the switch element once the control value is parsed, and case
        // statements in the body peek the stack to find it. With nested switches, the innermost is
        // on top.
        _PARSERS[a_statement_kind_tag.stmk_switch.swigValue()] = new AbstractStatementParser() {
        	
            @Override
            protected void parseStatement(final ICfgBuildingContext ctx, final IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
            	final RWCfg switchCfg = new RWCfg(ctx.getBuilder());
            	IEdgStatementVariantSwitchStmt switchStatement = statement.getSwitch_stmt();
            	if (switchStatement == null) {
            		throw new LanguageModelException("Switch statemenet is null");
            	}

            	@SuppressWarnings("unchecked")
            	final Stack<SwitchStatement> switchesStack = (Stack<SwitchStatement>)ctx.getParseContext().getProperty(_SWITCHES_STACK);
            	switchesStack.push(null);
            	ctx.getBuilder().getBreakPointDescriptorStack().push(new FlowBreakPointDescriptor(null));
            	try {
            	StatementParser.parseBlockStatement(ctx, switchStatement.getBody_statement(), switchCfg, new SwitchGraphAppender() {
                	
                	@Override
                	public void beginSwitch() throws LanguageModelException, GraphCreationException {
                		ITyped controlValue = ExpressionParser.parse(ctx, statement.getExpr(), switchCfg);
                        SwitchStatement switchCfe = ctx.getBuilder().createSwitchStatement(
                        		ctx.getRangeFactory().getSourceLocation(statement), controlValue);
                        // The placeholder pushed before parsing becomes the real element, so cases
                        // parsed afterwards find it with peek.
                        switchesStack.set(switchesStack.size() - 1, switchCfe);
                        switchCfg.append(switchCfe);
                	}
                	@Override
                	public void endSwitch(IEdgScope scope) throws LanguageModelException, GraphCreationException {
                		SwitchStatement switchCfe = switchesStack.peek();
                		// Without a default case, a no-op appended after the body becomes the
                		// default target, so a value that matches no case goes there.
                		if (switchCfe.getDefaultFlowElement() == null) {
                			NoOp defaultCfe = ctx.getBuilder().createNoOp(null);
                			switchCfe.setDefaultFlowElement(defaultCfe, false);
                			switchCfg.append(defaultCfe);
                		}
                		if (scope != null) {
                			// Lifetime objects are destroyed and the scope is left here, before
                			// breaks are applied, because needsPostProcess returns false.
                			UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, switchCfg, scope.getLifetime());
                			ctx.leaveScope();
                		}
                		// Breaks collected by the descriptor pushed for this switch are applied to
                		// the switch graph.
                		FlowBreakPointDescriptorStack.applyBreak(switchCfg, ctx.getBuilder().getBreakPointDescriptorStack().peek());
                		for (IControlFlowElement element : switchCfg) {
                			UCfeFlags.setFlag((ControlFlowElement)element, UCfeFlags.INSIDE_SWITCH_FLAGS, true);
                		}
                	}

					@Override
					public boolean needsPostProcess() {
						return false;
					}
                	
                });
            	} finally {
            		// Both stacks are popped even when parsing fails, which keeps them balanced
            		// for enclosing statements.
            		switchesStack.pop();
            		ctx.getBuilder().getBreakPointDescriptorStack().pop();
            	}
            	subCfg.append(switchCfg);
            }
        };

        // Case label: appends a no-op where the case begins, so earlier content falls through into
        // it, and registers that no-op with the innermost switch. A null case value marks the
        // default, passed with true, where the fallback default in endSwitch passes false.
        _PARSERS[a_statement_kind_tag.stmk_switch_case.swigValue()] = new AbstractStatementParser() {
            @SuppressWarnings("unchecked")
			@Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                Stack<SwitchStatement> switchesStack =
                		(Stack<SwitchStatement>)ctx.getParseContext().getProperty(_SWITCHES_STACK);
                SwitchStatement switchStatement = switchesStack.peek();
                IEdgStatementVariantSwitchCase switchCase = statement.getSwitch_case();
                if (switchCase == null) {
                	throw new LanguageModelException("switch case is null");
                }
                IEdgSwitchCaseEntry switchCaseExtraInfo = switchCase.getExtra_info();
                if (switchCaseExtraInfo == null) {
                	throw new LanguageModelException("switch case extra info is null");
                }

                SourceLocation caseLocation = ctx.getRangeFactory().getSourceLocation(statement);
                NoOp caseNoOp = ctx.getBuilder().createNoOp(null);
                subCfg.append(caseNoOp);

                IEdgConstant caseValue = switchCaseExtraInfo.getCase_value();
                if (caseValue == null) {
                	switchStatement.setDefaultFlowElement(caseNoOp, true);
                } else {
            		// The parsed case constant is cast to IntegerConstant. Any other result throws
            		// ClassCastException, which parseStatements turns into an unprocessed-code
            		// element.
            		switchStatement.addCaseFlowElement(
            				(IntegerConstant)ConstantParser.parse(ctx, caseValue, subCfg), caseNoOp, caseLocation);
                }
            }
        };

        // Goto. A jump to an ordinary label targets the label's no-op from the method context, the
        // same element the label statement appends, so forward and backward gotos resolve alike. A
        // null label pointer or a switch break label is treated as a break: the jump is added to
        // the innermost break descriptor and linked when that descriptor is applied.
        _PARSERS[a_statement_kind_tag.stmk_goto.swigValue()] = new AbstractStatementParser() {
            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                CfgBuilder builder = ctx.getBuilder();
                IEdgStatementVariantLabel label = statement.getLabel();
                if (label == null) {
                    throw new LanguageModelException("Null label");
                }
                IEdgLabel labelPtr = label.getPtr();
                if (labelPtr != null && !labelPtr.getSwitch_break_label()) {
                    JumpInFlow jumpInFlow = builder.createJumpInFlow(ctx.getRangeFactory().getSourceLocation(statement));
                    subCfg.append(jumpInFlow);
                    NoOp noOp = ((MethodCfgBuildingContext)ctx).getLabelCfe(labelPtr);
                    jumpInFlow.setJumpElement(noOp);
                } else {
                    JumpInFlow jumpInFlow = builder.createJumpInFlow(ctx.getRangeFactory().getSourceLocation(statement));
                    subCfg.append(jumpInFlow);
                    ctx.getBuilder().getBreakPointDescriptorStack().peek().addBreakElement(jumpInFlow);
                }
            }
        };

        // Label: appends the label's shared no-op and gives it the builder's current changeable
        // block. Switch break labels add nothing, since breaks go through the break descriptor.
        _PARSERS[a_statement_kind_tag.stmk_label.swigValue()] = new AbstractStatementParser() {
            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                IEdgStatementVariantLabel stmtLabel = statement.getLabel();
                if (stmtLabel == null) {
                    return;
                }
                IEdgLabel ptr = stmtLabel.getPtr();
                if (ptr != null && !ptr.getSwitch_break_label()) {
                    NoOp noOp = ((MethodCfgBuildingContext)ctx).getLabelCfe(ptr);
                    noOp.setChangeableBlock(ctx.getBuilder().getChangeableBlock());
                    subCfg.append(noOp);
                }
            }
        };

        // Empty statement: a no-op graph at the statement's location.
        _PARSERS[a_statement_kind_tag.stmk_empty.swigValue()] = new AbstractStatementParser() {

            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
                subCfg.append(ctx.getBuilder().createNoOpCfg(
                        ctx.getRangeFactory().getSourceLocation(statement)));
            }
        };

        // For loop. Missing loop data skips the statement without any element, and an empty
        // initializer counts as none.
        _PARSERS[a_statement_kind_tag.stmk_for.swigValue()] = new AbstractStatementParser() {
            @Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
            	CfgBuilder builder = ctx.getBuilder();
            	IRWCfg forCfg = null;
                IEdgStatementVariantForLoop forLoop = statement.getFor_loop();

                if (forLoop == null) {
                    return;
                }

                IEdgForLoop extraInfo = forLoop.getExtra_info();
                if (extraInfo == null) {
                    return;
                }

                IEdgScope initScope = extraInfo.getFor_init_scope();
                IEdgStatement initialization = extraInfo.getInitialization();
                if (initialization != null && initialization.getKind() == a_statement_kind_tag.stmk_empty.swigValue()) {
                	initialization = null;
                }
                // When the init scope has non-static variables, as in `for (int i = 0; ...)`, the
                // whole loop is wrapped in a scope block with that scope entered. So i is
                // registered before the loop is built, and its lifetime objects are destroyed
                // after the loop.
                if (initScope != null && initScope.getNonstatic_variables() != null) {
                	forCfg = new RWCfg(builder);
                	forCfg.enterScopeBlock(GraphProducer.createBlockRangeProvider(ctx, statement));
                	ctx.enterScope(initScope);
                	try {
                		try {
                			IModelElement scopeElement = builder.getMethod();
                			ctx.parseVariableDeclarations(initScope, null, scopeElement);
                			forCfg.append(StatementParser.parseLoopStatement(ctx, statement, forLoop.getStatement(), initialization,
                        			extraInfo.getIncrement(), statement.getExpr(), true, null));
                			UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, forCfg, initScope.getLifetime());
                		} finally {
                			ctx.leaveScope();
                		}
                	} finally {
                		forCfg.leaveScopeBlock();
                	}
                } else {
                	forCfg = StatementParser.parseLoopStatement(ctx, statement, forLoop.getStatement(), initialization,
                    		extraInfo.getIncrement(), statement.getExpr(), true, null);
                }
                subCfg.append(forCfg);
            }
        };

        // Range-based for. The whole loop sits in a scope block for the loop's scope. The range,
        // begin and end variables get the names "__range", "__begin" and "__end". The loop uses
        // the not-equal call as its condition and the increment call as its increment.
        _PARSERS[a_statement_kind_tag.stmk_range_based_for.swigValue()] = new AbstractStatementParser() {

			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
            	CfgBuilder builder = ctx.getBuilder();
            	IRWCfg forCfg = null;
                IEdgStatementVariantRangeBasedForLoop forLoop = statement.getRangeBasedFor_loop();
                if (forLoop == null) {
                    return;
                }

                IEdgRangeBasedForLoop extraInfo = forLoop.getExtra_info();
                if (extraInfo == null) {
                    return;
                }

                IEdgScope rangeBasedForScope = extraInfo.getRangeBasedFor_scope();
            	forCfg = new RWCfg(builder);
            	forCfg.enterScopeBlock(GraphProducer.createBlockRangeProvider(ctx, statement));
            	ctx.enterScope(rangeBasedForScope);
            	try {
            		try {
            			IEdgVariable rangeVar = extraInfo.getRange_variable();
            			IEdgVariable beginVar = extraInfo.getBegin_variable();
            			IEdgVariable endVar = extraInfo.getEnd_variable();
            			// Other non-static variables of the scope are registered with default
            			// names; range, begin and end are registered below with fixed names.
            			for (IEdgVariable variable = rangeBasedForScope.getNonstatic_variables(); variable != null; variable = variable.getNext()) {
            				if (!variable.equals(rangeVar) && !variable.equals(beginVar) && !variable.equals(endVar)) {
            					ctx.putVariable(variable, ctx.createVariable(variable, null, null));
            				}
            			}
        				IEdgStatement initializer = extraInfo.getInitializer();
        				if (initializer != null) {
        					// The optional initializer statement is parsed before the range
        					// variable is declared.
        					StatementParser.parse(ctx, initializer, forCfg);
        				}
    	        		ctx.putVariable(rangeVar, ctx.createVariable(rangeVar, null, "__range"));
            			// The range is declared first because begin and end are initialized from
            			// it.
            			insertVariableDeclaration(ctx, forCfg, rangeVar);
    	        		ctx.putVariable(beginVar, ctx.createVariable(beginVar, null, "__begin"));
    	        		ctx.putVariable(endVar, ctx.createVariable(endVar, null, "__end"));
            			insertVariableDeclaration(ctx, forCfg, beginVar);
            			insertVariableDeclaration(ctx, forCfg, endVar);

            			// No loop initializer is passed because begin and end are already declared
            			// above; extraInfo makes the body declare the iterator.
            			forCfg.append(StatementParser.parseLoopStatement(ctx, statement, forLoop.getStatement(), null, 
                    			extraInfo.getIncrCall_expr(), extraInfo.getNeCall_expr(), true, extraInfo));
            			UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, forCfg, rangeBasedForScope.getLifetime());
            		} finally {
            			ctx.leaveScope();
            		}
            	} finally {
            		forCfg.leaveScopeBlock();
            	}
               	subCfg.append(forCfg);
			}        	
        };

        // Kind accepted with no graph of its own; only pending declarations are flushed.
        _PARSERS[a_statement_kind_tag.stmk_for_each.swigValue()] = new AbstractStatementParser() {

			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
			}        	
        };

        // Declaration with dynamic initialization. Declarations pending before its variable are
        // emitted, then the initializer builds the variable; entries after it stay pending.
        // Example: pending a, s, b with s initialized here emits a, then s's initializer, and
        // leaves b. Structured bindings and variably modified types skip this step entirely,
        // without flushing.
        _PARSERS[a_statement_kind_tag.stmk_init.swigValue()] = new AbstractStatementParser() {
			@Override
            protected void insertVariableDeclarations(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg,
            		IEdgIlEntityListEntry[] unprocessedDeclarations) {
				IEdgDynamicInit dynamicInit = statement.getDynamic_init();
				if (dynamicInit == null) {
					return;
				}
				IEdgVariable variable = dynamicInit.getVariable();
				if (variable != null && !variable.getHas_variably_modified_type()) {
					if (variable.getIs_struct_binding()) {
						return;
					}
					processDeclarations(ctx, subCfg, unprocessedDeclarations, variable);
					SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(statement);
					try {
						DynamicInitParser.parse(ctx, null, null, dynamicInit, subCfg, sourceLocation);
					} catch (FatalILDataException e) {
						throw e;
					} catch (Throwable e) {
						GraphProducer.createUnprocessedCodeElement(ctx, sourceLocation, e, subCfg);
					}
					// For a structured binding container, its binding entities are declared after
					// its initializer through a temporary cell, which leaves the shared pending
					// list untouched.
					if (variable.getIs_struct_binding_container()) {
						processDeclarations(ctx, subCfg,
								new IEdgIlEntityListEntry[] { variable.getStructBindingEntities() }, null);
					}
				}
			}

			// All work happens in the declaration step; nothing else is emitted.
			@Override
            protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
			}
		};

        // Declaration statement. Any older pending list is flushed first, then this statement's
        // entity list becomes the pending list. Its declarations are emitted later: by the next
        // statement's flush, by an init statement up to its own variable, or at the end of the
        // chain.
        _PARSERS[a_statement_kind_tag.stmk_decl.swigValue()] = new AbstractStatementParser() {

			@Override
            protected void insertVariableDeclarations(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg, IEdgIlEntityListEntry[] unprocessedDeclarations) {
				processDeclarations(ctx, subCfg, unprocessedDeclarations, null);
                IEdgStatementVariantDecl decl = statement.getDecl();			
				if (decl != null) {
					unprocessedDeclarations[0] = decl.getEntities();
				}
			}

			@Override
            protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
			}
		};

        // Records a VLA dimension. The declaration step is empty, so pending declarations stay
        // pending. The dimension expression is parsed into subCfg, and its value is stored in the
        // per-unit map keyed by the VLA type, where a later VLA declaration looks it up. A missing
        // dimension expression fails with GraphCreationProblemException.
        _PARSERS[a_statement_kind_tag.stmk_set_vla_size.swigValue()] = new AbstractStatementParser() {

			@Override
            protected void insertVariableDeclarations(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg, IEdgIlEntityListEntry[] unprocessedDeclarations) {
			}

			@SuppressWarnings("unchecked")
			@Override
            protected void parseStatement(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
				IEdgVlaDimension vla_dimension = statement.getVla_dimension();
				IEdgExprNode dimensionExpr = vla_dimension == null ? null : vla_dimension.getDimension_expr();
				if (dimensionExpr != null) {
					ITyped dimension = ExpressionParser.parse(ctx, dimensionExpr, subCfg);
					@SuppressWarnings("rawtypes")
					Map vlaDim = (Map)ctx.getParseContext().getProperty(_VLA_DIMENSIONS);
					vlaDim.put(vla_dimension.getType(), dimension);
				} else {
					// 2do: define vla dimensions for compiler-generated copies of functions.
					throw new GraphCreationProblemException(ctx.getBuilder().getMethod(), "Compiler-generated copy of a VLA type aren't supported yet.");
				}
			}
		};

        // VLA declaration. Declarations pending before the variable are emitted first. Pointer or
        // reference types get an ordinary declaration. Otherwise the dimension lengths come from
        // the model type, and each variable-size dimension is replaced by the value recorded by
        // stmk_set_vla_size.
        _PARSERS[a_statement_kind_tag.stmk_vla_decl.swigValue()] = new AbstractStatementParser() {

			@Override
            protected void insertVariableDeclarations(ICfgBuildingContext ctx,
            		IEdgStatement statement, IRWCfg subCfg,
            		IEdgIlEntityListEntry[] unprocessedDeclarations)
					throws GraphCreationException, LanguageModelException {
				SourceLocation sourceLocation = ctx.getRangeFactory().getSourceLocation(statement);
				IEdgStatementVariantVla vla = statement.getVla();
				if (vla != null && !vla.getIs_typedef_decl()) {
					IEdgVariable variable = vla.getVariable();
					if (variable == null) {
						return;
					}
					processDeclarations(ctx, subCfg, unprocessedDeclarations, variable);
					INamedVariable lValue = ctx.getVariable(variable);
					IModelGeneralType exprType = lValue.getType();
					if (UModelGeneralType.isPointerOrByRef(exprType)) {
						insertVariableDeclaration(ctx, subCfg, variable);
						return;
					}
					IEdgType type = UEdg.unref(variable.getType());
					ITyped[] aDimensionLengths = ArrayInitExpression.getDimensionLengths(CppLanguage.INT_TYPE, exprType);
					// i counts array dimensions from the outermost. Example `int a[n][4]`: at i 0
					// the variable-size dimension takes the value recorded for its type; at i 1
					// the fixed one keeps the model length. A dimension whose value was never
					// recorded becomes null.
					int i = 0;
					IEdgTypeVariantArray array;
					for (int arraySwigValue = a_type_kind_tag.tk_array.swigValue(); type != null && type.getKind() == arraySwigValue;
							type = UEdg.unref(array.getElement_type()), i++) {
						array = type.getArray();
						if (array.getIs_variable_size_array()) {
							@SuppressWarnings({ "rawtypes", "unchecked" })
							Map<IEdgType, ITyped> vlaDim = (Map<IEdgType, ITyped>)ctx.getParseContext().getProperty(_VLA_DIMENSIONS);
							aDimensionLengths[i] = vlaDim.get(type);
						}
					}
					// A simple element type with a default constructor gets an array initializer
					// call; every other type gets a plain definition.
					IModelMethod constructor = null;
					IModelGeneralType elemType = exprType.getElementType();
					if (elemType != null && elemType.isSimple()) {
						constructor = UModelType.getDefaultConstructor(elemType.getSimpleType());
					}
					if (constructor == null) {
						IValueProvider valueProvider = null;
						// When the variable has an initializer and the array type has a component
						// type, values come from an empty ArrayInitValueProvider; otherwise they
						// are unknown.
						if (variable.getInit_kind() != a_dynamic_init_kind_tag.dik_none.swigValue() &&
								exprType.getComponentType() != null) {
							valueProvider = new ArrayInitValueProvider(new HashMap<Integer, ISimpleExpression>(),
									new ArrayList<Integer>(), false, exprType.getComponentType());
						} else {
							valueProvider = UnknownValueProvider.getInstance();
						}
						subCfg.append(ctx.getBuilder().createDefinition(lValue,
								new ArrayInitExpression(exprType, aDimensionLengths, false, valueProvider),
								true, false, sourceLocation));
					} else {
						// The array is first defined into a temporary with unknown values. The
						// artificial array initializer for the constructor then takes the
						// temporary plus the constructor's parameters and defines the variable.
						TemporaryVariable tmpValue = ctx.getBuilder().createTemporaryVariable(exprType);
						subCfg.append(ctx.getBuilder().createDefinition(tmpValue,
								new ArrayInitExpression(exprType, aDimensionLengths, false, UnknownValueProvider.getInstance()),
								true, false, sourceLocation));
				        ParseContext parseContext = ctx.getParseContext();
				        IModelMethod arrayInitializer = UArtificialMethodsFactory.getArrayInitializer(constructor, parseContext);
				        Collection<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
				        parameters.add(tmpValue);
				        GraphProducer.addParameters(parameters, constructor, null, ctx, subCfg);
				        MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(arrayInitializer, null,
										USimpleExpression.toArray(parameters), lValue);
						MethodCall methodCall = ctx.getBuilder().createMethodCall(null, bundle, false);
			            subCfg.append(methodCall);
					}
				}				
			}

			@Override
            protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
					throws GraphCreationException, LanguageModelException {
			}
		};

        // Try statement: enters the try block, parses the body and destroys the try's lifetime
        // objects. It then parses every handler in list order and leaves the try block. The
        // do-while runs the first handler before testing, so at least one handler is expected.
        _PARSERS[a_statement_kind_tag.stmk_try_block.swigValue()] = new AbstractStatementParser() {
			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
				IEdgTrySupplement trySupplement = statement.getTry_block();
				if (trySupplement == null) {
					Logger.INSTANCE.warnTrace("TrySupplement is null");
					return;
				}

				IEdgStatement tryStatement = trySupplement.getStatement();
	            IExceptionBlockSourceRangeProvider sourceRangeProvider = GraphProducer.createBlockRangeProvider(ctx, tryStatement);
	            subCfg.enterTryBlock(sourceRangeProvider);
	            StatementParser.parse(ctx, tryStatement, subCfg);
	            UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, subCfg, trySupplement.getLifetime());

	            IEdgHandler handler = trySupplement.getHandlers();
	            do {
	            	parseCatchHandler(ctx, subCfg, handler);
	            	handler = handler.getNext();
	            } while (handler != null);
	            subCfg.leaveTryBlock();
			}

			// catch(...) has no parameter and is recorded with void type and catches-all set; an
			// unnamed handler gets the name "exception". The handler is stored in the per-unit map
			// keyed by its parameter, with a null key for catch-all. Only then is the catch block
			// entered and its body parsed.
			private void parseCatchHandler(ICfgBuildingContext ctx, IRWCfg subCfg, IEdgHandler handler)
					throws LanguageModelException, InternalGraphCreationException {
	        	IEdgStatement catchStatement = handler.getStatement();
	        	IEdgVariable parameter = handler.getParameter();

	        	IModelGeneralType type = null;
	        	String sName = null;
	        	boolean bCatchesAll = false;
	        	if (parameter != null) {
	        		type = CppGeneralTypeFactory.getType(parameter.getType(), ctx.getParseContext());
	        		sName = parameter.getName();
	        	} else {
	        		type = CppLanguage.VOID_TYPE;
	        		bCatchesAll = true;
	        	}

	        	if (sName == null) {
	        		sName = "exception";
	        	}

	        	@SuppressWarnings("unchecked")
	        	Map<IEdgVariable, IEdgHandler> handlers = (Map<IEdgVariable, IEdgHandler>)ctx.getParseContext().getProperty("CATCH_HANDLERS");
	        	handlers.put(parameter, handler);

	            IExceptionBlockSourceRangeProvider sourceRangeProvider = GraphProducer.createBlockRangeProvider(ctx, catchStatement);
	            subCfg.enterCatchBlock(new IModelGeneralType[] {type}, type, sourceRangeProvider, sName, bCatchesAll);
	            StatementParser.parse(ctx, catchStatement, subCfg);
	        }


		};

        // Shared by both asm kinds: records an unprocessed-code element without logging and
        // increments the ASM_STMT_COUNT counter held on the parse context.
        AbstractStatementParser asmStatementParser = new AbstractStatementParser() {
			@Override
			protected void parseStatement(ICfgBuildingContext ctx, IEdgStatement statement, IRWCfg subCfg)
                    throws GraphCreationException, LanguageModelException {
            	
                GraphProducer.createUnprocessedCodeElementWithoutLog(ctx, 2,
                		ctx.getRangeFactory().getSourceLocation(statement),
                		"Statement kind '" + a_statement_kind_tag.swigToEnum(statement.getKind()) + "' is not supported yet.", subCfg);
                ((MutableInteger)ctx.getParseContext().getProperty("ASM_STMT_COUNT")).increment();
			}
        };

        _PARSERS[a_statement_kind_tag.stmk_asm.swigValue()] = asmStatementParser;
        _PARSERS[a_statement_kind_tag.stmk_asm_func_body.swigValue()] = asmStatementParser;
    }

	/**
	 * Hooks for plain blocks: begin and end do nothing. needsPostProcess returns true, so
	 * parseBlockStatement destroys the scope's lifetime objects and leaves the scope. It is only
	 * used at call time, after class initialization.
	 */
	private static final SwitchGraphAppender _NO_SWITCH_APPENDER = new SwitchGraphAppender() {
		@Override public void beginSwitch() {}
		@Override public void endSwitch(IEdgScope scope) {}
		@Override
		public boolean needsPostProcess() {
			return true;
		}
	};

	/**
	 * Installs fresh per-unit state when a model unit starts and removes it when the unit
	 * finishes, so nothing carries over between units. The switch, case, VLA and catch parsers
	 * read these properties without null checks, so parsing must happen between these two calls.
	 */
	public static class ParserListener extends AbstractParserListener {

		@Override
		public void parseModelUnitStarted(ParseContext context, IEdgIlHeader ilHeader) {
			context.setProperty(_VLA_DIMENSIONS, new HashMap<IEdgType, ITyped>());
			context.setProperty(_SWITCHES_STACK, new Stack<SwitchStatement>());
			context.setProperty("CATCH_HANDLERS", new HashMap<IEdgVariable, IEdgHandler>());
		}

		@Override
		public void parseModelUnitFinished(ParseContext context, IEdgIlHeader ilHeader) {
			context.removeProperty(_VLA_DIMENSIONS);
			context.removeProperty(_SWITCHES_STACK);
			context.removeProperty("CATCH_HANDLERS");
		}
	}

	/**
	 * Property key for the map from VLA type to its parsed dimension value.
	 */
	private static final String _VLA_DIMENSIONS = "VLA_DIMENSIONS";
	/**
	 * Property key for the stack of enclosing switch elements.
	 */
	private static final String _SWITCHES_STACK = "SWITCHES_STACK";
}
