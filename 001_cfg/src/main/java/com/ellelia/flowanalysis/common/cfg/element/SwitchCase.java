package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

import java.io.Serializable;

/**
 * Represents a switch case leading to a specific flow element.
 */
public final class SwitchCase implements Serializable {
    
    /**
     * Shared zero-length array for callers that have no cases to return, so they need not allocate
     * one.
     */
    public static final SwitchCase[] EMPTY = new SwitchCase[0];
    
    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;
    
    /** The constant value used in the case statement. */
    private final Constant _constant;
    
    /** The flow element that will be executed if the constant value matches the switch expression. */
    private final IControlFlowElement _element;

    /**
     * Where the case appears in source; carried through serialization but not part of equality.
     */
    private final SourceLocation _sourceLocation;

    /**
     * The keys below name each part when read from and written to a CFG processor; the reading
     * constructor and processSwitchCase must use the same keys.
     */
    private static final String _CONST = "const";

    private static final String _ELEM  = "elem";

    private static final String _SRC   = "src";

    /**
     * Rebuilds a case from a CFG reader; the expression stored under the constant key must be a
     * Constant or the cast fails.
     */
    public SwitchCase(final ICfgReadProcessor reader) {
        _constant = (Constant)reader.readExpression(_CONST);
        _element = reader.readCFE(_ELEM);
        _sourceLocation = reader.readSourceLocation(_SRC);
    }

    /**
     * Creates an object holding information about one switch case.
     * @param constant the constant expression
     * @param element the flow element that will be executed if the constant value matches the switch expression
     * @param sourceLocation the source location of the case
     */
    public SwitchCase(final Constant constant, final IControlFlowElement element, final SourceLocation sourceLocation) {
        _constant = constant;
        _element = element;
        _sourceLocation = sourceLocation;
    }

    public Constant getConstant() {
        return _constant;
    }

    public IControlFlowElement getFlowElement() {
        return _element;
    }

    public SourceLocation getSourceLocation() {
        return _sourceLocation;
    }

    /**
     * Two cases are equal when their constants are equal; the target element and source location
     * are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj != null && SwitchCase.class.equals(obj.getClass())) {
            SwitchCase another = (SwitchCase)obj;
            return _constant.equals(another._constant);
        }
        return false;
    }

    /**
     * Uses the constant's id, so constants that compare equal must share an id for hash-based
     * collections to work.
     */
    @Override
    public int hashCode() {
        return _constant.getId();
    }

    /**
     * Passes the parts of this switch case to the given CFG processor.
     * 
     * @param processor
     *            the processor
     */
    public void processSwitchCase(final ICfgProcessor processor) {
        // Writes parts in the same order and under the same keys that the reading constructor
        // expects.
        processor.processExpr(_constant, _CONST);
        processor.processCfeId(_element, _ELEM);
        processor.processSourceLocation(_sourceLocation, _SRC);
    }

}
