package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;

/**
 * Exception thrown when model for the same method is defined more than once.
 */
public final class ModelRedefinitionException extends ModelException {

    /**
     * @param method method for which already model exists
     * @param descriptor redefined model element
     * @param previousDescriptor model attribute of the element
     */
    public ModelRedefinitionException(IModelMethod method, IMethodElement descriptor, ModelAttribute previousDescriptor) {
        // For a clash of single model elements; the message shows the new element first, then the
        // existing attribute.
        super("Model element redefinition for method " + UModelMethod.getFullMethodName(method, true) + ": " + descriptor + " = " + previousDescriptor); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
    }

    /**
     * @param method method for which already model exists
     * @param previousDescriptor first of the conflicting models
     * @param descriptor second of the conflicting models
     */
    public ModelRedefinitionException(IModelMethod method, IModelDescriptor previousDescriptor, IModelDescriptor descriptor) {
        // For descriptors that could not be merged; merge passes the incoming descriptor as the
        // first one and itself as the second.
        super("Model redefinition for method " + UModelMethod.getFullMethodName(method, true) + ": " + previousDescriptor + " -> " + descriptor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
    }

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 7796846439691738218L;
}
