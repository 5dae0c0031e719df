/*
 * Carries one flow analysis violation: its rule, analyzer, language and namespace, the location
 * where it is reported, the location of its cause, an attribute map, a message and the top-level
 * steps of its path. Everything but the message is fixed at construction, and the message can be
 * replaced through setMessage. UViolationDumper reads the rule id, message, result location and
 * path elements to build both the readable text and the duplicate key.
 */
package com.ellelia.flowanalysis.common.core.violation;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.Map;
import java.util.Set;

/**
 * Implementation of IFlowAnalysisViolation interface.
 */
public class FlowAnalysisViolation implements IFlowAnalysisViolation, IModifiableViolation {

    /**
     * Numeric id, kept apart from the rule id and not read by either dump.
     */
    private final int _id;
    private final String _sRuleId;
    private final String _sAnalyzerId;
    private final String _sLanguageId;
    private final String _sNamespace;
    private final IResultLocation _resultLocation;
    /**
     * Location of the cause, kept separately from the reported location; neither dump includes it.
     */
    private final IResultLocation _causeLocation;
    /**
     * Shared with the caller and written by addAttribute, so it must be non-null before attributes
     * are added or read.
     */
    private final Map<String, String> _attributes;
    /**
     * The only field that can change after construction.
     */
    private String _sMessage;
    /**
     * Roots of the path tree; each root may have children of its own, which the dumper visits
     * recursively.
     */
    private final IFlowAnalysisPathElement[] _aElementDescriptors;

    /**
     * Constructor.
     */
    public FlowAnalysisViolation(
            int id,
            String sRuleId,
            String sAnalyzerId,
            String sLanguageId,
            String sNamespace,
            IResultLocation resultLocation,
            IResultLocation causeLocation,
            Map<String, String> attributes,
            String sMessage,
            IFlowAnalysisPathElement[] aElementDescriptors) {

        _sRuleId = sRuleId;
        _id = id;
        _sAnalyzerId = sAnalyzerId;
        _sLanguageId = sLanguageId;
        _sNamespace = sNamespace;
        _resultLocation = resultLocation;
        _causeLocation = causeLocation;
        _attributes = attributes;
        _sMessage = sMessage;
        _aElementDescriptors = aElementDescriptors;
    }

    public int getId() {

        return _id;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisViolation#getRuleId()
     */
    @Override
    public String getRuleId() {

        return _sRuleId;
    }

    public String getAnalyzerId() {

        return _sAnalyzerId;
    }

    public String getLanguageId() {

        return _sLanguageId;
    }

    public String getNamespace() {

        return _sNamespace;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisViolation#getResultLocation()
     */
    @Override
    public IResultLocation getResultLocation() {

        return _resultLocation;
    }

    public IResultLocation getCauseLocation() {

        return _causeLocation;
    }

    public void addAttribute(String sName, String sValue) {

        _attributes.put(sName, sValue);
    }

    public Set<String> getAttributeNames() {

        return _attributes.keySet();
    }

    public String getAttribute(String sName) {

        return _attributes.get(sName);
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisViolation#getMessage()
     */
    @Override
    public String getMessage() {

        return _sMessage;
    }

    /**
     * @see com.ellelia.xtest.results.api.IFlowAnalysisViolation#getPathElements()
     */
    @Override
    public IFlowAnalysisPathElement[] getPathElements() {

        return _aElementDescriptors;
    }

    public void setMessage(String sMessage) {

        // Replacing the message changes both dumps, since the duplicate key includes the message
        // as is and the readable text includes it trimmed.
        _sMessage = sMessage;
    }

    public String getContext() {

        // FA does not produce context based violations
        return null;
    }

}
