/*
 * Loads message bundles for classes whose resources live outside this jar, finding a root resource
 * directory through one shared resolver. The resolver sits in a static field that is set at most
 * once: the first setResourcesMainDirectory call wins. If no setter has run before the first load,
 * a resolver that returns an empty path is installed, and each load then falls back to a "res"
 * directory beside the class's code location.
 */
package com.ellelia.flowanalysis.common.util.nls;

import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.base.nls.MessageResourceBundle;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Invocation of this method is required prior to use of bundles outside this jar file.
 */
public class ExternalNLS {

   /**
    * Shared by all loads; stays null until the first setter call or the first resolution.
    */
   private static IResourcesPathsResolver _resourcesPath;

   /**
    * Invocation of this method is required prior to use of bundles outside this jar file.
    */
   public static void initExternalMessages(Class<?> clazz_) {
      String jarPath = clazz_.getProtectionDomain().getCodeSource().getLocation().getPath();
      String packageName = clazz_.getPackage().getName();

      initExternalMessages(clazz_, jarPath, packageName);
   }

   public static void initExternalMessages(Class<?> clazz_, String jarPath_, String packageName_) {
      // For package com.x.y the bundle is "com.x.y.res.messages".
      String sBundleName = packageName_ + ".res.messages";
      File resDir = getRootResourcesPath(clazz_, sBundleName);
      MessageResourceBundle.load(sBundleName, clazz_, resDir);
   }

   public static void load(String sBundleName_, Class<?> clazz_, Properties props) {
      File resDir = getRootResourcesPath(clazz_, sBundleName_);
      MessageResourceBundle.load(sBundleName_, clazz_, resDir, props);
   }

   private static File getRootResourcesPath(Class<?> clazz_, String bundleName_) {
      File resDir = new File(""); //$NON-NLS-1$
      String resDirPath = getPathResolver().getRootDirectory(clazz_, bundleName_);
      // A null or empty path from the resolver means a "res" directory next to the class's code
      // source is used, for example /opt/lib/tool.jar gives /opt/lib/res.
      if (resDirPath != null && !resDirPath.isEmpty()) {
         resDir = new File(resDirPath);
      } else {
         try {
            File jarPath = new File(clazz_.getProtectionDomain().getCodeSource().getLocation().toURI());
            resDir = new File(jarPath.getParent(), "res"); //$NON-NLS-1$
         } catch (URISyntaxException e) {
            // On this failure the empty-path File is returned.
            Logger.INSTANCE.error("Could not initialize root resources path", e); //$NON-NLS-1$
         }
      }
      return resDir;
   }

   public static void setResourcesMainDirectory(final String dirPath_) {
      // Only the first directory or resolver sticks; any later call just logs a warning.
      if (_resourcesPath != null) {
         UTLoggerWrapper.warn(Logger.INSTANCE, "Resources main directory is already initialized."); //$NON-NLS-1$
         return;
      }

      _resourcesPath = new IResourcesPathsResolver() {

         @Override
         public String getRootDirectory(Class<?> ignored_, String alsoIgnored_) {
            return dirPath_;
         }
      };
   }

   private static IResourcesPathsResolver getPathResolver() {
      if (_resourcesPath == null) {
         Logger.INSTANCE.warn("External resources root directory was not set, using default settings"); //$NON-NLS-1$
         // Installing the empty path here also blocks every later setResourcesMainDirectory call,
         // so the setters must run before the first load.
         setResourcesMainDirectory(""); //$NON-NLS-1$
      }
      return _resourcesPath;
   }

   public static void setResourcesMainDirectory(IResourcesPathsResolver resolver_) {
      if (_resourcesPath != null) {
         Logger.INSTANCE.warn("Resources main directory is already initialized."); //$NON-NLS-1$
         return;
      }

      _resourcesPath = resolver_;
   }
}
