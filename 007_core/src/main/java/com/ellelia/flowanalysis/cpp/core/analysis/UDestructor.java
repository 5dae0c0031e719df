/*
 * Builds the graph pieces that model C++ object destruction. After an object or temporary is
 * constructed, a try block is opened. When its lifetime ends, the destructor call is appended in a
 * finally block and that try block is left. Named variables are resolved through the building
 * context, while temporaries are looked up in the context's temporary table and removed from it
 * once their destruction is emitted or found unnecessary. Temporaries built inside a conditional
 * expression use a boolean guard instead: initializeConditionalTemporaryGuards opens their try
 * blocks and sets each guard to false up front, construction sets the guard to true, and the
 * destructor runs only under that guard.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_object_lifetime_kind_tag;

public final class UDestructor {

    private UDestructor() {
    }

    /**
     * Opens the try block that the later destruction of this object closes. Cleanups for partially
     * constructed aggregates open nothing here, and
     * internalParseLifetimeObjectsDestructionsIfNeeded skips them as well, so each try block stays
     * paired with one leave.
     */
    public static void enterTryBlockForLifetimeObjectIfNeeded(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit,
        IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException {
        if (dynamicInit.getDestruction_is_for_partially_constructed_aggregate()) {
            return;
        }

        final IEdgObjectLifetime dynamicInitLifetime = dynamicInit.getLifetime();
        // All four parts present means a named variable with a known destruction; anything else is
        // handled as a temporary.
        if (dynamicInitLifetime != null &&
            dynamicInit.getDestructor() != null && dynamicInitLifetime.getDestructions() != null &&
            dynamicInit.getVariable() != null) {
            INamedVariable var = context.getVariable(dynamicInit.getVariable());
            // globals are not destroyed in the local graph
            if (!(var instanceof GlobalVariable)) {
                subCfg.enterTryBlock(null);
            }
        } else {
            enterTryBlockForTemporaryLifetime(context, dynamicInit, subCfg);
        }
    }

    /**
     * A temporary that has a destructor but no lifetime with a destruction list is dropped from
     * the context, so no later destruction step finds it and no unmatched try block is opened.
     */
    public static void enterTryBlockForTemporaryLifetime(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit,
        IRWCfg subCfg)
        throws LanguageModelException {
        if (!shouldSkipTemporaryDestruction(context, dynamicInit)) {
            if (dynamicInit.getLifetime() != null && dynamicInit.getDestructor() != null &&
                dynamicInit.getLifetime().getDestructions() != null) {
                enterTryBlockAfterDynamicInit(context, dynamicInit, subCfg);
            } else {
                context.removeTemporary(dynamicInit);
            }
        }
    }

    /**
     * Same as enterTryBlockForTemporaryLifetime without the lifetime check, so the caller must
     * know the temporary will be destroyed later.
     */
    public static void enterTryBlockForTemporaryLifetime2(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit,
        IRWCfg subCfg)
        throws LanguageModelException {
        if (!shouldSkipTemporaryDestruction(context, dynamicInit)) {
            enterTryBlockAfterDynamicInit(context, dynamicInit, subCfg);
        }
    }

    /**
     * Temporaries that have a lifetime are destroyed when that lifetime's destruction list is
     * walked, so only lifetime-less ones are destroyed here; this avoids a second destructor call.
     */
    public static void parseReturnTemporary(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit,
        IRWCfg subCfg)
        throws GraphCreationException, LanguageModelException {
        if (dynamicInit == null) {
            return;
        }

        if (dynamicInit.getLifetime() != null) {
            return;
        }

        parseTemporaryDestructionInternal(context, subCfg, dynamicInit);
    }

    public static void parseLifetimeObjectsDestructionsIfNeeded(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        IEdgObjectLifetime lifetime)
        throws GraphCreationException, LanguageModelException {
        parseLifetimeObjectsDestructionsIfNeeded(context, subCfg, lifetime, false);
    }

    /**
     * Child lifetimes of the block-after-label kind are destroyed first, recursively, and the
     * lifetime's own destruction list follows unless onlyChildLifetimes is set.
     */
    public static void parseLifetimeObjectsDestructionsIfNeeded(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        IEdgObjectLifetime lifetime,
        boolean onlyChildLifetimes)
        throws GraphCreationException, LanguageModelException {

        if (lifetime != null && lifetime.getHas_block_after_label_child_lifetime()) {
            IEdgObjectLifetime childLifetime = lifetime.getChild_lifetime();
            while (childLifetime != null) {
                if (childLifetime.getKind() == an_object_lifetime_kind_tag.olk_block_after_label.swigValue()
                    && !context.isDestructorAlreadyAdded(childLifetime)) {
                    // Marking before recursing means reaching the same child lifetime again, such
                    // as on a later call, emits its destructors only once.
                    context.setDestructorAlreadyAdded(childLifetime);
                    parseLifetimeObjectsDestructionsIfNeeded(context, subCfg, childLifetime);
                }
                childLifetime = childLifetime.getNext();
            }
        }

        if (!onlyChildLifetimes) {
            internalParseLifetimeObjectsDestructionsIfNeeded(context, subCfg, lifetime);
        }
    }

    /**
     * Two conditional temporaries in the list give two try blocks and two guards, for example
     * DestructionGuard_3 and DestructionGuard_4, both defined as false. The first pass opens all
     * the try blocks and the second defines the guards.
     */
    public static void initializeConditionalTemporaryGuards(
        ICfgBuildingContext context,
        IEdgObjectLifetime lifetime,
        IRWCfg subCfg) {
        if (lifetime == null) {
            return;
        }

        for (IEdgDynamicInit dynamicInit = lifetime.getDestructions(); dynamicInit != null;
             dynamicInit = dynamicInit.getNext_in_destruction_list()) {
            if (isConditionalTemporaryInit(dynamicInit)) {
                subCfg.enterTryBlock(null);
            }
        }
        for (IEdgDynamicInit dynamicInit = lifetime.getDestructions(); dynamicInit != null;
             dynamicInit = dynamicInit.getNext_in_destruction_list()) {
            if (isConditionalTemporaryInit(dynamicInit)) {
                final CfgBuilder builder = context.getBuilder();
                // The context counter gives each guard a distinct name within the graph being
                // built.
                final LocalVariable guard = builder.createLocalVariable(
                    CppLanguage.get().getPrimitiveBoolean(),
                    "DestructionGuard_" + context.getNextConditionalTemporaryDestructionGuardNumber(), 0L);
                subCfg.append(builder.createDefinition(
                    guard, UConstant.get(false, builder.getLanguageDialect()), true));
                // Storing the guard lets enterTryBlockAfterDynamicInit set it and
                // createDestructorCallAndLeaveTryBlock test it for the same dynamic init.
                context.storeConditionalTemporaryDestructionGuard(dynamicInit, guard);
            }
        }
    }

    /**
     * An array object gets one call to an artificial array finalizer built from the element
     * destructor, with the array as its only argument. Any other object gets a direct destructor
     * call through GraphProducer.
     */
    public static void appendDestructorCall(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        ITyped object,
        ICppModelMethod destructorMethod)
        throws GraphCreationException, LanguageModelException {
        if (object.getType().isArray()) {
            final MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(
                UArtificialMethodsFactory.getArrayFinalizer(object.getType(), destructorMethod,
                    context.getParseContext()),
                null, new ISimpleExpression[]{object}, null);
            subCfg.append(context.getBuilder().createMethodCall(null, bundle, false));
        } else {
            GraphProducer.createMethodCall(context, object, null, destructorMethod, null, null, subCfg, false, null, null,
                false
            );
        }
    }

    /**
     * Returns false only when a temporary is registered, its type has a destructor, and the init
     * is not a constructor init. In every other case the temporary is also removed from the
     * context, so skipping doubles as cleanup.
     */
    private static boolean shouldSkipTemporaryDestruction(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit)
        throws LanguageModelException {
        final TemporaryVariable temporary = context.getTemporary(dynamicInit);
        if (temporary != null && getDestructor(temporary.getType()) != null &&
            !dynamicInit.getIs_constructor_init()) {
            return false;
        } else {
            context.removeTemporary(dynamicInit);
            return true;
        }
    }

    /**
     * Simple types use their own destructor, and arrays with a simple component use the
     * component's destructor. Null is returned for a null type, for an array whose component is
     * not simple, and for other types.
     */
    public static ICppModelMethod getDestructor(IModelGeneralType type) {
        if (type != null) {
            if (type.isSimple()) {
                return getDestructor(type.getSimpleType());
            } else if (type.isArray() && type.getComponentType().isSimple()) {
                return getDestructor(type.getComponentType().getSimpleType());
            }
        }

        return null;
    }

    private static ICppModelMethod getDestructor(IModelType type) {
        // The cast requires every simple type reaching here to be a C++ model type.
        return (ICppModelMethod) ((AbstractCppModelType)type).getDestructor();
    }

    /**
     * These are the entries that received a guard and a try block in
     * initializeConditionalTemporaryGuards, so every later check must use this same test.
     */
    private static boolean isConditionalTemporaryInit(IEdgDynamicInit dynamicInit) {
        if (dynamicInit.getIs_freeing_of_storage_on_exception()) {
            return false;
        }
        return dynamicInit.getHas_temporary_lifetime() && dynamicInit.getInside_conditional_expression();
    }

    /**
     * A conditional temporary's try block was already opened by
     * initializeConditionalTemporaryGuards, so construction only flips its guard to true; other
     * temporaries open their try block here.
     */
    private static void enterTryBlockAfterDynamicInit(
        ICfgBuildingContext context,
        IEdgDynamicInit dynamicInit,
        IRWCfg subCfg) {
        if (dynamicInit.getInside_conditional_expression()) {
            // mark the temporary as constructed so its destructor runs later
            LocalVariable guard = context.getConditionalTemporaryDestructionGuard(dynamicInit);
            final CfgBuilder builder = context.getBuilder();
            subCfg.append(builder.createDefinition(guard, builder.getBooleanTrue(), false));
        } else {
            subCfg.enterTryBlock(null);
        }
    }

    /**
     * Walks the destruction list in order. Named non-global variables use the destructor recorded
     * on the dynamic init, while entries without a variable go through temporary handling.
     * Partial-aggregate entries are skipped because they opened no try block.
     */
    private static void internalParseLifetimeObjectsDestructionsIfNeeded(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        IEdgObjectLifetime lifetime)
        throws GraphCreationException, LanguageModelException {

        if (lifetime == null) {
            return;
        }

        for (IEdgDynamicInit dynamicInit = lifetime.getDestructions(); dynamicInit != null;
             dynamicInit = dynamicInit.getNext_in_destruction_list()) {
            if (!dynamicInit.getDestruction_is_for_partially_constructed_aggregate()) {
                if (dynamicInit.getVariable() != null) {
                    INamedVariable object = context.getVariable(dynamicInit.getVariable());
                    if (!(object instanceof GlobalVariable)) {
                        createDestructorCallAndLeaveTryBlock(context, subCfg, dynamicInit, object,
                            CppMethodFactory.getMethod(dynamicInit.getDestructor(), context.getParseContext()));
                    }
                } else {
                    parseTemporaryDestructionInternal(context, subCfg, dynamicInit);
                }
            }
        }
    }

    /**
     * The temporary is removed before the call is emitted so that no later pass destroys it again.
     */
    private static void parseTemporaryDestructionInternal(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        IEdgDynamicInit dynamicInit)
        throws GraphCreationException, LanguageModelException {
        final TemporaryVariable object = context.getTemporary(dynamicInit);
        if (object != null) {
            ICppModelMethod destructor = getDestructor(object.getType());
            if (destructor != null) {
                context.removeTemporary(dynamicInit);
                createDestructorCallAndLeaveTryBlock(context, subCfg, dynamicInit, object, destructor);
                return;
            }
        }

        // No destructor is emitted, but a conditional temporary's try block from
        // initializeConditionalTemporaryGuards is still open and must be closed here.
        if (isConditionalTemporaryInit(dynamicInit)) {
            subCfg.removeOrLeaveTryBlock();
        }
    }

    /**
     * Enters the finally part of the try block opened at construction, emits the destructor call,
     * and then leaves the try block.
     */
    private static void createDestructorCallAndLeaveTryBlock(
        ICfgBuildingContext context,
        IRWCfg subCfg,
        IEdgDynamicInit dynamicInit,
        ITyped object,
        ICppModelMethod destructorMethod)
        throws GraphCreationException, LanguageModelException {
        subCfg.enterFinallyBlock(null);
        if (dynamicInit.getInside_conditional_expression()) {
            // destroy only if the guard shows the temporary was constructed
            LocalVariable guard = context.getConditionalTemporaryDestructionGuard(dynamicInit);
            final CfgBuilder cfgBuilder = context.getBuilder();
            // The call is built in a separate graph so that it can become the body of an if on the
            // guard; it then runs only on paths where the temporary was constructed.
            final IRWCfg destructionCfg = new RWCfg(cfgBuilder);
            appendDestructorCall(context, destructionCfg, object, destructorMethod);
            subCfg.append(
                UCfgBuilder.createIfStatement(guard, destructionCfg, null, cfgBuilder, null));
        } else {
            appendDestructorCall(context, subCfg, object, destructorMethod);
        }
        subCfg.leaveTryBlock();
    }

}
