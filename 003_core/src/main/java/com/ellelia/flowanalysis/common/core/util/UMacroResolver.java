/*
 * Classifies a symbolic expression as the standard input stream, the standard output stream or
 * neither, and finds the FILE pointer whose _flags field a definition reads. Classification tries
 * three checks in a fixed order: the expression itself as a field access, then each field binding
 * of every region that stores the expression's simulated value, then a scan of the global
 * variables whose value equals it. The first two checks return on their first hit. The global scan
 * visits every global, and a later match overwrites an earlier one. Fields qualify only when
 * declared in type "_reent" with a type name containing "FILE *", and all name tests are substring
 * tests.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;

import java.util.Set;

public class UMacroResolver {
    
    /**
     * ANY is both the "not a standard stream" answer and the signal to each check that the next
     * check should be tried.
     */
    public enum StdinOutEnum { ANY, STDIN, STDOUT };
    
    public static StdinOutEnum isThisStdinOrStdout( ISimpleExpression expression, PathSimulationState simulationState ){

        // A direct access to a _reent stream field is decided from the field alone, before any
        // value is read from the simulation state.
        if (expression instanceof FieldAccess) {            
            StdinOutEnum stdinOut = isThisFieldStdinOrStdout(((FieldAccess) expression).getField());
            if( stdinOut != StdinOutEnum.ANY ){
                return stdinOut;
            }
        }        

        final Value value = USimulationStateReading.getValue( simulationState, expression);
        // Without a simulated value there is nothing for the region and global checks to compare
        // against, so the answer is ANY.
        if( value == null ){
            return StdinOutEnum.ANY;
        }
        
        // The same value may sit in several regions, for example a local copy of the stream
        // pointer and the _reent field it came from. The field bindings of those regions reveal
        // which field originally held it.
        final Set<Region> regions = simulationState.getRegionsStoringValue( value );
        for( Region reg:regions ){
            for( SubRegionBinding binding : simulationState.getSubRegionBindings(reg) ) {
                // Only field bindings carry a source field, so other sub-region bindings are
                // skipped.
                if( !(binding instanceof FieldBinding)) {
                    continue;
                }
                IModelField field = ((FieldBinding)binding).getSourceField();
                StdinOutEnum isStdinOut = isThisFieldStdinOrStdout( field );
                if( isStdinOut != StdinOutEnum.ANY ){
                    return isStdinOut;
                }
            }
        }
        
        // Last resort: the visitor compares the value with every global whose name and type look
        // like stdin or stdout, and it leaves its result at ANY when none matches.
        StdinStdoutVisitor visitor = new StdinStdoutVisitor(value, simulationState);
        simulationState.getEnvironment().globals().visitSimpleLValueRegionPairs(visitor);
        
        return visitor._result;
    }
    /**
     * Returns ANY unless both the declaring type and the type name match. The "stdin" test comes
     * before the "stdout" test, so a name containing both yields STDIN. Example: field "_stdout"
     * of type "__FILE *" in "_reent" gives STDOUT.
     */
    private static StdinOutEnum isThisFieldStdinOrStdout( IModelField field ){
        if("_reent".equals(field.getDeclaringType().getName()) && field.getGeneralType().getName().contains("FILE *")){
            String sFieldName = field.getName();
            if( sFieldName.contains("stdin") ){
                return StdinOutEnum.STDIN;
            } else if( sFieldName.contains("stdout")){
                return StdinOutEnum.STDOUT;
            }
        }
        return StdinOutEnum.ANY;
    }
    /**
     * The visitor keeps its verdict in _result, which is overwritten on each match. When several
     * globals match, the last one visited wins, in whatever order globals() hands them over.
     */
    private static final class StdinStdoutVisitor implements ISimpleLValueRegionVisitor {
        private StdinOutEnum _result = StdinOutEnum.ANY;
        private final Value _value;
        private final PathSimulationState _simulationState;
        
        private StdinStdoutVisitor(Value value, PathSimulationState simulationState) {
            _value = value;
            _simulationState = simulationState;
        }

        @Override
        public void visit(ISimpleLValue variable, Region region) {
            if (variable instanceof GlobalVariable ){
                GlobalVariable glob = (GlobalVariable)variable;
                if( glob.getName().contains("stdin") && glob.getType().getName().contains("FILE *")){
                    // The global's value is read from the same simulation state, so a match means
                    // the expression and the global hold the identical symbolic value on this
                    // path.
                    if(_value.equals(USimulationStateReading.getValue( _simulationState, glob))){
                        _result = StdinOutEnum.STDIN;
                    }
                } else if( glob.getName().contains("stdout") && glob.getType().getName().contains("FILE *")){
                    if(_value.equals(USimulationStateReading.getValue( _simulationState, glob))){
                        _result = StdinOutEnum.STDOUT;
                    }
                }
            }
        }
    }
    
    // returns the FILE pointer whose _flags field is read by the given definition
    public static ISimpleExpression getFileExpression( IPathElement element ) {

        // Only definitions have defining values, so any other path element yields null.
        if( !(element instanceof IDefinition) ){
            return null; 
        }
        IDefinition definition = (IDefinition)element;
        
        // Defining values are scanned in order, and the pointer of the first matching field access
        // is returned. Example: for a definition reading fp->_flags, the result is the expression
        // fp.
        for( ISimpleExpression expression : definition.getDefiningValues() ){
            if( expression instanceof FieldAccess ){ 
                IModelField field = ((FieldAccess)expression).getField();
                // Both tests are substring tests on names, so any type whose name contains "FILE"
                // and any field whose name contains "_flags" qualify.
                if(  field.getDeclaringType().getName().contains("FILE") &&
                     field.getName().contains("_flags") ){
                        
                    ILValue parent = ((FieldAccess)expression).getParent();
                    // A direct member access such as f._flags, which has no pointer dereference as
                    // its parent, is skipped, and the scan moves on to the next defining value.
                    if( parent instanceof PointerDeref ){
                        return ((PointerDeref)parent).getPointer();
                    }
                }
            } 
        }
        // Null means no defining value reads a FILE's _flags field through a pointer.
        return null;
    }
}
