/*
 * Wraps a return, throw or simple assignment element so it can be handled as a conditional whose
 * control value is the returned value, the thrown value or the assigned variable. Navigation, CFG
 * and source location queries are forwarded to the wrapped element. The control value and a
 * separate message expression are fixed in the constructor. getFlags reports no flags and
 * getCfgElement returns the wrapper. Every other member, including both accept methods, the
 * setters, getId and the processor read and write methods, throws UnsupportedOperationException,
 * so visiting or serialising code must not receive one.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class AlwaysSameValueDummyConditional implements IConditional {

    public AlwaysSameValueDummyConditional(IControlFlowElement element) {
        _element = element;
        // Any element that is neither a return nor a throw is cast to ISimpleAssignment without a
        // check, so other element kinds fail with ClassCastException.
        if (element instanceof IReturnStatement) {
            // For return and throw, the control value and the message expression are the same
            // value.
            _controlValue = ((IReturnStatement)element).getReturnedValue();
            _expressionForMessage = ((IReturnStatement)element).getReturnedValue();
        } else if (element instanceof IThrowStatement) {
            _controlValue = ((IThrowStatement)element).getThrownValue();
            _expressionForMessage = ((IThrowStatement)element).getThrownValue();
        } else {
            // For an assignment x = y + 1, the control value is x while the message expression is
            // y + 1.
            _controlValue = ((ISimpleAssignment)element).getDefinedVariable();
            _expressionForMessage = ((ISimpleAssignment)element).getDefiningExpression();
        }
    }

    @Override
    public ISimpleExpression[] getAccessedValues() {
        // Accessed-value lists are not available on the wrapper; only getControlValue exposes its
        // operand.
        throw new UnsupportedOperationException();
    }

    @Override
    public ISimpleExpression[] getAdditionalAccessedValues() {
        throw new UnsupportedOperationException();
    }

    public void setAdditionalAccessedValues( ISimpleExpression[] additionalAccessedValues ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IModelMethod[] getAdditionalUsedMethods() {
        throw new UnsupportedOperationException();
    }

    public void setAdditionalUsedMethods( IModelMethod[] additionalUsedMethods ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMethodCfg getCfg() {
        return _element.getCfg();
    }

    @Override
    public long getFlags() {
        // No flags are reported, so any flag test on the wrapper reads as unset.
        return 0L;
    }

    @Override
    public IControlFlowElement[] getPossibleNextFlowElements() {
        // Successors and predecessors are those of the wrapped element, so a traversal starting at
        // the wrapper continues into the real graph.
        return _element.getPossibleNextFlowElements();
    }

    @Override
    public IControlFlowElement[] getPreviousFlowElements() {
        return _element.getPreviousFlowElements();
    }

    public void setPreviousFlowElements( IControlFlowElement[] previousFlowElements ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SourceLocation getSourceLocation() {
        return _element.getSourceLocation();
    }

    @Override
    public void accept( ICfgElementVisitor visitor ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LoopDescriptor getLoopDescriptor() {
        throw new UnsupportedOperationException();
    }

    public void setLoopDescriptor( LoopDescriptor loopDescriptor ) {
        throw new UnsupportedOperationException();
    }

    public void processControlFlowElement( ICfgProcessor writer ) {
        throw new UnsupportedOperationException();
    }

    public void readControlFlowElement( ICfgReadProcessor reader ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IExceptionBlock getContainingBlock() {
        throw new UnsupportedOperationException();
    }

    public int getId() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the wrapper itself rather than the wrapped element, which getElement gives.
     */
    public IControlFlowElement getCfgElement() {
        return this;
    }

    public IModelGeneralType[] getThrownTypes() {
        throw new UnsupportedOperationException();
    }

    public void accept( IPathElementVisitor visitor ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ISimpleExpression getControlValue() {
        return _controlValue;
    }
    
    @Override
    public int hashCode() {
        // Keeps identity hashing, so two wrappers of the same element are distinct keys in
        // hash-based collections.
        return super.hashCode();
    }
    
    @Override
    public boolean equals( Object obj ) {
        // Equality is object identity, matching hashCode.
        return super.equals( obj );
    }

    /**
     * @return the expressionForMessage
     */
    public IExpression getExpressionForMessage() {
        // Holds the returned or thrown value, or the assignment's right-hand side, rather than the
        // control value.
        return _expressionForMessage;
    }

    /**
     * @return the element
     */
    public IControlFlowElement getElement() {
        return _element;
    }

    private static final long serialVersionUID = -8721967789102313949L;
    
    private final IControlFlowElement _element;
    private final ISimpleExpression _controlValue;
    private final IExpression _expressionForMessage;
 
}
