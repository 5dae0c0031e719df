/*
 * Models a multi-way branch in the control flow graph: each case constant maps to a successor
 * element, and there may also be a default successor. Adding or replacing a successor also
 * registers this statement as that successor's previous element, which keeps both link directions
 * in step. Successors are normally rebuilt from the cases and the default on each call to
 * getPossibleNextFlowElements. An array passed to replaceNextFlowElements takes their place from
 * then on.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a switch statement with many possible flow elements organized in cases.
 */
public class SwitchStatement extends Conditional implements ISwitchStatement {

    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;

    /** The switch statement default flow element, or null if it has not been set. */
    private ControlFlowElement _defaultFlowElement = null;
    /** The cases of this switch statement, keyed by case value. */
    private final Map<Object, SwitchCase> _cases = new LinkedHashMap<Object, SwitchCase>();
    /** Explicitly replaced next control flow elements, or null if not replaced. */
    private IControlFlowElement[] _nextFlowElements = null;

    public SwitchStatement(
        final SourceLocation elementLocation,
        final ISimpleExpression controlValue,
        final ChangeableBlock containingBlock) {
        super(elementLocation, controlValue, containingBlock);
    }

    @Override
    public void accept(final ICfgElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }

    public final IControlFlowElement getDefaultFlowElement() {
        return _defaultFlowElement;
    }

    public SwitchCase[] getCases() {
        // Returns a fresh array in the order the cases were first added. A case re-added under an
        // existing value keeps its original position.
        return _cases.values().toArray(new SwitchCase[_cases.size()]);
    }

    public SwitchCase getCase(final Constant switchValue) {
        // The lookup uses the constant's value object, not the Constant itself, so distinct
        // Constant instances with equal values find the same case. Returns null when no case has
        // that value.
        return _cases.get(switchValue.getValueObject());
    }

    public IControlFlowElement[] getPossibleNextFlowElements() {
        // A non-null override array is returned as is, without consulting the cases or the
        // default.
        if (_nextFlowElements != null) {
            return _nextFlowElements;
        }
        // The LinkedHashSet drops duplicates while keeping order. For example, cases 1→A, 2→B and
        // 3→A with default B give [A, B].
        Set<IControlFlowElement> nextElements = new LinkedHashSet<IControlFlowElement>(_cases.size());
        for (SwitchCase switchCase : _cases.values()) {
            nextElements.add(switchCase.getFlowElement());
        }
        if (_defaultFlowElement != null) {
            nextElements.add(_defaultFlowElement);
        }
        return UControlFlowElement.toArray(nextElements);
    }

    public void setDefaultFlowElement(final ControlFlowElement defaultFlowElement, boolean bIsDefaultCaseExplicit) {
        // Unlinks the old default first, so the old successor no longer lists this statement as a
        // predecessor.
        if (_defaultFlowElement != null) {
            _defaultFlowElement.removePreviousElement(this);
        }
        _defaultFlowElement = defaultFlowElement;
        long flags = getFlags();
        // flag 4: the default case is explicit
        if (bIsDefaultCaseExplicit) {
            flags |= UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
        } else {
            flags &= ~UCfeFlags.SWITCH_EXPLICIT_DEFAULT;
        }
        setFlags(flags);
        // The new default must be non-null, because it is linked back to this statement here.
        defaultFlowElement.addPreviousElement(this);
    }

    public void addCaseFlowElement(final IntegerConstant caseValue, final ControlFlowElement flowElement,
            SourceLocation elementLocation) {
        addCaseFlowElement((Constant)caseValue, flowElement, elementLocation);
    }

    public void addCaseFlowElement(final Constant caseValue, final ControlFlowElement flowElement,
            SourceLocation elementLocation) {
        // The map is keyed by value object, so a later case with an equal value replaces the
        // earlier entry.
        _cases.put(caseValue.getValueObject(), new SwitchCase(caseValue, flowElement, elementLocation));
        flowElement.addPreviousElement(this);
    }

    public void addCaseRangeFlowElement(final IntegerConstant beginValue, final IntegerConstant endValue,
            final ControlFlowElement flowElement, SourceLocation elementLocation) {
        // Only the begin value becomes a case key; the range end is not stored.
        addCaseFlowElement(beginValue, flowElement, elementLocation);
    }

    public void replaceNextFlowElement(final ControlFlowElement oldElement, final ControlFlowElement newElement) {
        if (newElement == null) {
            // A null replacement is logged and ignored, which leaves all successors unchanged.
            Logger.INSTANCE.warn("newElement is null");
            return;
        }

        // The default keeps its explicit or implicit flag while its element changes.
        if (oldElement.equals(getDefaultFlowElement())) {
            setDefaultFlowElement(newElement, UControlFlowElement.checkFlag(this, UCfeFlags.SWITCH_EXPLICIT_DEFAULT));
        }

        for (Map.Entry<Object, SwitchCase> entry : _cases.entrySet()) {
            SwitchCase switchCase = entry.getValue();
            if (oldElement.equals(switchCase.getFlowElement())) {
                // LinkedHashMap allows setValue during iteration. SwitchCase is immutable, so a
                // new one is built with the same constant and location. Every matching case is
                // rewired, so an element shared by several cases is replaced in all of them.
                entry.setValue(new SwitchCase(switchCase.getConstant(), newElement, switchCase.getSourceLocation()));
                ((ControlFlowElement)switchCase.getFlowElement()).removePreviousElement(this);
                newElement.addPreviousElement(this);
            }
        }
    }
    
    public void replaceNextFlowElements(IControlFlowElement[] nextFlowElements) {
        // Stored as given. It overrides the computed successor list in getPossibleNextFlowElements
        // until it is set back to null.
        _nextFlowElements = nextFlowElements;
    }
}
