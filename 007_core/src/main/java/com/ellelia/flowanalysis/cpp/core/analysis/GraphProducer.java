/*
 * Builds the read/write control-flow graph for one C++ routine from the parser's wrapper objects,
 * and provides helpers that the statement and expression parsers call while building it:
 * definitions, casts, calls, array and field accesses, unknown values and unprocessed-code
 * elements. parseRoutine runs the steps in order: it opens the routine scope block, registers
 * parameters and local declarations, and handles constructor initializers. It then parses the
 * body, appends destructor clean-up and runs the graph clean-up passes before closing the scope
 * and marking macro lines. Every helper appends the elements it creates to the IRWCfg it is given,
 * so the order of helper calls fixes the order of elements in the graph. Shared state lives in the
 * ICfgBuildingContext (its CfgBuilder and its variable map) and in the ParseContext properties
 * "ASM_STMT_COUNT" and "MACROS_DATA".
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IfStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.ReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.util.UErrno;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.language.util.ModelFieldDecorator;
import com.ellelia.flowanalysis.common.util.MutableInteger;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.MacrosData;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInitVariantConstructor;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScopeVariantRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgStatement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgStatementVariantBlock;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantPointer;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_special_function_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_statement_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_type_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utility class for creating {@link IRWCfg} instances with the help of
 * {@link CfgBuilder}.
 */
public final class GraphProducer {
    
    /**
     * No instances of this utility class should be created.
     */
    private GraphProducer() {}
    
    /**
     * Creates a {@link IRWCfg} performing any other required analysis operations
     * according to given context operations set.
     * 
     * @param ctx the building context
     * @param routine the related method
     * @param context the parse context
     * @return the created sub-graph
     * @throws GraphCreationException in case of some errors.
     * @throws LanguageModelException if invalid data are provided
     */
    public static IRWCfg parseRoutine(ICfgBuildingContext ctx, IEdgRoutine routine, ParseContext context) throws GraphCreationException, LanguageModelException {
        // The try/finally removes the asm counter property from the parse context even when
        // parsing throws, so no counter from this routine is left behind for the next one.
        try {
            // The counter is published through the parse context so that code called while the
            // body is parsed can count asm statements; it is read back only after all statements
            // are parsed.
            MutableInteger asmStmtCount = new MutableInteger(0);
            context.setProperty("ASM_STMT_COUNT", asmStmtCount); //$NON-NLS-1$
            
            IEdgScope scope = routine.getAssoc_scope();
            // A routine without an associated scope cannot be modelled at all, so it is reported
            // as fatal; a missing body block below is reported as a language model error instead.
            if (scope == null) {
                throw new FatalGraphCreationException("Method doesn't have associated scope."); //$NON-NLS-1$
            }
            
            IEdgStatement blockStatement = scope.getAssoc_block();
            if (blockStatement == null) {
                throw new LanguageModelException("Null blockStatement"); //$NON-NLS-1$
            }
            
            CfgBuilder builder = ctx.getBuilder();
            IModelMethod method = builder.getMethod();
            // The new graph shares the context's builder, so every element created through
            // ctx.getBuilder() in the helpers belongs to this routine's method.
            IRWCfg subCfg = new RWCfg(builder);
            // The routine-level scope block spans the body's start and end positions and stays
            // open until leaveScopeBlock, after all clean-up passes have run.
            subCfg.enterScopeBlock(createBlockRangeProvider(ctx, blockStatement));
            // Parameters go into the context's variable map before local declarations and the body
            // are parsed, so later references to them resolve to the builder's parameter objects.
            parseParameters(ctx, scope);
            ctx.parseVariableDeclarations(scope, null, method);
            
            CtorInitHandler ctorInitHandler = null;
            if (routine.getSpecial_kind() == a_special_function_kind_tag.sfk_constructor.swigValue()) {
                // Constructor member and base initializers are placed in the graph before the body
                // statements, which matches their run order in C++.
                try {
                    ctorInitHandler = new CtorInitHandler(ctx, subCfg);
                    ctorInitHandler.handleInits(scope.getRoutine().getConstructor_inits());
                    
                } catch (FatalILDataException e) {
                    // Fatal IL data errors abort the whole routine; any other failure becomes an
                    // unprocessed-code element so the body is still parsed after it.
                    throw e;
                } catch (Throwable e) {
                    createUnprocessedCodeElement(ctx, null, e, subCfg);
                }
            }

            // A body that is not a plain block (such as a function try block) is parsed as one
            // statement; a plain block has its statements parsed directly into the routine graph.
            if (blockStatement.getKind() != a_statement_kind_tag.stmk_block.swigValue()) {
                StatementParser.parse(ctx, blockStatement, subCfg);              
            } else {
                IEdgStatementVariantBlock block = blockStatement.getBlock();
                IEdgScope blockScope = block.getExtra_info().getAssoc_scope();
                // The routine's own scope already holds the outer block's variables, so a separate
                // scope on that block is treated as a broken assumption.
                if (blockScope != null) {
                    throw new AssertionError("Routine block scope is not null"); //$NON-NLS-1$
                }
                StatementParser.parseStatements(ctx, block.getStatements(), subCfg);
            }

            // Only a constructor whose body is a try block needs its try block leader adjusted,
            // and only after the body, since the try block elements must already exist.
            if (ctorInitHandler != null && 
                    blockStatement.getKind() == a_statement_kind_tag.stmk_try_block.swigValue()) {
                ctorInitHandler.setCfgTryBlockLeaderToDelegateConstructorInvocationIfNeeded(subCfg);
            }
            
            // For destructors, the non-null initializer list drives the destruction code appended
            // by DtorInitHandler below.
            if (routine.getSpecial_kind() == a_special_function_kind_tag.sfk_destructor.swigValue() &&
                    ((scope.getRoutine().getConstructor_inits() != null))) {
                
                // Each return terminal becomes a NoOp at the same source location, so control from
                // an early return reaches the destruction elements appended next instead of ending
                // the routine there.
                for (IPossibleTerminal terminal : subCfg.getTerminals()) {  
                    if (terminal instanceof ReturnStatement) {
                        ReturnStatement returnStatement = (ReturnStatement) terminal;
                        NoOp noOp = builder.createNoOp(returnStatement.getSourceLocation());
                        USubCfg.replaceGraphElement(subCfg, returnStatement, noOp);
                    }
                }
                
                try {
                    DtorInitHandler dtorInitHandler = new DtorInitHandler(ctx, subCfg);
                    dtorInitHandler.handleInits(scope.getRoutine().getConstructor_inits());
                } catch (FatalILDataException e) {
                    // Same policy as for constructors: fatal IL data is rethrown, anything else is
                    // recorded as an unprocessed element at the current end of the graph.
                    throw e;
                } catch (Throwable e) {
                    createUnprocessedCodeElement(ctx, null, e, subCfg);
                }
            }
            
            // The debug message is written only when at least one asm statement was counted while
            // parsing the body.
            if (asmStmtCount.getValue() > 0) {
                String sMessage = UFormat.format(
                    "Asm statements found in function {0}, count={1}", //$NON-NLS-1$
                    new Object[] {method, asmStmtCount.getValue()}
                );
                Logger.INSTANCE.debug(sMessage);
            }

            // Destruction of scope lifetime objects is added before the redundancy passes, so
            // temporaries and returns introduced by it are also subject to them.
            UDestructor.parseLifetimeObjectsDestructionsIfNeeded(ctx, subCfg, scope.getLifetime());
            UErrno.replaceCallWithAccessToGlobalVar(subCfg);
            USubCfg.removeRedundantTemporaryVariables(subCfg); 
            USubCfg.removeRedundantReturnStatement(subCfg);
            USubCfg.removeEmptyScopeBlocks(subCfg);
            USubCfg.addThrowStatementForAllocationOperations(subCfg);
            // Guard merging runs on the final graph shape, after the removal passes have deleted
            // redundant temporaries and returns.
            mergeStaticVariableInitGuards(ctx, subCfg);
            subCfg.leaveScopeBlock();
            // Macro marking runs last so that elements added by the passes above also get their
            // macro flags.
            markMacroCfes(subCfg, context);
            return subCfg;
            
        } finally {
            context.removeProperty("ASM_STMT_COUNT"); //$NON-NLS-1$
        }
    }
    
