/*
 * Marker for lambda methods, adding nothing to the reference-method contract.
 */
package com.ellelia.flowanalysis.common.language;

public interface IModelLambdaMethod extends IModelReferenceMethod {
}
