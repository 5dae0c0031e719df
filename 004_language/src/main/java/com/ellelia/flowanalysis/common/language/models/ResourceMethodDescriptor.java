package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Model descriptor for a resource-handling method. Reporting options come from the shared
 * properties map, and the API set drives how two descriptors for the same method are merged.
 */
public final class ResourceMethodDescriptor extends ModelMethodDescriptor {

    private static final long serialVersionUID = 6825096267081567187L;

    /**
     * Held by reference, not copied. merge() writes a combined close matcher into it, so the
     * caller's map changes as well.
     */
    private final Map _properties;

    private final boolean _dontReportAtTermination;
    /**
     * Starts with at most the single "API" property value. It only grows in merge(), where APIs
     * from another descriptor are added.
     */
    private final Collection<String> _apis = UCollection.<String>createLinkedHashSet(1);


    private final boolean _custom;
    private final ILValueConstraint _returnValueConstraint;
    private final Map<Integer, ILValueConstraint> _parametersConstraint;
    /**
     * Not final, because the delegating constructors set it after this(...). It stays false unless
     * one of those constructors is used.
     */
    private boolean _returnedValueWhenOpen;
    private final boolean _bReturnRefToTResource;

    public static final String API = "API";
    public static final String API_NOTE = "API_NOTE";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String CAUSE_MESSAGE = "causeMessage";
    public static final String POINT_MESSAGE = "pointMessage";
    public static final String TRACKED_VARIABLES_MESSAGE = "trackedVariablesMessage";
    public static final String NOT_IN_HEAP_ALLOCATION_ALLOWED = "notInHeapAllocationAllowed";
    public static final String CLOSE_MATCHER = "matcher";
    public static final String RESOURCE_IS_MEMORY = "resourceIsMemory";
    public static final String DONT_REPORT_AT_TERMINATION_PROPERTY_NAME = "dontReportAtApplicationTermination";

    public ResourceMethodDescriptor(ModelAspectId aspect,
            LValueDescriptor[] parametersDescriptors,
            LValueDescriptor returnedValueDescriptor,
            LValueDescriptor thisValueDescriptor,
            Map properties,
            boolean dontReportAtTermination,
            boolean custom,
            boolean returnedValueWhenOpen) {
        // The chained constructor runs first and must not read _returnedValueWhenOpen, since it is
        // still false at that point.
        this(aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor, properties, dontReportAtTermination, custom);
        _returnedValueWhenOpen = returnedValueWhenOpen;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect,
            LValueDescriptor[] parametersDescriptors,
            LValueDescriptor returnedValueDescriptor,
            LValueDescriptor thisValueDescriptor,
            Map properties,
            boolean dontReportAtTermination,
            boolean custom) {
        super(aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor);
        // Must be assigned before initializeApi(), which reads the "API" entry from this map. A
        // null map would throw there.
        _properties = properties;
        initializeApi();
        _dontReportAtTermination = dontReportAtTermination;
        _custom = custom;
        _returnValueConstraint = null;
        _parametersConstraint = new HashMap<Integer, ILValueConstraint>();
        _bReturnRefToTResource = false;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect,
            ILValueDescriptorsProvider parametersProvider,
            LValueDescriptor returnValueAffected,
            LValueDescriptor thisValueAffected,
            Map properties,
            boolean dontReportAtTermination,
            boolean custom) {
        super(aspect, parametersProvider, returnValueAffected, thisValueAffected);
        _properties = properties;
        initializeApi();
        _dontReportAtTermination = dontReportAtTermination;
        _custom = custom;
        _returnValueConstraint = null;
        _parametersConstraint = new HashMap<Integer, ILValueConstraint>();
        _bReturnRefToTResource = false;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect, LValueDescriptor[] parametersDescriptors, LValueDescriptor returnedValueDescriptor,
            LValueDescriptor thisValueDescriptor, ILValueConstraint returnValueConstraint, Map properties, boolean dontReportAtTermination, boolean custom) {
        super(aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor);
        _properties = properties;
        initializeApi();
        _dontReportAtTermination = dontReportAtTermination;
        _custom = custom;
        _returnValueConstraint = returnValueConstraint;
        _parametersConstraint = new HashMap<Integer, ILValueConstraint>();
        _bReturnRefToTResource = false;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect, ILValueDescriptorsProvider parametersProvider, LValueDescriptor returnValueAffected,
            LValueDescriptor thisValueAffected, ILValueConstraint returnValueConstraint, Map properties, boolean dontReportAtTermination, boolean custom) {
        super(aspect, parametersProvider, returnValueAffected, thisValueAffected);
        _properties = properties;
        initializeApi();
        _dontReportAtTermination = dontReportAtTermination;
        _custom = custom;
        _returnValueConstraint = returnValueConstraint;
        _parametersConstraint = new HashMap<Integer, ILValueConstraint>();
        _bReturnRefToTResource = false;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect, ILValueDescriptorsProvider parametersProvider, LValueDescriptor returnValueAffected,
            LValueDescriptor thisValueAffected, ILValueConstraint returnValueConstraint, Map properties, boolean dontReportAtTermination, boolean custom,
            boolean returnedValueWhenOpen) {
        // The flag is set after the chained constructor finishes, just as in the array-based
        // overload.
        this(aspect, parametersProvider, returnValueAffected, thisValueAffected, returnValueConstraint, properties, dontReportAtTermination, custom);
        _returnedValueWhenOpen = returnedValueWhenOpen;
    }

