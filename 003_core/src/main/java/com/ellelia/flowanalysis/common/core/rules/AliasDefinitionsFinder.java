/*
 * Finds, for a method call, the earlier definitions that copy, cast or take the address of a
 * variable and whose left or right side involves one of the call's lvalue arguments or its lvalue
 * target object. One shared instance caches results per call with synchronized public methods. The
 * cache is a WeakHashMap whose values are weak references, and a result is recomputed when it has
 * been collected. To compute a result, the lvalue arguments are gathered into a set and
 * UPreviousDefinitionsTraverser feeds earlier definitions to an AliasesFinder. The definitions
 * that finder kept are returned as an array. The finder keeps only the first definition it sees of
 * each left side.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.rules.util.IDefinitionVisitor;
import com.ellelia.flowanalysis.common.core.rules.util.UPreviousDefinitionsTraverser;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class AliasDefinitionsFinder {

    public static final AliasDefinitionsFinder INSTANCE = new AliasDefinitionsFinder();
    
    private AliasDefinitionsFinder() {
        super();
    }
    
    public synchronized IDefinition[] getParameterAliasDefinitions( IMethodCall methodCall ) {
        // A call with no arguments and no target object returns the shared empty array and never
        // touches the cache; a call whose arguments are all non-lvalues is still computed.
        if( hasNoParameters( methodCall ) ) {
            return IDefinition.EMPTY;
        }
        // Both the key and the array are held weakly, so an entry may be gone or hold a cleared
        // reference; a cleared one falls through to recomputation.
        final WeakReference<IDefinition[]> weakRef = _aliasDefinitionsMap.get( methodCall );
        if( weakRef != null ) {
            final IDefinition[] definitions = weakRef.get();
            if( definitions != null ) {
                return definitions;
            }
        }
        final IDefinition[] definitions = calculateParameterAliasDefinitions( methodCall );
        // Callers receive the cached array itself, so a later hit returns the same instance.
        _aliasDefinitionsMap.put( methodCall, new WeakReference<IDefinition[]>( definitions ) );
        return definitions;
    }
    
    public synchronized void clear() {
        _aliasDefinitionsMap.clear();
    }
    
    private static boolean hasNoParameters( IMethodCall methodCall ) {
        // The target object counts as input, so a call with no arguments but a target is still
        // analysed.
        return methodCall.getParameters().length == 0 && methodCall.getTargetObject() == null;
    }
    
    private static IDefinition[] calculateParameterAliasDefinitions( IMethodCall methodCall ) {
        // The meter is stopped in finally so it stays balanced when the traversal throws.
        _PERFORMANCE_METER.start();
        try {
            final AliasesFinder visitor = new AliasesFinder( collectParameters( methodCall ) );
            UPreviousDefinitionsTraverser.processPreviousDefinitions( methodCall, visitor );
            final Collection<IDefinition> result = visitor.getCollectedDefinitions();
            return result.toArray( new IDefinition[result.size()] );
        } finally {
            _PERFORMANCE_METER.stop();
        }
    }
    
    private static Set<ISimpleExpression> collectParameters( IMethodCall methodCall ) {
        final ISimpleExpression[] aParameters = methodCall.getParameters();
        final Set<ISimpleExpression> result = UCollection.createHashSet( aParameters.length );
        for( int i = 0; i < aParameters.length; i++ ) {
            final ISimpleExpression parameter = aParameters[i];
            // Only lvalue arguments are tracked; other simple expressions are skipped.
            if( parameter instanceof ILValue ) {
                result.add( parameter );
            }
        }
        final ITyped targetObject = methodCall.getTargetObject();
        if (targetObject instanceof ILValue) {
            result.add((ILValue)targetObject);
        }
        return result;
    }
    
    /**
     * One instance serves one computation. Its sets accumulate across visits, so the order in
     * which the traverser delivers definitions decides which one counts as first.
     */
    private static class AliasesFinder implements IDefinitionVisitor {
        public AliasesFinder( Set<ISimpleExpression> variables ) {
            _variables = variables;
        }

        public void visit( IDefinition definition ) {
            if( definition instanceof IMethodCall ) {
                // Lvalue arguments of every visited call are remembered before its own defined
                // variables are tested, so a later address-of definition of one of them can still
                // be kept.
                for( ISimpleExpression expr : ((IMethodCall)definition).getParameters() ) {
                    if( expr instanceof ILValue ) {
                        _varsPassedToFunctions.add( (ILValue)expr );
                    }
                }
            }
            final ILValue[] lhsVariables = definition.getDefinedVariables();
            for( int i = 0; i < lhsVariables.length; i++ ) {
                final ILValue lhsVariable = lhsVariables[i];
                // A definition with several defined variables is tested once per variable and can
                // be prepended more than once.
                if( shouldCollectDefinition( definition, lhsVariable ) ) {
                    // Prepending puts the result in reverse of the visiting order.
                    _result.addFirst( definition );
                }
            }
        }
        
        public Collection<IDefinition> getCollectedDefinitions() {
            return _result;
        }

        private boolean shouldCollectDefinition( IDefinition definition, final ILValue lhsVariable ) {
            final IExpression definingExpression = definition.getDefiningExpression();
            // test first side - LVariable is defined only once in scanned area (defining of LVariable isn't changed by any new definition between current definition and startElement)
            final boolean bFirstLhsReassignment = _definedVariables.add( lhsVariable );
            boolean bFirstRhsReassignmentThroughFunctionCall = false;
            ILValue rhsVariable = null;
            // test second side - RVariable is not defined in scanned area or in case if RVariable is defined RVariable is passed by-pointer to some function. 
            // In this case test is still passed but it is allowed to call addFirst(definition) only once. 
            if (definingExpression instanceof ISimpleExpression) {
                // A simple non-lvalue right side, such as a constant, leaves rhsVariable null; the
                // set never holds null, so the test below treats it as not yet defined.
                if (definingExpression instanceof ILValue) {
                    rhsVariable = (ILValue)definingExpression;
                }
            } else if (definingExpression instanceof CastOperatorExpression) {
                final CastOperatorExpression cast = (CastOperatorExpression)definingExpression;
                // A cast qualifies only when its target type and its operand's type are both
                // pointer or by-reference types and the operand is an lvalue; any other cast
                // rejects the definition.
                if (!UModelGeneralType.isPointerOrByRef(cast.getTypeOperand())) {
                    return false;
                }
                if (!(cast.getValues()[0] instanceof ILValue)) {
                    return false;
                }
                if (!UModelGeneralType.isPointerOrByRef(((ILValue)cast.getValues()[0]).getType())) {
                    return false;
                }
                rhsVariable = (ILValue)cast.getValues()[0];
            } else if (definingExpression instanceof UnaryOperatorExpression) {
                // Only address-of qualifies; for p = &a, rhsVariable becomes a.
                if (UnaryOperator.ADDRESS != ((UnaryOperatorExpression)definingExpression).getOperator()) {
                    return false;
                }
                final ISimpleExpression operand = definingExpression.getValues()[0];
                if (operand instanceof ILValue) {
                    rhsVariable = (ILValue)operand;
                    // we test here ref(a) that a->lvalue being passed by ref to some function changes value so definition must be treated both as dereference and definition
                    if (_varsPassedToFunctions.contains(lhsVariable)) {
                        // This also marks a as defined. It is true only the first time, which lets
                        // this one definition pass the test below although a is now in the set; a
                        // later p = &a is rejected.
                        bFirstRhsReassignmentThroughFunctionCall = _definedVariables.add(rhsVariable);
                    }
                }
            } else {
                return false;
            }
            // For example, if x = y is visited before x = z, only x = y can pass, because x is
            // already defined by then. A definition whose right side was earlier defined as a left
            // side fails too.
            if(    bFirstLhsReassignment && ( !_definedVariables.contains( rhsVariable ) || bFirstRhsReassignmentThroughFunctionCall ) ) {
                // The definition is kept only if one of its sides touches a tracked argument or
                // target object.
                return containsSameOrParent( lhsVariable ) || ( rhsVariable != null && containsSameOrParent( rhsVariable ) );
            } else {
                return false;
            }
        }
        
        private boolean containsSameOrParent( ILValue variable ) {
            final VariableFinder finder = new VariableFinder();
            // The finder receives every lvalue that visitAllLValues reports for the variable and
            // latches on the first one in the tracked set.
            variable.visitAllLValues( finder );
            return finder.isVariableFound();
        }
        
        private class VariableFinder implements ILValueVisitor {
            public void visit( ILValue value ) {
                // Once a match is found, later visits leave the flag true.
                if( !_foundVariable ) {
                    _foundVariable = _variables.contains( value );
                }
            }
            
            public boolean isVariableFound() {
                return _foundVariable;
            }
            
            private boolean _foundVariable = false;
        }
    
        private final LinkedList<IDefinition> _result = new LinkedList<IDefinition>();
        private final Set<ISimpleExpression> _variables;
        /**
         * Holds the left sides seen so far, plus right sides marked through address-of on a passed
         * variable; these drive the first-reassignment tests.
         */
        private final Set<ILValue> _definedVariables = UCollection.createHashSet( 1 );
        private final Set<ILValue> _varsPassedToFunctions = new HashSet<ILValue>();
    }
    
    private final Map<IMethodCall, WeakReference<IDefinition[]>> _aliasDefinitionsMap = new WeakHashMap<IMethodCall, WeakReference<IDefinition[]>>();
    
    private static final PerformanceMeter _PERFORMANCE_METER = UProfiler.getMeter( "AliasDefinitionsFinder.calculate" ); //$NON-NLS-1$

}
