package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;

/**
 * Informs about situations when the type of a {@link FAViolationElementDescriptor} is changed.
 */
public interface IDescriptorTypeChangeListener {

    /**
     * Receives the descriptor together with the type it is being given.
     */
    void descriptorTypeChanged(FAViolationElementDescriptor violationDescriptor, FAElementDescriptorType newDescriptorType);
}
