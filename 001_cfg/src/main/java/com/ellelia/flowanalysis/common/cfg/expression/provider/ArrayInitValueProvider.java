/*
 * Supplies element values for an array initializer. Values come, in this order of preference, from
 * explicit index-to-expression entries, then null for indexes written without a known value or
 * when every missing value is unknown, then the type's default for in-range indexes.
 * analyzeAccessedValue fills both the explicit entries and an ordered set of non-temporary
 * expressions read while computing them. processExpression writes each field under a named key,
 * and the reader constructor reads the same keys back.
 */
package com.ellelia.flowanalysis.common.cfg.expression.provider;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayInitValueProvider extends AbstractValueProvider {

    private static final long serialVersionUID = -8203697227048424127L;
    
    /**
     * The caller's map is kept by reference, not copied, and analyzeAccessedValue adds to it.
     */
    private final Map<Integer, ISimpleExpression> _values;
    /**
     * Indexes known to be assigned but whose value is not known; getValue answers null for them.
     */
    private final List<Integer> _setIndexes;
    /**
     * When true, any index without an explicit entry yields null and getValueInternal gives no
     * default.
     */
    private final boolean _bDefaultUnknownValue;
    /**
     * -1 stands for an unknown length, which disables the in-range default in getValue.
     */
    private final int _arrayLength;
    private final IModelId<IModelGeneralType> _componentType;
    /**
     * A LinkedHashSet drops duplicates and keeps first-seen order, which is the order persisted.
     * It is not final because the reader constructor replaces it.
     */
    private Set<ISimpleExpression> _accessedValues = new LinkedHashSet<ISimpleExpression>();
    
    /**
     * These key names must match between processExpression and the reader constructor or the
     * fields will not be restored.
     */
    private static final String _DEFAULT_UNKNOWN_VALUE = "defaultUnknown";
    private static final String _VALUES = "values";
    private static final String _SET_INDEXES = "setIndexes";
    private static final String _ARRAY_LENGTH = "arrayLength";
    private static final String _COMPONENT_TYPE = "componentType";
    private static final String _ACCESSED_VALUES = "accessedValues";
    
    /**
     * Empty entries, no set indexes and the flag false, so every index from 0 to arrayLength - 1
     * gets the default value.
     */
    public ArrayInitValueProvider(final int arrayLength, IModelGeneralType componentType) {
        this(new HashMap<Integer, ISimpleExpression>(),
             new ArrayList<Integer>(),
             false, arrayLength, componentType);
    }
    
    public ArrayInitValueProvider(final Map<Integer, ISimpleExpression> values,
            final List<Integer> setIndexes, final boolean bDefaultUnknownValue, 
            IModelGeneralType componentType) {
        // Passes -1 as the length, so getValue never falls back to a default for these providers.
        this(values, setIndexes, bDefaultUnknownValue, -1, componentType);
    }
    
    public ArrayInitValueProvider(final Map<Integer, ISimpleExpression> values,
            final List<Integer> setIndexes, final boolean bDefaultUnknownValue, 
            final int arrayLength, IModelGeneralType componentType) {
        super();
        _values = values;
        _setIndexes = setIndexes;
        _bDefaultUnknownValue = bDefaultUnknownValue;
        _arrayLength = arrayLength;
        _componentType = ModelIdFactory.getModelIdentifier(componentType);
    }
    
    public String toString() {
        return "ArrayInitValueProvider"; //$NON-NLS-1$
    }
    
    // types are similar if equal, or if they agree in dimensions and primitiveness
    private boolean isTypeSimilar(IModelGeneralType type) {
        // Exact match first; otherwise the types count as similar when they have the same number
        // of dimensions and the same primitiveness, e.g. two distinct primitive types with no
        // dimensions.
        if(type.equals(_componentType.getModel())) return true;
        if(type.getDimensions().length == _componentType.getModel().getDimensions().length &&
                type.isPrimitive() == _componentType.getModel().isPrimitive()) return true;
        return false;
    }

    //persistence
    public ArrayInitValueProvider(ICfgReadProcessor reader){
        super();
        // Reads happen in a different order than processExpression writes, which is fine only
        // because every field is looked up by key.
        _values = reader.readIntExprMap(_VALUES, ISimpleExpression.class);
        int[] aIndexes = reader.readIntArray(_SET_INDEXES);
        _setIndexes = new ArrayList<Integer>();
        for(int index : aIndexes) _setIndexes.add(index);
        _bDefaultUnknownValue = reader.readBoolean(_DEFAULT_UNKNOWN_VALUE);
        _arrayLength = reader.readInt(_ARRAY_LENGTH);
        _componentType = reader.readModel(_COMPONENT_TYPE);
        // Rebuilds the ordered set from the persisted array, keeping the written order.
        _accessedValues = new LinkedHashSet<ISimpleExpression>(Arrays.asList(reader.readExpressionArray(_ACCESSED_VALUES,ISimpleExpression.class)));
    }    

    @Override
    protected Value getValueInternal(IModelGeneralType type) {
        // Null means no usable default: missing values are unknown, the type differs from the
        // component type, or it is an array type assignable to a non-array type. Otherwise the
        // default value is returned.
        if(_bDefaultUnknownValue || !isTypeSimilar(type) || 
                UModelGeneralType.isArrayTypeAssignableToNonArrayType(type)) return null;
        else
            return DefaultValueProvider.INSTANCE.getValue(type);
    }
    
    public ISimpleExpression getValue(final IModelGeneralType type, 
            final int index, boolean arrayInitializedInLoop) {
        // For an array filled in a loop, no per-index value is claimed at all.
        if(arrayInitializedInLoop) return null;
        
        // An explicit entry wins even when the default-unknown flag is set.
        if(_values.containsKey(index)) {
            return _values.get(index);
        }
        
        
        // Checked after the explicit entries so that an index with a known value still gets it.
        if(_bDefaultUnknownValue || _setIndexes.contains(index)) 
            return null;
        
        // With length 3, index 2 gets the default (false, zero or a null reference), while index 3
        // or -1 gets null.
        if(_arrayLength != -1 && index < _arrayLength && index >= 0)
            return DefaultValueProvider.INSTANCE.getValue(
                    UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type));
        
        return null;
    }
    
    public Map<Integer, ISimpleExpression> getSetValues() {
        return _values;
    }
    
    public List<Integer> getSetIndexes() {
        return _setIndexes;
    }
    
    public boolean isDefaultUnknownValue() {
        return _bDefaultUnknownValue;
    }
    
    public Set<ISimpleExpression> getAccessedValues() {
        return _accessedValues;
    }
    
    /**
     * Collects every non-temporary expression read by the elements of the sub-CFG and by the
     * operands of the result, so the set describes what the initializer for this index depends on.
     */
    public void analyzeAccessedValue(final IRWCfg subCfg, final IExpression resultExpression, final int index) {
        for(final IControlFlowElement element : subCfg) {
            // do not consider temporary variables
            for( final ISimpleExpression expr : element.getAccessedValues()) {
                if(!(expr instanceof TemporaryVariable)) {
                _accessedValues.add( expr );
                
                }
            }
        }
        
        if ( resultExpression != null ) {
            for( final ISimpleExpression expr : resultExpression.getValues()) {
                if(!(expr instanceof TemporaryVariable)) {
                    _accessedValues.add( expr );
                
                }
            }
        }
        
        // Only a result that is itself a simple expression becomes the value at this index,
        // replacing any earlier entry for it.
        if (resultExpression instanceof ISimpleExpression) {
            _values.put( index, (ISimpleExpression) resultExpression );
        }
    }
    

    @Override
    public void processExpression(ICfgProcessor writer) {
        // Each field goes under its own key, matching what the reader constructor expects.
        writer.processBoolean(_bDefaultUnknownValue, _DEFAULT_UNKNOWN_VALUE);
        //persist _values
        writer.processIntExprMap(_values, _VALUES);
        
        //persist _setIndexes
        int[] aIndexes = new int[_setIndexes.size()];
        // Unboxes the list into an int array because the reader restores it with readIntArray.
        for(int i=0;i<_setIndexes.size();i++) aIndexes[i] = _setIndexes.get(i);
        writer.processIntArray(aIndexes, _SET_INDEXES);
        
        //persist array length
        writer.processInt(_arrayLength, _ARRAY_LENGTH);
        
        //persist component type
        writer.processModelId(_componentType, _COMPONENT_TYPE);

        //persist accessed values
        writer.processExprArray(
                getAccessedValues().toArray(new ISimpleExpression[getAccessedValues().size()]),
                _ACCESSED_VALUES);
        
    }

    @Override
    public void accept(IExpressionVisitor visitor){
        visitor.visit(this);
    }
}