    public ResourceMethodDescriptor(ModelAspectId aspect, LValueDescriptor[] parametersDescriptors, LValueDescriptor returnedValueDescriptor,
            LValueDescriptor thisValueDescriptor, ILValueConstraint returnValueConstraint, Map<String, String> properties,
            Map<Integer, ILValueConstraint> parametersConstraint, boolean dontReportAtTermination, boolean custom, boolean bReturnRefToResource) {
        super(aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor);
        _properties = properties;
        initializeApi();
        _dontReportAtTermination = dontReportAtTermination;
        _custom = custom;
        _returnValueConstraint = returnValueConstraint;
        // Stored as passed. If it is null, getParameterConstraint() will throw, unlike the other
        // constructors, which always create an empty map.
        _parametersConstraint = parametersConstraint;
        _bReturnRefToTResource = bReturnRefToResource;
    }

    public boolean sameApi(ResourceMethodDescriptor other) {
        return sameApi(other._apis);
    }

    /**
     * Returns {@code true} if {@code other} contains some API
     *
     * @param other the collection of APIs to be checked
     *
     * @return {@code true} if {@code other} contains some API
     */
    public boolean sameApi(Collection<String> other) {
        if (other == null || _apis == null) {
            return false;
        }
        // Two descriptors with no API at all count as the same API. So an API-less descriptor
        // never takes the union branch in merge() with another API-less one.
        return !UCollection.disjoint(_apis, other) || ((_apis.isEmpty()) && other.isEmpty());
    }

    /**
     * Returns the collection of APIs
     *
     * @return the collection of APIs
     */
    public Collection<String> getApis() {
        return _apis;
    }

    /**
     * Returns the note for related API associated with the corresponding method descriptor
     *
     * @return note for related API
     */
    public String getApiNote() {
        return (String) _properties.get(API_NOTE);
    }

    /**
     * Returns the error message pattern associated with the corresponding method descriptor
     *
     * @return the error message pattern
     */
    public String getErrorMessagePattern() {
        return (String) _properties.get(ERROR_MESSAGE);
    }

    /**
     * Returns the cause message associated with the corresponding method descriptor
     *
     * @return the cause message
     */
    public String getCauseMessage() {
        return (String) _properties.get(CAUSE_MESSAGE);
    }

    /**
     * Returns the point message associated with the corresponding method descriptor.
     *
     * @return the point message
     */
    public String getPointMessage() {
        return (String) _properties.get(POINT_MESSAGE);
    }

