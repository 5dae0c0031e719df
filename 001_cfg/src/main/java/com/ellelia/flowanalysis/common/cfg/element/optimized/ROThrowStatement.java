/*
 * Represents a throw step in compact form. The thrown value is the single entry of the
 * accessed-values array, and the possible thrown types are held as model identifiers rather than
 * model objects. getThrownTypes turns the identifiers back into models through LanguageModelUtils
 * on every call. When written, the identifiers follow the base fields under "thrownTypes", and
 * readControlFlowElement reads them back in that order. The id is the base id offset by
 * SUBID_THROW.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ThrowStatement}.
 */
public class ROThrowStatement extends ROControlFlowElement implements IThrowStatement {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as identifiers for the empty type array, so an element that is never read or
     * converted reports no thrown types.
     */
    @SuppressWarnings("unchecked")
    private IModelId<IModelGeneralType>[] _aThrownTypes = ModelIdFactory.getArrayOfModelIdentifiers(IModelGeneralType.EMPTY);
    
    private static final String _THROWN_TYPES = "thrownTypes";

    /**
     * Creates an empty instance of the class, used for deserialization.
     */
    public ROThrowStatement() {
        super();
    }
    
    @Override
    public void readControlFlowElement(ICfgReadProcessor reader) {
        super.readControlFlowElement(reader);
        
        // Replaces the default empty identifier array with the stored one.
        _aThrownTypes = reader.readModelArray(_THROWN_TYPES, IModelGeneralType.class);
    }

    /**
     * Converts {@link IThrowStatement} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROThrowStatement(IThrowStatement source) {
        // Unlike a return, a throw always has exactly one accessed value, the unwrapped thrown
        // value, and getThrownValue reads it from index 0.
        super(source, new ISimpleExpression[] {VariableWrapper.unwrap(source.getThrownValue())},
                VariableWrapper.unwrapAll(source.getAdditionalAccessedValues()));

        // Types are kept as identifiers and are resolved again in getThrownTypes.
        _aThrownTypes = ModelIdFactory.getArrayOfModelIdentifiers(source.getThrownTypes());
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
    public ITyped getThrownValue() {
        // The cast assumes that the stored accessed value also implements ITyped.
        return (ITyped)getAccessedValues()[0];
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        // Resolves the identifiers to models on every call, with the result array presized to the
        // identifier count.
        return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aThrownTypes).toArray(new IModelGeneralType[_aThrownTypes.length]);
    }

    @Override
    public int getId() {
        return super.getId() + UCfeIds.SUBID_THROW;
    }

    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }
    
    @Override
    public void processControlFlowElement(ICfgProcessor writer) {
        super.processControlFlowElement(writer);
        
        // Written after the base fields, in the order in which readControlFlowElement reads them
        // back.
        writer.processModelIdArray(_aThrownTypes, _THROWN_TYPES);
    }
}
