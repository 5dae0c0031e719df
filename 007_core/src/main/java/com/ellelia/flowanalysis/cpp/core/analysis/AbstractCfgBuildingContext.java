/*
 * Holds the mutable state used while one EDG scope is turned into a control-flow graph: the
 * mapping from parser variables to model variables, a stack of entered scopes, temporaries and
 * stored values keyed by dynamic initializers, destruction guards and their counter, cached
 * variable wrappers, and a stack of "return an address" flags. Variable declarations flow from
 * parseVariableDeclarations through parseVariables into createVariable, which computes the name,
 * type and flags and hands them to the subclass's createVariable overload. The scope and flag
 * stacks rely on callers pairing each push or enter with a matching pop or leave.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_storage_class_tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public abstract class AbstractCfgBuildingContext implements ICfgBuildingContext
{
    /**
     * Filled by parseVariables through putVariable; getVariable returns null for any parser
     * variable that was never registered or whose creation failed.
     */
    private final Map<IEdgVariable, INamedVariable> _variableMap = new HashMap<IEdgVariable, INamedVariable>();
    private final EdgWrappers.IEdgScope _outerScope;
    /**
     * Used as a stack whose last element is the current scope; enterScope and leaveScope must be
     * called in matched pairs.
     */
    private final ArrayList<IEdgScope> _scopes = new ArrayList<IEdgScope>();
    
    /**
     * Records lifetimes whose destructors were already inserted, so they are not inserted a second
     * time.
     */
    private final Set<IEdgObjectLifetime> _lifetimesForBlockAfterLabelsWithInsertedDestructors = new HashSet<IEdgObjectLifetime>();
    /**
     * Holds at most one temporary per dynamic initializer; temporaryAdded never replaces an
     * existing entry.
     */
    private final Map<IEdgDynamicInit, TemporaryVariable> _temporaries = new HashMap<IEdgDynamicInit, TemporaryVariable>();
    private final Map<IEdgDynamicInit, ILValue> _dynamicInitVars = new HashMap<IEdgDynamicInit, ILValue>(); //the values can be of any ILValue type
    private final Map<IEdgDynamicInit, LocalVariable> _conditionalInitGuards = new HashMap<IEdgDynamicInit, LocalVariable>();
    /**
     * Next guard number to hand out; starts at 0 and only grows.
     */
    private int _lastConditionalTemporaryDestructionGuard = 0;
    /**
     * Cache that makes wrap0 return the same wrapper instance each time it is given the same
     * lvalue.
     */
    private final Map<ISimpleLValue, VariableWrapper> _expressions = new HashMap<ISimpleLValue, VariableWrapper>();
    private final CppSourceRangeFactory _sourceRangeFactory;
    private boolean _isUnused;
    /**
     * Seeded with false in the constructor, so isExpressionShouldReturnAddress works before any
     * push; popping that seed makes a later peek throw EmptyStackException.
     */
    private final Stack<Boolean> _expressionShouldReturnAddressStack = new Stack<Boolean>();
    
    /**
     * Variable where result of last dynamic init expression is stored.
     * It could be {@link TemporaryVariable} or something more complex.
     */
    private LValue _lvalueForResult;

    protected AbstractCfgBuildingContext(IEdgScope scope, CppSourceRangeFactory sourceRangeFactory)
    {
        this._outerScope = scope;
        this._sourceRangeFactory = sourceRangeFactory;
        this._expressionShouldReturnAddressStack.push(false);
        this._isUnused = false;
    }

    @Override
    public void setIsUnused(boolean val)
    {
        this._isUnused = val;
    }

    @Override
    public boolean getIsUnused()
    {
        return this._isUnused;
    }

    @Override
    public final IEdgScope getOuterScope()
    {
        return this._outerScope;
    }

    @Override
    public IEdgScope getScope()
    {
        // Returns null, not the outer scope, when no scope has been entered.
        int size = _scopes.size();
        if (size == 0)
            return null;
        return _scopes.get(size - 1);
    }

    @Override
    public void enterScope(IEdgScope scope)
    {
        this._scopes.add(scope);
    }

    @Override
    public void leaveScope()
    {
        // Calling this with no entered scope makes ArrayList.remove(-1) throw
        // IndexOutOfBoundsException.
        this._scopes.remove(this._scopes.size() - 1);
    }

    @Override
    public INamedVariable getVariable(IEdgVariable variable) throws GraphCreationException, LanguageModelException
    {
        return this._variableMap.get(variable);
    }

    @Override
    public void putVariable(IEdgVariable edgVariable, INamedVariable variable)
    {
        this._variableMap.put(edgVariable, variable);
    }

    @Override
    public void parseVariableDeclarations(IEdgScope scope,
                                          IModelElement enclosingElement,
                                          IModelElement staticEnclosingElement)
    {
        // Both lists are registered in the variable map, but only one is passed on as the
        // declarations: the static list if it is non-empty, otherwise the non-static list. For
        // example, a scope with two locals and one static yields only the static as declarations.
        Collection<IEdgVariable> nonStaticVariables = parseVariables(scope.getNonstatic_variables(), enclosingElement);
        Collection<IEdgVariable> staticVariables = parseVariables(scope.getVariables(), staticEnclosingElement);
        if (staticVariables.isEmpty()) {
            setVariableDeclarations(nonStaticVariables);
        }else {
            setVariableDeclarations(staticVariables);
        }
    }

    @Override
    public final boolean isDestructorAlreadyAdded(IEdgObjectLifetime lifetime)
    {
        return this._lifetimesForBlockAfterLabelsWithInsertedDestructors.contains(lifetime);
    }

    @Override
    public final void setDestructorAlreadyAdded(IEdgObjectLifetime lifetime)
    {
        this._lifetimesForBlockAfterLabelsWithInsertedDestructors.add(lifetime);
    }

    @Override
    public final void temporaryAdded(IEdgDynamicInit dynamicInit, TemporaryVariable temporary)
    {
        // Only dynamic initializers without a named target variable get a temporary recorded;
        // initializers of named variables are ignored.
        if (dynamicInit.getVariable() != null)
            return;

        // The parse context property lets callers turn registration off entirely while it is set
        // to Boolean.TRUE.
        if (Boolean.TRUE.equals(this.getParseContext().getProperty("SKIP_REGISTER_TEMPORARIES")))
            return;

        // The first temporary for an initializer wins; removeTemporary must be called before a
        // different one can be recorded.
        if (!this._temporaries.containsKey(dynamicInit))
            this._temporaries.put(dynamicInit, temporary);
    }

    @Override
    public final void removeTemporary(IEdgDynamicInit dynamicInit)
    {
        this._temporaries.remove(dynamicInit);
    }

    @Override
    public final TemporaryVariable getTemporary(IEdgDynamicInit dynamicInit)
    {
        return this._temporaries.get(dynamicInit);
    }

    @Override
    public final ILValue getStoredDynamicInitValue(IEdgDynamicInit dynamicInit)
    {
        return this._dynamicInitVars.get(dynamicInit);
    }

    @Override
    public final void storeDynamicInitValue(IEdgDynamicInit dynamicInit, ILValue value)
    {
        this._dynamicInitVars.put(dynamicInit, value);
    }

    @Override
    public final LocalVariable getConditionalTemporaryDestructionGuard(IEdgDynamicInit dynamicInit)
    {
        return this._conditionalInitGuards.get(dynamicInit);
    }

    @Override
    public final void storeConditionalTemporaryDestructionGuard(IEdgDynamicInit dynamicInit,
                                                          LocalVariable guard)
    {
        this._conditionalInitGuards.put(dynamicInit, guard);
    }

    @Override
    public final int getNextConditionalTemporaryDestructionGuardNumber()
    {
        // Post-increment returns the current value and then advances, so successive calls yield 0,
        // 1, 2 and so on.
        return this._lastConditionalTemporaryDestructionGuard++;
    }

    @Override
    public final CppSourceRangeFactory getRangeFactory()
    {
        return this._sourceRangeFactory;
    }

    @Override
    public boolean isExpressionShouldReturnAddress()
    {
        // Reflects the innermost pushed value, or the initial false when nothing was pushed.
        return this._expressionShouldReturnAddressStack.peek();
    }

    @Override
    public boolean popExpressionShouldReturnAddress()
    {
        return this._expressionShouldReturnAddressStack.pop();
    }

    @Override
    public void pushExpressionShouldReturnAddress(boolean expressionShouldReturnAddress)
    {
        this._expressionShouldReturnAddressStack.push(expressionShouldReturnAddress);
    }
    
    @Override
    public LValue getVariableForResult()
    {
        return this._lvalueForResult;
    }

    @Override
    public void setVariableForResult(LValue lvalue)
    {
        this._lvalueForResult = lvalue;
    }

    @Override
    public final ITyped wrap(ISimpleLValue variable)
    {
        // Only types that VariableWrapper.canBeReplaced accepts are wrapped; any other lvalue is
        // returned unchanged.
        if (VariableWrapper.canBeReplaced(variable.getType())) {
            return this.wrap0(variable);
        }
        else {
            return variable;
        }
    }

    protected ITyped wrap0(ISimpleLValue variable)
    {
        // Creates the wrapper lazily on first request and stores it, keyed by the lvalue's equals
        // and hashCode.
        VariableWrapper result = this._expressions.get(variable);
        if (result == null) {
            result = new VariableWrapper(variable);
            this._expressions.put(variable, result);
        }
        return result;
    }

    @Override
    public final INamedVariable createVariable(IEdgVariable variable,
                                               IModelElement enclosingElement,
                                               String sDefaultName) throws LanguageModelException
    {
        // The name falls back from the parser name to sDefaultName and then to the empty string,
        // so an unnamed variable with a null default is created with name "".
        String sName = variable.getName();
        if (sName == null) {
            sName = sDefaultName;
        }

        if (sName == null) {
            sName = ""; //$NON-NLS-1$
        }

        IModelGeneralType type = CppGeneralTypeFactory.getType(variable.getType(),
                                                               getParseContext());
        byte storage = variable.getStorage_class();
        // A variable counts as static only when its storage class equals the sc_static tag value.
        boolean isStatic = storage == a_storage_class_tag.sc_static.swigValue();

        // Flags are OR-ed together, so a static volatile variable gets L_FLAG_STATIC |
        // L_FLAG_VOLATILE.
        long flags = 0;
        if (isStatic) {
            flags |= UFlags.L_FLAG_STATIC;
        }

        if (variable.getIs_no_return()) {
            flags |= UFlags.L_FLAG_NO_RETURN;
        }

        if (variable.getIs_volatile()) {
            flags |= UFlags.L_FLAG_VOLATILE;
        }

        // static variable must be put to the model
        if (!isStatic && enclosingElement instanceof ICppModelFile) {
            // A non-static variable whose enclosing element is a file is created with a null
            // parent; every other case keeps enclosingElement as the parent.
            return createVariable(sName, type, null, flags);
        }
        return createVariable(sName, type, enclosingElement, flags);
    }

    /**
     * Subclasses decide how a named variable is built from the computed name, type, parent and
     * flags.
     */
    protected abstract INamedVariable createVariable(String name,
                                                     IModelGeneralType generalType,
                                                     IModelElement parent,
                                                     long flags) throws LanguageModelException;

    /**
     * Hook for subclasses; a variable excluded here is still registered in the variable map but
     * left out of the returned declarations.
     */
    protected boolean shouldAddVariableDeclaration(IEdgVariable variable)
    {
        return true;
    }

    @Override
    public Collection<IEdgVariable> parseVariables(IEdgVariable variable, IModelElement enclosingElement)
    {
        Collection<IEdgVariable> declarations = new LinkedList<IEdgVariable>();
        
        // Walks the parser's singly linked variable list via getNext until it reaches null; a null
        // start gives an empty result.
        for(;variable != null; variable = variable.getNext())
        {
            try
            {
                putVariable(variable, createVariable(variable, enclosingElement, null));
            }
            catch(LanguageModelException e)
            {
                // A failed creation is logged and the variable is left out of the map, so
                // getVariable later returns null for it.
                Logger.INSTANCE.warn("Variable " + variable.getName() + " is ignored: " + e.getMessage());
            }

            // Runs even after a creation failure, so a variable that failed to be created can
            // still appear in the returned declarations.
            if (shouldAddVariableDeclaration(variable))
                declarations.add(variable);
        }
        
        return declarations;
    }
}
