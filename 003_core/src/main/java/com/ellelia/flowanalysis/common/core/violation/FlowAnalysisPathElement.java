/*
 * Holds one step of a flow analysis violation path: its description, source location, type, kind,
 * annotations, exception details and child steps. Every value comes from the constructor and is
 * stored as given, without copies. Children make the steps a tree, which UViolationDumper walks
 * depth first. Only the attribute map can change after construction, through addAttribute.
 */
package com.ellelia.flowanalysis.common.core.violation;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of IFlowAnalysisPathElement interface.
 */
public class FlowAnalysisPathElement implements IFlowAnalysisPathElement {

    private final String _sDescription;
    private final IResultLocation _location;
    /**
     * Shared with the caller, and addAttribute writes into this same map, so it must be non-null
     * and modifiable before attributes are added or read.
     */
    private final Map<String, String> _attributes;
    /**
     * Nested steps, each dumped one level deeper; the dumper iterates this array directly, so it
     * must be non-null when the element is dumped.
     */
    private final IFlowAnalysisPathElement[] _aChildren;
    private final char _kind;
    /**
     * The identifier of this type is printed first on each dumped line, padded with spaces to at
     * least two characters.
     */
    private final IFlowAnalysisPathElement.Type _type;
    private final boolean _bImportant;
    private final String _sThrownTypes;
    private final String _sThrowingMethod;
    /**
     * The dumper prints annotations of kind cause or point as their own lines before the step, and
     * all other kinds after it on the same line.
     */
    private final List<IPathElementAnnotation> _annotations;

    /**
     * Constructor.
     */
    public FlowAnalysisPathElement(
            String sDescription,
            IResultLocation location,
            Map<String, String> attributes,
            IFlowAnalysisPathElement[] aChildren,
            char kind,
            IFlowAnalysisPathElement.Type type,
            boolean bImportant,
            String sThrownTypes,
            String sThrowingMethod,
            List<IPathElementAnnotation> annotations) {

        _sDescription = sDescription;
        _location = location;
        _attributes = attributes;
        _aChildren = aChildren;
        _kind = kind;
        _type = type;
        _bImportant = bImportant;
        _sThrownTypes = sThrownTypes;
        _sThrowingMethod = sThrowingMethod;
        _annotations = annotations;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement#getDescription()
     */
    @Override
    public String getDescription() {

        return _sDescription;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement#getLocation()
     */
    @Override
    public IResultLocation getLocation() {

        return _location;
    }

    public Map<String, String> getAttributes() {

        return _attributes;
    }

    public void addAttribute(String sName, String sValue) {

        // Changes the map passed to the constructor, so anyone else holding that map sees the new
        // attribute.
        _attributes.put(sName, sValue);
    }

    public Set<String> getAttributeNames() {

        // A view backed by the map, so it reflects attributes added later.
        return _attributes.keySet();
    }

    public String getAttribute(String sName) {

        return _attributes.get(sName);
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement#getChildren()
     */
    @Override
    public IFlowAnalysisPathElement[] getChildren() {

        // Returns the stored array itself, so changing its entries changes this element's
        // children.
        return _aChildren;
    }

    public char getKind() {

        return _kind;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement#getAnnotations()
     */
    @Override
    public List<IPathElementAnnotation> getAnnotations() {

        return _annotations;
    }

    public String getThrownTypes() {

        return _sThrownTypes;
    }

    public String getThrowingMethod() {

        return _sThrowingMethod;
    }

    public boolean isImportant() {

        return _bImportant;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement#getType()
     */
    @Override
    public IFlowAnalysisPathElement.Type getType() {

        return _type;
    }

    /**
     * Implementation of IFlowAnalysisPathElement.Type interface.
     */
    public static class TypeImpl implements IFlowAnalysisPathElement.Type {

        private final String _sIdentifier;

        /**
         * Constructor.
         */
        public TypeImpl(String sIdentifier) {

            // Stored as given; a null identifier would fail when the dumper takes its length.
            _sIdentifier = sIdentifier;
        }

        /**
         * @see com.ellelia.xtest.results.api.IFlowAnalysisPathElement.Type#getIdentifier
         */
        @Override
        public String getIdentifier() {

            return _sIdentifier;
        }

    }

}
