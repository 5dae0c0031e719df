/*
 * Represents a C++ template parameter as a general type whose identity is its name, nesting depth
 * and position in the parameter list. Equality and hashing use exactly these three values, and
 * they are also serialized and added to the unique key. Every shape query (primitive, array,
 * simple, pointer, reference, intersection) answers false, and element, component and simple-type
 * lookups return null, so callers cannot treat a parameter as a concrete type.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.xtest.cpp.util.UObject;

import java.util.Arrays;

/*
 * Models a template parameter type, identified by its name, depth and position.
 */
class TemplateParameterType extends AbstractCppGeneralType {

    private static final long serialVersionUID = 8479841423911167455L;
    private String _name;
    private long _depth;
    private int _position;

    /**
     * @param name - template parameter name
     * @param depth - template deep
     * @param position - position of param in template arguments list
     */
    TemplateParameterType(String name, long depth, int position) {
        _name = name;
        _depth = depth;
        _position = position;
    }

    /**
     * Reads back the Position, Depth and Name entries that processElement writes after the base
     * entries.
     */
    public TemplateParameterType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
        super(elementCreationProcessor, sKey);
        _position = elementCreationProcessor.getInteger("Position"); //$NON-NLS-1$
        _depth = elementCreationProcessor.getLong("Depth"); //$NON-NLS-1$
        _name = elementCreationProcessor.getString("Name"); //$NON-NLS-1$
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal parameters always hash
        // alike.
        return Arrays.hashCode(new Object[] {
            Integer.valueOf(_position), Long.valueOf(_depth), _name
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TemplateParameterType) {
            TemplateParameterType other = (TemplateParameterType) obj;
            // Two parameters are equal only if position, depth and name all match. For example, T
            // at depth 1 and position 0 equals another T at depth 1 and position 0, but not T at
            // depth 1 and position 1.
            return _position == other._position && _depth == other._depth && UObject.equals(_name, other._name);
        }
        return false;
    }
    
    public int getPosition() {
        return _position;
    }
    
    public long getDepth() {
        return _depth;
    }

    @Override
    public boolean isTypeParameter() {
        return true;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public IModelType getSimpleType() {
        return null;
    }
    
    @Override
    public IModelGeneralType getElementType() {
        return null;
    }
    
    @Override
    public IModelGeneralType getComponentType() {
        return null;
    }
    
    @Override
    public int[] getDimensions() {
        // Returns a new empty array on every call, since a template parameter has no dimensions.
        return new int[0];
    }

    @Override
    public IModelProject getProject() {
        // Template parameters report no owning project.
        return null;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public boolean isByRef() {
        return false;
    }

    @Override
    public boolean isPointer() {
        return false;
    }

    @Override
    public boolean isIntersectionType() {
        return false;
    }
    
    @Override
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
      super.processElement(languageElementProcessor);
      
      languageElementProcessor.processInt("Position", _position); //$NON-NLS-1$
      languageElementProcessor.processLong("Depth", _depth); //$NON-NLS-1$
      languageElementProcessor.processString("Name", _name); //$NON-NLS-1$
    }

    @Override
    protected String calculateUniqueKey() {
      // Extends the base key with the name, position and depth, then hashes the combined text.
      StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
      sb.append(_name);
      sb.append(LangKeyGenUtil.intToKey(_position));
      sb.append(LangKeyGenUtil.longToKey(_depth));
      return LangKeyGenUtil.hashLanguageElement(sb.toString());
    }
}
