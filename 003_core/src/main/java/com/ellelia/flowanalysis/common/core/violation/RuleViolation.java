/*
 * Carries a rule violation without a path: its rule, analyzer, language and namespace, its
 * reported location, an attribute map and a message. Only the message can change, through
 * setMessage, and getContext always returns null. Because it is not an IFlowAnalysisViolation,
 * UViolationDumper gives it just the header line and no path lines.
 */
package com.ellelia.flowanalysis.common.core.violation;

import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.Map;
import java.util.Set;

/**
 * Implementation of IRuleViolation interface.
 */
public class RuleViolation implements IRuleViolation, IModifiableViolation {

    private final String _sRuleId;
    private final String _sAnalyzerId;
    private final String _sLanguageId;
    private final String _sNamespace;
    /**
     * May be null; the dumper then leaves the file name and line out of the header and adds no
     * location to the duplicate key.
     */
    private final IResultLocation _resultLocation;
    /**
     * Shared with the caller, and addAttribute changes that same map, so it must be non-null
     * before attributes are added or read.
     */
    private final Map<String, String> _attributes;
    private String _sMessage;

    /**
     * Constructor.
     */
    public RuleViolation(
            String sRuleId,
            String sAnalyzerId,
            String sLanguageId,
            String sNamespace,
            IResultLocation resultLocation,
            Map<String, String> attributes,
            String sMessage) {

        _sRuleId = sRuleId;
        _sAnalyzerId = sAnalyzerId;
        _sLanguageId = sLanguageId;
        _sNamespace = sNamespace;
        _resultLocation = resultLocation;
        _attributes = attributes;
        _sMessage = sMessage;
    }

    /**
     * @see com.ellelia.xtest.results.api.IRuleViolation#getRuleId()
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
     * @see com.ellelia.xtest.results.api.IRuleViolation#getResultLocation()
     */
    @Override
    public IResultLocation getResultLocation() {

        return _resultLocation;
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
     * @see com.ellelia.xtest.results.api.IRuleViolation#getMessage()
     */
    @Override
    public String getMessage() {

        return _sMessage;
    }

    public void setMessage(String sMessage) {

        // A new message changes both the readable dump and the duplicate key built from this
        // violation.
        _sMessage = sMessage;
    }

    public String getContext() {

        // FA does not produce context based violations
        return null;
    }
}