    /**
     * Creates an unprocessed code element and logs its creation.
     * 
     * @param ctx the building context
     * @param kind kind of unprocessed code element
     * @param sourceLocation source range
     * @param sDescription unprocessed code element description.
     * @param cfg the CFG to which new element has to be added
     */
    public static void createUnprocessedCodeElement(ICfgBuildingContext ctx, int kind, SourceLocation sourceLocation, 
            String sDescription, IRWCfg cfg) {
        
        // The log line is skipped when the builder discards its elements, but the element is still
        // created and appended.
        if (!ctx.getBuilder().isCfeToBeDiscarded())
            Logger.INSTANCE.debug("UnprocessedCodeElement created: " + //$NON-NLS-1$
                    sDescription + " in method: " + ctx.getBuilder().getMethod()); //$NON-NLS-1$
        createUnprocessedCodeElementWithoutLog(ctx, kind, sourceLocation, sDescription, cfg);
    }

    /**
     * Appends an unprocessed-code element of the given kind at the current end of the graph, with
     * no logging.
     */
    public static void createUnprocessedCodeElementWithoutLog(ICfgBuildingContext ctx, int kind, SourceLocation sourceLocation, 
            String sDescription, IRWCfg cfg) {
        
        cfg.append(ctx.getBuilder().createUnprocessedCodeElement(kind, sourceLocation, sDescription));
    }

