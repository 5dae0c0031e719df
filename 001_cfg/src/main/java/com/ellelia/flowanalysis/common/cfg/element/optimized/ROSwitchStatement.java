/*
 * Represents a switch branch of the control flow graph in compact form, keeping a default target
 * and the cases keyed by the value object of each case constant. The conversion constructor only
 * copies the base fields. Cases and the default are filled in by initialize, which resolves each
 * target through storage, so initialize must run before the cases are used. Because the map is a
 * LinkedHashMap, getCases, the id calculation and serialization all see the cases in insertion
 * order. Reading and writing handle the default under "default" and the cases under "cases", after
 * the base fields.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.SwitchStatement}.
 */
public class ROSwitchStatement extends ROConditional implements ISwitchStatement {

    private static final long serialVersionUID = 1L;

    private IControlFlowElement _defaultFlowElement = null;
    /**
     * Keyed by Constant.getValueObject(). If two cases have constants with the same value object,
     * only the later case is kept, and it stays in the position of the first.
     */
    private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();

    private static final String _DEFAULT = "default";
    private static final String _CASES = "cases";
    
    /**
     * Creates an empty instance of the class, used for deserialization.
     */
    public ROSwitchStatement() {
        super();
    }

    @Override
    public void readControlFlowElement(ICfgReadProcessor reader) {
        super.readControlFlowElement(reader);
        _defaultFlowElement = reader.readCFE(_DEFAULT);
        SwitchCase[] aCases = reader.readSwitchCaseArray(_CASES);
        for (int i = 0; i < aCases.length; i++) {
            // Rebuilds the lookup map from the array that was read. The case objects are stored
            // exactly as read, with no storage lookup.
            _cases.put(aCases[i].getConstant().getValueObject(), aCases[i]);
        }
    }

    /**
     * Converts {@link ISwitchStatement} element to
     * its optimized version.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROSwitchStatement(ISwitchStatement source) {
        super(source);
    }

    @Override
    public void accept(ICfgElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void initialize(IFAElementsStorage storage, IControlFlowElement source) {
        super.initialize(storage, source);
        
        // The cast assumes that source is the switch statement this element was converted from.
        final ISwitchStatement switchStatement = (ISwitchStatement)source;

        // The case may refer later declared next element, so get it from storage
        // which may initialize the next element (for others is mostly undefined)
        final SwitchCase[] aCases = switchStatement.getCases();
        for (int i = 0; i < aCases.length; i++) {
            // Resolving through storage makes the new SwitchCase point at the optimized element
            // instead of the source element.
            IControlFlowElement caseFlowElement = storage.getCFE(aCases[i].getFlowElement());
            _cases.put(
                    aCases[i].getConstant().getValueObject(), 
                    new SwitchCase(
                            aCases[i].getConstant(), 
                            caseFlowElement, 
                            aCases[i].getSourceLocation()));
        }

        IControlFlowElement defaultFlowElement = switchStatement.getDefaultFlowElement();
        // When there is no default branch, _defaultFlowElement stays null, and getId and the
        // writer treat that as absence.
        if (defaultFlowElement != null) {
            _defaultFlowElement = storage.getCFE(defaultFlowElement);
        }
    }

    @Override
    public IControlFlowElement getDefaultFlowElement() {
        return _defaultFlowElement;
    }

    @Override
    public SwitchCase[] getCases() {
        // Returns a fresh array in insertion order. An empty map gives an empty array.
        return _cases.values().toArray(new SwitchCase[_cases.values().size()]);
    }

    @Override
    public SwitchCase getCase(Constant switchValue) {
        // The lookup uses only the constant's value object, so a different Constant instance with
        // an equal value finds the same case. A value with no case gives null.
        return _cases.get(switchValue.getValueObject());
    }

    @Override
    public int getId() {
        // Each case constant id is XORed into the base id, so case order does not affect the
        // result, and two equal constant ids cancel each other out. For example, constants with
        // ids 3 and 5 turn a base id of 16 into 16^3^5 = 22. A default branch then adds
        // ID_SWITCH_DEFAULT.
        int id = super.getId();
        
        SwitchCase[] aCases = getCases();
        for (int i = 0; i < aCases.length; i++) {
            id ^= aCases[i].getConstant().getId();
        }
        
        if (_defaultFlowElement != null) {
            id += UCfeIds.ID_SWITCH_DEFAULT;
        }
        return id; 
    }
    
    @Override
    public void processControlFlowElement(ICfgProcessor writer) {
        super.processControlFlowElement(writer);

        // The default is written as an id reference, possibly null, before the cases. This is the
        // same order in which readControlFlowElement reads them.
        writer.processCfeId(_defaultFlowElement, _DEFAULT);        
        writer.processSwitchCaseArray(_cases.values().toArray(new SwitchCase[_cases.size()]), _CASES);
    }
}
