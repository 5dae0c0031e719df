package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Base interface for classes validating paths.
 */
public interface IPathValidator {

   /**
    * Checks whether the given path is valid. These additional requirements for it were given when
    * creating the validator. This method usually does not change without time since pathValidators
    * are created, therefore monitoring validators is possible by observing values returned by this
    * method.
    *
    * @param path a {@link FlowPath} to be validated
    * @return <code>true</code> if the path satisfies all requirements, otherwise <code>false</code>
    */
   public boolean isPathValid( FlowPath path );
}