    /**
     * Returns the chain of variables message associated with the corresponding method descriptor.
     *
     * @return the chain of variables message
     */
    public String getTrackedVariablesMessage() {
        return (String) _properties.get(TRACKED_VARIABLES_MESSAGE);
    }

    /**
     * Returns ignoring of leaks at application termination point.
     *
     * @return {@code true} if leaks at application termination point would be ignored
     */
    public boolean dontReportLeakAtApplicationTermination() {
        return _dontReportAtTermination;
    }

    public boolean isReturnRefToResource() {
        return _bReturnRefToTResource;
    }

    /**
     * Returns {@code true} if allocation stack cannot be deep explored
     *
     * @return {@code true} if allocation stack cannot be deep explored
     */
    public boolean notInHeapAllocationAllowed() {
        // Only the exact string "true" enables this. Any other value or type, or a missing entry,
        // means false.
        return "true".equals(_properties.get(NOT_IN_HEAP_ALLOCATION_ALLOWED));
    }

    public boolean supportsMultipleOpenings() {
        return true;
    }

    @Override
    public IModelDescriptor merge(IModelDescriptor other, IModelMethod method) throws ModelRedefinitionException {
        if ((other instanceof ResourceMethodDescriptor)) {
            ResourceMethodDescriptor otherResource = (ResourceMethodDescriptor) other;
            // merge API model only if API is different
            if (!sameApi(otherResource)) {
                _apis.addAll(otherResource._apis);

                AbstractMethodMatcher closeMatcher = getCloseMatcher();
                AbstractMethodMatcher otherCloseMatcher = otherResource.getCloseMatcher();
                // If either side has no close matcher, the existing matcher is kept unchanged and
                // the other side's matcher is dropped.
                if (closeMatcher != null && otherCloseMatcher != null) {
                    AbstractMethodMatcher mergedMatcher = CompositeOrMethodMatcher.create(closeMatcher, otherCloseMatcher);
                    _properties.put(CLOSE_MATCHER, mergedMatcher);
                }
                return this;
            }
        }
        // Same API, or a descriptor of another kind, goes to the superclass merge, which may throw
        // ModelRedefinitionException.
        return super.merge(other, method);
    }

    /**
     * Returns matcher for methods which close the resource
     *
     * @return matcher for methods which close the resource
     */
    public AbstractMethodMatcher getCloseMatcher() {
        return (AbstractMethodMatcher) _properties.get(CLOSE_MATCHER);
    }

    /**
     * Returns the flag which indicates if resource should be treated as memory.
     *
     * @return {@code true} if resource should be treated as memory
     */
    public boolean isMemory() {
        // As with notInHeapAllocationAllowed, only the exact string "true" counts.
        return "true".equals(_properties.get(RESOURCE_IS_MEMORY));
    }

    /**
     * Returns the flag which indicates if the descriptor was created from user XML file - custom descriptors.
     *
     * @return {@code true} if the descriptor was created from user XML file
     */
    public boolean isCustom() {
        return _custom;
    }

    /**
     * Returns constraints defined for return value
     *
     * @return constraints defined for return value
     */
    public ILValueConstraint getReturnValueConstraint() {
        return _returnValueConstraint;
    }

    /**
     * Returns constraints defined for parameter
     *
     * @param index index of parameter
     *
     * @return constraints defined for parameter
     */
    public ILValueConstraint getParameterConstraint(Integer index) {
        // Returns null when no constraint is stored for this index.
        return _parametersConstraint.get(index);
    }

    private void initializeApi() {
        final Object api = _properties.get(API); // optional attribute "API"
        // Non-string values are ignored, which leaves the API set empty.
        if (api instanceof String) {
            _apis.add((String) api);
        }
    }

    /**
     * Returns the flag which indicates which value should be used for analysis of opened resource leak.
     *
     * @return {@code true} if value returned when resource is open should be used for
     * analysis, {@code false} if value returned when resource is closed should be used
     */
    public boolean getReturnedValueWhenResourceIsOpen() {
        return _returnedValueWhenOpen;
    }
}