    /**
     * Records a failure as an unprocessed-code element of kind 1 with no location; the text is the
     * exception message, or the class name when the message is null, and the stack trace is logged
     * only with verbose debug logging.
     */
    public static void createUnprocessedCodeElement(
        ICfgBuildingContext ctx, SourceLocation sourceLocation, Throwable e, IRWCfg cfg) {
        
        String sDescription = getExceptionText(e);
        createUnprocessedCodeElement(ctx, 1, sourceLocation, sDescription, cfg);
        
        if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
            Logger.INSTANCE.debug(e);
        }
    }

    /**
     * Converts call arguments into parameter values, appending them to parameterValues after
     * anything the caller already placed there, and appending to subCfg any elements the argument
     * expressions need.
     */
    public static void addParameters(Collection<ISimpleExpression> parameterValues, IModelMethod targetMethod,
                                    IEdgExprNode args, 
                                    ICfgBuildingContext ctx, 
                                    IRWCfg subCfg) throws LanguageModelException {
        
        IModelGeneralType[] formalTypes = targetMethod.getParameterGeneralTypes();
        // Arguments are paired with formal types by position until either runs out; with formals
        // (int, T&) and arguments a, b, c, a is kept, b becomes a temporary holding &b, and c is
        // handled by the second loop.
        for (int i = 0; args != null && i < formalTypes.length; ++i, args = args.getNext()) {
            ITyped parameterValue = ExpressionParser.parse(ctx, args, subCfg);
            IModelGeneralType formalType = formalTypes[i];
            if (parameterValue instanceof UnknownTypedValue) {
                // An unknown argument value is re-created with the formal type, so its type
                // matches the parameter rather than the argument expression.
                parameterValue = new UnknownTypedValue(formalType);
            } else if (AbstractCppModelType.passParameterByRef(formalType)) {
                // By-reference formals receive the argument's address held in a new temporary of
                // the formal's by-ref type, so callee writes through the parameter can reach the
                // argument.
                parameterValue = (ITyped)UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(),
                        formalType.getByRefType(), new UnaryOperatorExpression(UnaryOperator.ADDRESS, parameterValue),
                        null, subCfg);
            }
            parameterValues.add(parameterValue);
        }
        
        // Arguments beyond the formal list, such as variadic ones, are added as parsed, with no
        // address or type conversion.
        for (; args != null; args = args.getNext()) {
            ITyped parameterValue = ExpressionParser.parse(ctx, args, subCfg);
            parameterValues.add(parameterValue);
        }
    }

    /**
     * Equivalent to: <code>createUnknownTypedValue(ctx, subCfg, type, sMessage, null)</code>.
     * @see #createUnknownTypedValue(ICfgBuildingContext, IRWCfg, IModelGeneralType, String, Throwable)
     */
    public static ITyped createUnknownTypedValue(ICfgBuildingContext ctx, IRWCfg subCfg, 
            IModelGeneralType type, String sMessage) {
        
        return createUnknownTypedValue(ctx, subCfg, type, sMessage, null);
    }

    /**
     * Generates the unprocessed code element and returns the {@link UnknownTypedValue} instance.
     * 
     * @param ctx the builder context. 
     * @param subCfg the CFG to which new element has to be added
     * @param type the type of the returned value
     * @param sMessage message that will be added to the unprocessed code element,
     * @param throwable the throwable of a problem - optional. 
     * @return the {@link UnknownTypedValue} instance.
     */
    public static ITyped createUnknownTypedValue(ICfgBuildingContext ctx, IRWCfg subCfg, 
            IModelGeneralType type, String sMessage, Throwable throwable) {
        // The throwable's message is appended after " - ", so the unprocessed element carries both
        // texts.
        if (throwable != null) {
            sMessage = sMessage + " - " + throwable.getMessage(); //$NON-NLS-1$
        }
        // The unprocessed element has kind 1 and no source location and is appended before the
        // unknown value is handed back to the caller.
        createUnprocessedCodeElement(ctx, 1, null, sMessage, subCfg);
        return (ITyped) UnknownValueProvider.getInstance().getValue(type);
    }

    public static ArrayElementAccess createArrayElementAccess(ICfgBuildingContext ctx, ILValue array, ITyped index, IRWCfg subCfg) {
        
        // A bool index is first cast to int through a temporary, so the array access never uses a
        // bool as its index.
        if (compareTypesByBinaryStructure(index.getType(), CppLanguage.BOOL_TYPE)) {
            index = createCastExpression(ctx, CppLanguage.INT_TYPE, index, null, subCfg);
        }
        return ArrayElementAccess.get(array, index);
    }

    public static ITyped createDefinition(
        ICfgBuildingContext ctx, ILValue lValue, ITyped rValue, 
        boolean bDeclaration, boolean bDefaultDefinition, 
        SourceLocation sourceLocation, IRWCfg subCfg) {
        
        // A temporary is marked as a declaration unless the element just before it already
        // declares that same temporary, which avoids declaring it twice in a row.
        if (lValue instanceof TemporaryVariable && (!isLastGraphElementDeclarationOfGivenLValue(subCfg, lValue))) {
            bDeclaration = true;
        }
        
        // A bool right-hand side is cast to the left-hand side's type via a temporary before the
        // definition is appended.
        if (compareTypesByBinaryStructure(rValue.getType(), CppLanguage.BOOL_TYPE)) {
            rValue = createCastExpression(ctx, lValue.getType(), rValue, null, subCfg);
        }
        subCfg.append(ctx.getBuilder().createDefinition(
            lValue, rValue, bDeclaration, bDefaultDefinition, sourceLocation));

        // When the context wraps a simple lvalue in a VariableWrapper, the wrapper is given the
        // assigned value as its decorated expression.
        if (lValue instanceof ISimpleLValue) {
            ITyped variableWrapper = ctx.wrap((ISimpleLValue)lValue);
            if (variableWrapper instanceof VariableWrapper) {
                ((VariableWrapper)variableWrapper).setDecorated(rValue);
            }
        }
        
        return lValue;
    }

    /**
     * Looks only at the last element reached by the backward iterator; an empty graph yields
     * false.
     */
    private static boolean isLastGraphElementDeclarationOfGivenLValue(IRWCfg subCfg, ILValue value) {
        FlowGraphIterator backwardIterator = subCfg.backwardIterator();
        if (backwardIterator.hasNext()) {
            IControlFlowElement lastElement = backwardIterator.next();
            return (lastElement instanceof ISingleDefinition) && 
                UCfeFlags.testFlag(lastElement, UCfeFlags.DECLARATION) && 
                value.equals(((ISingleDefinition) lastElement).getDefinedVariable());
        } else {
            return false;
        }
    }

    /**
     * Always creates a declaration, and marks it as a default definition only when the value comes
     * from UnknownValueProvider.
     */
    public static ITyped createDefinition(ICfgBuildingContext ctx, ILValue lValue,
        IValueProvider valueProvider, SourceLocation sourceLocation, IRWCfg subCfg) {
        
        boolean isDefaultDefinition = valueProvider instanceof UnknownValueProvider; 
        subCfg.append(ctx.getBuilder().createDefinition(
            lValue, valueProvider, true, isDefaultDefinition, sourceLocation));
        return lValue;
    }

    /**
     * Always returns an lvalue: a null parse result becomes an unknown value, and any value that
     * is not an lvalue is stored in a new temporary whose variable is returned.
     */
    public static ILValue parseLValue(ICfgBuildingContext ctx, IEdgExprNode exprNode, IRWCfg subCfg) {
        
        ITyped result = ExpressionParser.parse(ctx, exprNode, subCfg);
        if (result == null) {
            result = ExpressionParser.getUnknownTypedValue(exprNode, ctx, subCfg, null, "Get null from parser"); //$NON-NLS-1$
        }
        if (!(result instanceof ILValue)) {
            result = (ITyped)UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), result.getType(), result, null, subCfg);
        }
        return (ILValue) result;
    }

    /**
     * Models dereferencing; the expression must have pointer, by-ref or array type, and for a
     * temporary defined just before, the defining arithmetic is folded into a direct access.
     */
    public static ITyped applyIndirectOperation(ICfgBuildingContext ctx, ITyped expression, IRWCfg subCfg) 
        throws InternalGraphCreationException {

        IModelGeneralType expressionType = expression.getType();
        if (!UModelGeneralType.isPointerOrByRef(expressionType) && !expressionType.isArray()) {
            throw new InternalGraphCreationException("Expression type is not a pointer or an array"); //$NON-NLS-1$
        }
        
        ITyped result = null;
        if (expression instanceof TemporaryVariable) {
            TemporaryVariable tmpVariable = (TemporaryVariable) expression;
            IDefinition definition = null;
            // Only the first definition among the terminals is examined; the loop stops there
            // whether or not it defines this temporary.
            for (IPossibleTerminal terminal : subCfg.getTerminalsCollection()) {
                if (terminal instanceof IDefinition) {
                    if (terminal instanceof ISingleDefinition &&
                            tmpVariable.equals(((ISingleDefinition) terminal).getDefinedVariable())) {
                        definition = (IDefinition)terminal;
                    }
                    break;
                }
            }
            if (definition != null) {
                IExpression value = definition.getDefiningExpression();
                if (value instanceof OperatorExpression) {
                    OperatorExpression operatorExpression = (OperatorExpression) value;
                    Operator operator = operatorExpression.getOperator();
                    ITyped firstOperand = (ITyped) operatorExpression.getValues()[0];
                    IModelGeneralType firstOperandType = firstOperand.getType();
                    
                    // Pointer arithmetic on a pointer or array becomes an element access: for tmp
                    // = a + 2, *tmp yields a[2] rather than a dereference of tmp.
                    if (UOperator.isAnyOf(operator, UOperator.POINTER_ARITHMETICS_OPERATORS) && 
                            (firstOperandType.isArray() || UModelGeneralType.isPointerOrByRef(firstOperandType))) {
                        result = createArrayElementAccess(ctx, (ILValue)firstOperand,
                                (ITyped) operatorExpression.getValues()[1], subCfg);
                    } else if (operator == UnaryOperator.ADDRESS) {
                        result = firstOperand;
                    }
                    
                    // Once folded, the temporary's definition and the temporary itself are
                    // removed; if the removal fails, the fold is dropped and a plain dereference
                    // of the temporary is used.
                    if (result != null) {
                        try {
                            USubCfg.removeCfe(subCfg, (ControlFlowElement) definition);
                            ((ChangeableLocalScope)tmpVariable.getScope()).removeVariable(tmpVariable);
                        } catch (USubCfg.CfeRemovalException e) {
                            Logger.INSTANCE.warn(e);
                            result = null;
                        }
                    }
                }
            }
            if (result == null) {   
                result = PointerDeref.get((TemporaryVariable) expression);
            }
        } else if (expression instanceof ILValue) {
            result = PointerDeref.get((ILValue) expression);
        } else if (expression instanceof UnknownTypedValue) {
            result = new UnknownTypedValue(UModelGeneralType.getArrayElementType(expressionType));
        } else {
            throw new InternalGraphCreationException("Cannot apply indirect operation: expression is not supported"); //$NON-NLS-1$
        }
        
        return result;
    }

    /**
     * Returns a value of the requested type, appending a cast temporary only when a conversion is
     * needed.
     */
    public static ITyped createCastExpression(ICfgBuildingContext ctx, IModelGeneralType type, ITyped expression,
            SourceLocation sourceLocation, IRWCfg subCfg) {
        IModelGeneralType expressionType = expression.getType();

        // Pointer to by-ref and by-ref to pointer always get an explicit cast, even when the two
        // types have the same binary layout.
        if (
            ((expressionType.isPointer()) && (type.isByRef())) ||
            ((expressionType.isByRef()) && (type.isPointer()))
        ) {
            return createCastExpression0(ctx, type, expression, sourceLocation, subCfg);
        } else if (compareTypesByBinaryStructure(type, expressionType) || 
                compareTypesByBinaryStructure(type, CppLanguage.VOID_TYPE) ||
                (UModelGeneralType.isPointerOrByRef(expressionType) || expressionType.isArray()) &&
                    compareTypesByBinaryStructure(type, CppLanguage.VOID_TYPE.getPointerType())) {
            // No element is created when the types match in binary layout, when the target is
            // void, or when a pointer, reference or array is cast to void*; the && binds only to
            // that last alternative.
            return expression;
        } else {
            return createCastExpression0(ctx, type, expression, sourceLocation, subCfg);
        }
    }

    /**
     * Typedefs, const, volatile and atomic are ignored on both sides; when the binary comparison
     * fails, the types still match if both have element types and those element types match,
     * checked by recursion.
     */
    public static boolean compareTypesByBinaryStructure(IModelGeneralType type1, IModelGeneralType type2) {
        type1 = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type1);
        type2 = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type2);
        if (CppTypeComparator.BINARY_COMPARATOR.compare(type1, type2)) {
            return true;
        }
        IModelGeneralType elementType1 = UModelGeneralType.getArrayElementType(type1);
        IModelGeneralType elementType2 = UModelGeneralType.getArrayElementType(type2);
        return elementType1 != null && elementType2 != null && compareTypesByBinaryStructure(elementType1, elementType2); 
    }

    /**
     * Like the binary check, but strips only const and accepts any type converted to void; the
     * second argument is the target type.
     */
    public static boolean convertibleType(IModelGeneralType type1, IModelGeneralType type2) {
        type1 = UModelGeneralType.stripConst(type1);
        type2 = UModelGeneralType.stripConst(type2);
        if (CppLanguage.VOID_TYPE.equals(type2) || CppTypeComparator.BINARY_COMPARATOR.compare(type1, type2)) {
            return true;
        }
        IModelGeneralType elementType1 = UModelGeneralType.getArrayElementType(type1);
        IModelGeneralType elementType2 = UModelGeneralType.getArrayElementType(type2);
        return elementType1 != null && elementType2 != null && convertibleType(elementType1, elementType2); 
    }

    /**
     * True only for a constructor-kind dynamic initializer whose constructor is a copy constructor
     * with an implied source; a missing constructor part yields false.
     */
    public static boolean isCopyConstructorWithImplicitParameter(IEdgDynamicInit initializer) {
        IEdgDynamicInitVariantConstructor constructor = initializer.getConstructor();
        return (initializer.getKind() == a_dynamic_init_kind_tag.dik_constructor.swigValue()) && 
                constructor != null &&
                constructor.getIs_copy_constructor_with_implied_source();
    }
    
    /**
     * Parses 'runtime' sizeof. 
     * For arrays or primitive values it returns components that can be calculated in 'runtime'.
     */
    public static ITyped parseRuntimeSizeof(
        ICfgBuildingContext ctx, IModelGeneralType type, ITyped expression, 
        SourceLocation sourceLocation, IRWCfg subCfg) {
        
        // The result is typed with the requested type, not the expression's type.
        IModelGeneralType expressionType = expression.getType();
        if (expressionType.isPrimitive() || UModelGeneralType.isPointerOrByRef(expressionType)) {
            // Primitive and pointer or reference operands have a fixed size, returned as a
            // constant.
            return IntegerConstant.get(type, BigInteger.valueOf(expressionType.getSize()));
        } else if (expression.getType().isArray() && (expression instanceof ILValue)) {
            // For an array lvalue, the size is its length times the size of element 0, computed
            // recursively, so nested arrays produce a chain of multiplication temporaries.
            ITyped arrayLength = new ArrayLengthAccess(type, (ILValue) expression);
            ITyped componentSizeExpression = parseRuntimeSizeof(
                ctx, type, ArrayElementAccess.get((ILValue)expression, IntegerConstant.get(type, BigInteger.ZERO)), 
                sourceLocation, subCfg);
            // This is a reference comparison against the constant returned by IntegerConstant.get
            // for 1; when it matches, the length alone is the size and no multiplication temporary
            // is created.
            if (componentSizeExpression == IntegerConstant.get(type, BigInteger.ONE)) {
                return arrayLength;
            }
            // Otherwise a temporary holding length times element size is appended; for an array of
            // 4-byte elements this is tmp = length * 4.
            return (ITyped)UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), type,
                    new BinaryOperatorExpression(BinaryOperator.TIMES, arrayLength, componentSizeExpression),
                    sourceLocation, subCfg);
        } else {
            // Any other expression gives an unknown value and an appended unprocessed-code
            // element.
            return createUnknownTypedValue(ctx, subCfg, type, "runtime sizeof is not supported for expressions"); //$NON-NLS-1$
        }
    }

    /**
     * Returns field access expression from a model field with a given model type.
     */
    public static FieldAccess getInstanceField(IModelField modelField, IModelGeneralType fieldType,
            ILValue parent) {
        
        // When the field's own type matches the requested type fully, the field is used as is;
        // otherwise a decorator reports the requested type as the field's type.
        if (CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED.compare(modelField.getGeneralType(), fieldType)) {
            return FieldAccess.getInstanceFieldAccess(modelField, parent);
        } else {
            return FieldAccess.getInstanceFieldAccess(
                new GraphProducer.TypedModelFieldDecorator(modelField, fieldType), parent);
        }
    }

    /**
     * Matches a simple assignment to a static variable initialization guard, the counterpart of
     * isStaticInitGuard.
     */
    public static boolean isGuardDefinition(IControlFlowElement cfe) {
        return (cfe instanceof ISimpleAssignment) &&
            ((ISimpleAssignment) cfe).getDefinedVariable() instanceof StaticVariableInitializationGuard;
    }

    /**
     * @param method model of the actual method.
     * @param declaredMethod the declaring method (base/protocol) of the actual method.
     */
    public static MethodParameterScope createMethodParameterScope(IModelMethod method, IModelMethod declaredMethod) {     
        // Parameter types that AbstractCppModelType passes by reference become by-ref types
        // carrying L_FLAG_PASSED_BY_FAKE_REF; all other parameter types are kept unchanged with no
        // flags.
        MethodParameterScope result = new MethodParameterScope(
            method, 
            new MethodParameterScope.MethodParametersFactory(declaredMethod) {
                protected IModelGeneralType convertParameterType(IModelGeneralType type) {
                    return AbstractCppModelType.passParameterByRef(type) ? type.getByRefType() : type;
                }
                
                protected long getParameterFlags(IModelGeneralType type) {
                    return AbstractCppModelType.passParameterByRef(type) ? UFlags.L_FLAG_PASSED_BY_FAKE_REF : 0;
                }
            }
        );
        return result;
    }

    /**
     * Returns null for a null statement; otherwise the block range runs from the statement's start
     * position to its end position.
     */
    static IExceptionBlockSourceRangeProvider createBlockRangeProvider(ICfgBuildingContext ctx, IEdgStatement statement) {
        if (statement == null) {
            return null;
        }
        CppSourceRangeFactory rangeFactory = ctx.getRangeFactory();
        return new ExceptionBlockSourceRangeProvider(
            rangeFactory.getSourceLocation(statement.getPosition()),
            rangeFactory.getSourceLocation(statement.getEnd_position()));
    }

    static ILValue createMethodCall(ICfgBuildingContext ctx, 
                                ITyped targetObject, IRWCfg targetObjectCfg, ICppModelMethod targetMethod,
                                IEdgExprNode args, SourceLocation sourceLocation, IRWCfg subCfg, 
                                boolean bAreOverridenTargetsAllowed, ILValue lhs,
                                Collection<ITyped> implicitParameters,
                                boolean bCompilerGenerated) throws LanguageModelException {
        // Implicit parameters come first in the list, ahead of the explicit arguments added by
        // addParameters.
        Collection<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
        CfgBuilder builder = ctx.getBuilder();
        if (implicitParameters != null) {
            parameters.addAll(implicitParameters);
        }
        final ILValue definedVariable;
        // Without a caller-supplied lhs, the result goes to a new temporary, or to null when the
        // target returns void.
        if (lhs == null) {
            definedVariable = createTmpVarForResult(builder, targetMethod);
        } else {
            definedVariable =  lhs;
        }
        // The call declares its result when that is a temporary, or when the method flags say the
        // value is returned by copy constructor.
        boolean bDeclaration = definedVariable instanceof TemporaryVariable ||
            UFlags.isValueReturnedByCCtor(targetMethod.getFlags());
        
        // Argument elements are appended before the target object's graph, so the argument
        // temporaries precede the target object evaluation in the graph.
        addParameters(parameters, targetMethod, args, ctx, subCfg);
        
        if (targetObjectCfg != null) {
            subCfg.append(targetObjectCfg);
        }

        MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(
            targetMethod, targetObject, USimpleExpression.toArray(parameters), definedVariable
        );
        
        // A realloc call is replaced by a branch with a success and a failure call, in place of a
        // single call element.
        if (isCallToReallocFunction(targetMethod)) {
            subCfg.append(createIfStatementForReallocMethod(builder, sourceLocation, bundle, 
                    bDeclaration, bAreOverridenTargetsAllowed));
        } else {
            final MethodCall methodCall = builder.createMethodCall(sourceLocation, bundle, bDeclaration, 
                bAreOverridenTargetsAllowed); 
            if (bCompilerGenerated) {
                UCfeFlags.setFlag(methodCall, UCfeFlags.COMPILER_GENERATED, true);
            }
            subCfg.append(methodCall);
        }
        
        // Both branches return the same variable as definedVariable, which is null only for a void
        // call without an lhs.
        if (lhs != null) {
            return lhs;
        } else {
            return definedVariable;
        }
    }

    /**
     * Models a realloc call as a branch on an unknown value: one path with the
     * successful call, the other with the failed one.
     */
    private static IRWCfg createIfStatementForReallocMethod(
            CfgBuilder builder, SourceLocation sourceLocation, MethodCall.ComponentsBundle bundle, 
            boolean bDeclaration, boolean bAreOverridenTargetsAllowed) {
        
        // The branch condition is an unknown bool, so analysis follows both the success and the
        // failure path.
        Value unknownControlValue =
                UnknownValueProvider.getInstance().getValue(CppLanguage.BOOL_TYPE);
        
        // Two distinct call elements are built from the same bundle; each sits in its own
        // sub-graph and carries only its own success or failure flag.
        MethodCall methodCall = builder.createMethodCall(sourceLocation, bundle, bDeclaration, 
                bAreOverridenTargetsAllowed);  
        IRWCfg subCfgReallocSuccess = new RWCfg(builder);
        UCfeFlags.setFlag(methodCall, UCfeFlags.FUNCTION_SUCCESS, true);
        subCfgReallocSuccess.append(methodCall);
        
        MethodCall functionFailed = builder.createMethodCall(sourceLocation, bundle, bDeclaration, 
                bAreOverridenTargetsAllowed);  
        IRWCfg subCfgReallocFailed = new RWCfg(builder);
        UCfeFlags.setFlag(functionFailed, UCfeFlags.FUNCTION_FAILED, true);
        subCfgReallocFailed.append(functionFailed);

        IRWCfg ifStatement = UCfgBuilder.createIfStatement(
            unknownControlValue, subCfgReallocSuccess, subCfgReallocFailed, builder, null);
        
        return ifStatement;
    }

    /**
     * Matches a free function named realloc with two parameters, declared in the global namespace
     * or in std.
     */
    private static boolean isCallToReallocFunction(IModelMethod method) {
        return method.getDeclaringType() == null && 
                (method.getPackage() == null || "std".equals(method.getPackage().getName())) && //$NON-NLS-1$
                method.getName().equals("realloc") && //$NON-NLS-1$
                method.getParameterGeneralTypes().length == 2;
    }

    private static ITyped createCastExpression0(ICfgBuildingContext ctx, IModelGeneralType type,
            ITyped expression, SourceLocation sourceLocation, IRWCfg subCfg) {
        
        // An unknown input gives an unknown value of the target type rather than a cast, but a
        // temporary is still defined in both cases.
        IExpression operatorExpression = expression instanceof UnknownTypedValue 
                ? UnknownValueProvider.getInstance().getValue(type)
                : new CastOperatorExpression(expression, type);
        
        return (ITyped)UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), type, operatorExpression, sourceLocation, subCfg);
    }

    /**
     * Flags the {@link ControlFlowElement}s whose start line lies in a functional or plain macro use. 
     */
    private static void markMacroCfes(IRWCfg subCfg, ParseContext context) {        
        ControlFlowElement cfe;
        SourceLocation modelRange;
        MacrosData macrosData;

        // Visits every element of the graph; elements without a source location cannot be matched
        // to a macro line and are skipped.
        FlowGraphForwardAllIterator iterator = FlowGraphForwardAllIterator.iterator(subCfg);
        for (; iterator.hasNext();) {
            cfe = (ControlFlowElement)iterator.next(); 
                        
            modelRange = cfe.getSourceLocation();
            if (modelRange == null) {
                continue;
            }

            // The parse context must hold a MacrosData under MACROS_DATA whenever the graph has an
            // element with a location.
            macrosData = (MacrosData)context.getProperty("MACROS_DATA"); //$NON-NLS-1$
            // The two flags are checked independently against the element's file and start line,
            // so one element can carry both.
            if (macrosData.isInFunctionalMacroUseLine(modelRange.getFile(), modelRange.getStartLine())) {
                UCfeFlags.setFlag(cfe, UCfeFlags.MACROS, true);
            }
            if (macrosData.isInPlainMacroUseLine(modelRange.getFile(), modelRange.getStartLine())) {
                UCfeFlags.setFlag(cfe, UCfeFlags.MACROS_PLAIN, true);
            }
        }
    }
    
    /**
     * Pairs the builder's parameters with the routine's parameter list by position, stopping at
     * whichever is shorter; without routine data nothing is registered.
     */
    private static void parseParameters(ICfgBuildingContext ctx, IEdgScope scope) {
        CfgBuilder builder = ctx.getBuilder();
        IParameter[] aParameters = builder.getParameters();
        IEdgScopeVariantRoutine routine = scope.getRoutine();
        
        if (routine == null) {
            return;
        }
        
        IEdgVariable edgParameter = routine.getParameters();
        for (int i = 0; (i < aParameters.length) && (edgParameter != null); ++i, edgParameter = edgParameter.getNext()) {
            INamedVariable parameter = (INamedVariable)aParameters[i];
            ctx.putVariable(edgParameter, parameter);
            if (parameter instanceof Parameter) {
                IEdgType edgType = edgParameter.getType();
                // An rvalue reference parameter appears as a pointer-kind type with the
                // rvalue-reference flag set, and only Parameter instances are marked.
                if (edgType != null && edgType.getKind() == a_type_kind_tag.tk_pointer.swigValue()) {
                    IEdgTypeVariantPointer edgPointerType = edgType.getPointer();
                    if (edgPointerType != null && edgPointerType.getIs_rvalue_reference()) {
                        ((Parameter)parameter).setPassedByRValueReference();
                    }
                }
            }
        }
    }

    /**
     * Returns null for void methods, so no result variable is defined.
     */
    private static ILValue createTmpVarForResult(CfgBuilder builder, ICppModelMethod targetMethod) {
        IModelGeneralType resultType = targetMethod.getReturnGeneralType();
        if (resultType.isVoid()) {
            return null;
        }
        return builder.createTemporaryVariable(resultType);
    }

    private static boolean isStaticInitGuard(IControlFlowElement cfe) {
        return (cfe instanceof IfStatement) &&
            ((IfStatement) cfe).getControlValue() instanceof StaticVariableInitializationGuard;
    }

    /**
     * Merges back-to-back static initialization guards: when guard if B is reached from a NoOp
     * that follows guard if A, and from a guard definition, A takes over B's guard and B is
     * removed.
     */
    private static void mergeStaticVariableInitGuards(ICfgBuildingContext context, IRWCfg subCfg) {
        ControlFlowElement leader = subCfg.getLeader();
        if (leader == null) {
            return;
        }
        // Worklist walk from the leader; each element is processed once, in no fixed order,
        // because the pending elements are kept in a HashSet.
        Set<IControlFlowElement> visitedCfes = new HashSet<IControlFlowElement>();
        Set<IControlFlowElement> notVisitedCfes = new HashSet<IControlFlowElement>();
        notVisitedCfes.add(leader);
        while (notVisitedCfes.size() > 0) {
            Iterator<IControlFlowElement> iterator = notVisitedCfes.iterator();
            IControlFlowElement cfe = iterator.next();
            iterator.remove();
            
            if (visitedCfes.contains(cfe)) {
                continue;
            }
            visitedCfes.add(cfe);
            
            // Successors are queued before the guard test, so the walk covers the whole graph
            // whatever the current element is.
            Collection<IControlFlowElement> nextCfes = new HashSet<IControlFlowElement>(
                    Arrays.asList(cfe.getPossibleNextFlowElements()));
            nextCfes.removeAll(visitedCfes);
            notVisitedCfes.addAll(nextCfes);
            if (!isStaticInitGuard(cfe)) {
                continue;
            }
            IfStatement ifCfe = (IfStatement) cfe;
            IControlFlowElement[] previousElements = ifCfe.getPreviousFlowElements();
            NoOp noop = null;
            // The pattern needs exactly two predecessors, one of them a NoOp; with any other
            // predecessor count the element is skipped.
            if (previousElements.length == 2) {
                if (previousElements[0] instanceof NoOp) {
                    noop = (NoOp)previousElements[0];
                } else if (previousElements[1] instanceof NoOp) {
                    noop = (NoOp)previousElements[1];
                }
            }
            if (noop == null) {
                continue;
            }
            // The NoOp's first predecessor must itself be a guard if, which becomes A for the
            // merge.
            IControlFlowElement tempCfe = noop.getPreviousFlowElements()[0];
            if (!isStaticInitGuard(tempCfe)) {
                continue;
            }
            IfStatement prevCfe = (IfStatement) tempCfe;
            Definition previousGuardDefinition;
            // The other predecessor must be a guard definition; it is the definition removed
            // below.
            if (isGuardDefinition(previousElements[0])) {
                previousGuardDefinition = (Definition) previousElements[0];
            } else if (isGuardDefinition(previousElements[1])) {
                previousGuardDefinition = (Definition) previousElements[1];
            } else {
                continue;
            }
            ControlFlowElement thenCfe = (ControlFlowElement) ifCfe.getThenFlowElement();
            ControlFlowElement elseCfe = (ControlFlowElement) ifCfe.getElseFlowElement();
            // The guard definition now leads straight to B's then-branch, bypassing B.
            previousGuardDefinition.setNextFlowElement(thenCfe);
            ((MethodCfgBuildingContext)context).removeInitGuardVariable((ISimpleLValue) prevCfe.getControlValue());
            prevCfe.setControlValue(ifCfe.getControlValue());
            // B's then-successor is replaced by its else-successor before B and the guard
            // definition are removed from the graph.
            ifCfe.replaceNextFlowElement(thenCfe, elseCfe);
            try {
                USubCfg.removeCfe(subCfg, previousGuardDefinition);
                USubCfg.removeCfe(subCfg, ifCfe);
                // Removed elements are taken off the worklist so the walk does not process them.
                notVisitedCfes.remove(previousGuardDefinition);
                notVisitedCfes.remove(elseCfe);
            } catch (USubCfg.CfeRemovalException e) {
                Logger.INSTANCE.warn(e);
            }
        }
    }

    /**
     * Never returns null: a missing message falls back to the exception's class name.
     */
    private static String getExceptionText(Throwable e) {
        String message = e.getMessage();
        if (message != null) {
            return message;
        }
        return e.getClass().getName();
    }

    /**
     * A field decorator that reports a different general type than the wrapped field, used when an
     * access needs the field under another type.
     */
    public static final class TypedModelFieldDecorator extends ModelFieldDecorator {
        
        private static final long serialVersionUID = -3865401013547031983L;

        /**
         * Held as a model id, so the type can be stored by id and resolved back with getModel.
         */
        private final IModelId<IModelGeneralType> _typeId;
        
        TypedModelFieldDecorator(IModelField field, IModelGeneralType type) {
            super(field);
            _typeId = ModelIdFactory.getModelIdentifier(type);
        }
        
        
        /**
         * Recreates the decorator through the given creation processor.
         */
        public TypedModelFieldDecorator(
            ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
            
            // Reads back the "GeneralType" entry written by processElement, restoring the type id
            // saved with the field.
            super(elementCreationProcessor, sKey);
            _typeId = elementCreationProcessor.getModel("GeneralType"); //$NON-NLS-1$
        }
        
        
        @Override
        public IModelGeneralType getGeneralType() {
            return _typeId.getModel();
        }


        @Override
        public int hashCode() {
            // Hashes only the wrapped field; this stays consistent with equals because equal
            // decorators always have equal wrapped fields.
            return getDecoratedField().hashCode();
        }


        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TypedModelFieldDecorator)) {
                return false;
            }
            TypedModelFieldDecorator otherField = (TypedModelFieldDecorator) obj;
            // Two decorators are equal only when both the wrapped field and the overriding type
            // match under the full comparator.
            return getDecoratedField().equals(otherField.getDecoratedField()) &&
                    CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED.compare(_typeId.getModel(), 
                            ((TypedModelFieldDecorator)obj)._typeId.getModel());
        }


        @Override
        protected String calculateUniqueKey() {
            // The type id is appended to the wrapped field's key before hashing, so the same field
            // under two types gets two keys.
            StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
            sb.append(_typeId.getId());
            return LangKeyGenUtil.hashLanguageElement(sb.toString());
        }


        @Override
        public void processElement(ILanguageElementProcessor languageElementProcessor) {
            super.processElement(languageElementProcessor);
            // Writes the type id under "GeneralType" for the creation constructor to read back,
            // and queues the type model so it is processed as well.
            languageElementProcessor.processString("GeneralType", _typeId.getId()); //$NON-NLS-1$
            languageElementProcessor.addToProcessingStack(_typeId.getModel());
        }
        
        
    }
    
}
