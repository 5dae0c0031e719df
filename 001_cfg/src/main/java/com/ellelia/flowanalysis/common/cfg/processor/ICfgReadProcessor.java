/*
 * Reads CFG values back by string key, one method per value kind, mirroring most ICfgProcessor
 * callbacks. Reads of blocks, elements, expressions, scopes and model ids are generic in their
 * return type, so the caller's assignment target decides it. Most array reads take a Class
 * argument, since Java cannot create an array of a type parameter without its runtime class;
 * readCFEObjArray is the exception.
 */
package com.ellelia.flowanalysis.common.cfg.processor;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.IModelId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public interface ICfgReadProcessor {

    <TScope extends VariableVisibilityScope> TScope readScope(String key);

    /**
     * Switch cases come back as a concrete array type, so no component class is needed.
     */
    SwitchCase[] readSwitchCaseArray(String key);

    <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel(String key);

    <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray(String key,
            Class<TModelAtom> componentType);

    <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock(String key);

    <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray(String key,
            Class<TExceptionBlock> componentType);

    <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE(String key);

    <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray(String key, Class<TControlFlowElement> componentType);

    <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEObjArray(String key);

    <TExpression extends IExpression> TExpression readExpression(String key);

    <TExpression extends IExpression> TExpression[] readExpressionArray(String key, Class<TExpression> componentType);

    <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap(String key, Class<TExpression> valueType);

    SourceLocation readSourceLocation(String key);

    BigDecimal readBigDecimal(String key);

    BigInteger readBigInteger(String key);

    byte readByte(String key);

    /**
     * Primitive reads from here through readLong have no null to signal a missing key; how absence
     * is handled rests with the implementation.
     */
    boolean readBoolean(String key);

    int readInt(String key);

    long readLong(String key);

    int[] readIntArray(String key);

    String readString(String key);

    LoopDescriptor readLoopDescriptor(String key);
}
