package com.ellelia.flowanalysis.common.util.nls;

/**
 * Interface for paths resolution for external messages files.
 * @see {@link ExternalNLS}
 *
 */
public interface IResourcesPathsResolver {
   /**
    * Gets root directory with resources for bundle associated with the class.
    * @param clazz_ class with external resources
    * @param bundleName_ name of the bundle associated with the class
    * @return path of root directory with resources for given class
    */
   String getRootDirectory(Class<?> clazz_, String bundleName_);
}
