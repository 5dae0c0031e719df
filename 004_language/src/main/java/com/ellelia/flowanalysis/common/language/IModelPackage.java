package com.ellelia.flowanalysis.common.language;

/**
 * PACKAGE model.
 */
public interface IModelPackage extends IModelElement {

  // currently does not have any additional methods which needs to be added
}
