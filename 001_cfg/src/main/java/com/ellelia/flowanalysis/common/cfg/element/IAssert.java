/*
 * Assertion that is a conditional yet has a single successor.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IAssert extends IConditional, ISimpleFlowElement {

}
