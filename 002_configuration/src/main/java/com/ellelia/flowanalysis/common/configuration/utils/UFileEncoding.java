/*
 * Finds and caches the character encoding of test inputs and of plain files, using a helper built
 * from the configuration context by initialize. Each getEncoding checks its own concurrent cache
 * first and computes only on a miss, timing the whole call and the miss separately with two
 * performance meters. Only non-null results are cached, so inputs with no known encoding are
 * recomputed on every call. initialize replaces the helper and empties both caches; cleanUp
 * empties them but keeps the helper.
 */
package com.ellelia.flowanalysis.common.configuration.utils;

import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class for getting encoding for given {@link IFileTestableInput}.
 */
public class UFileEncoding
{
   /**
    * Null until initialize gets a context, and set back to null by initialize(null); the File
    * overload then returns null at once, without using the cache or the meters.
    */
   private static FileEncodingHelper _HELPER = null;

   /**
    * ConcurrentHashMap rejects null values, so a null encoding is checked for and never stored
    * here.
    */
   private static Map<IFileTestableInput, String> _CACHE = new ConcurrentHashMap<IFileTestableInput, String>();

   private static Map<File, String> _FILE_CACHE = new ConcurrentHashMap<File, String>();

   public static void initialize(ITestConfigurationServiceContext context)
   {
      _HELPER = (null == context) ? null : new FileEncodingHelper(context);
      // Both caches are emptied here, so no entries made with the previous helper remain.
      _CACHE.clear();
      _FILE_CACHE.clear();
   }

   /**
    * @param testable non-null {@link IFileTestableInput}
    * @return the encoding name or {@code null} when no encoding could be determined.
    */
   @SuppressWarnings("boxing")
   public static String getEncoding(final IFileTestableInput testable)
   {
      // Started before the cache check, so this meter counts cache hits as well as misses; each
      // finally block stops its meter even when the computation throws.
      _ALL_METER.start();
      try
      {
         if (_CACHE.containsKey(testable))
         {
            return _CACHE.get(testable);
         }

         _COMPUTE_METER.start();
         try
         {
            // The helper is passed as it stands and is null if initialize had no context.
            String sResult = TestableInputUtil.getEncoding(testable, _HELPER);
            if (sResult != null)
            {
               // Non-null results are replaced by the instance from the shared string pool before
               // caching, unlike the File overload, which stores the helper's string directly.
               sResult = GlobalObjectPools.INSTANCE.strings().get(sResult);
               _CACHE.put(testable, sResult);
               UTLoggerWrapper.debug(Logger.INSTANCE, UFormat.format("Encoding calculated for {0}: {1}", testable, sResult)); //$NON-NLS-1$
            }
            else
            {
               Logger.INSTANCE.debug(UFormat.format("Encoding calculated for {0}: null", testable)); //$NON-NLS-1$
            }
            return sResult;
         }
         finally
         {
            _COMPUTE_METER.stop();
         }
      }
      finally
      {
         _ALL_METER.stop();
      }
   }

   /**
    * @param file non-null {@link File}
    * @return the encoding name or {@code null} when no encoding could be determined.
    */
   @SuppressWarnings("boxing")
   public static String getEncoding(final File file)
   {
      if (_HELPER == null)
      {
         return null;
      }

      _ALL_METER.start();
      try
      {
         if (_FILE_CACHE.containsKey(file))
         {
            return _FILE_CACHE.get(file);
         }

         _COMPUTE_METER.start();
         try
         {
            String sResult = _HELPER.getEncoding(file);
            if (sResult != null)
            {
               _FILE_CACHE.put(file, sResult);
               UTLoggerWrapper.debug(Logger.INSTANCE, UFormat.format("Encoding calculated for {0}: {1}", file, sResult)); //$NON-NLS-1$
            }
            else
            {
               Logger.INSTANCE.debug(UFormat.format("Encoding calculated for {0}: null", file)); //$NON-NLS-1$
            }
            return sResult;
         }
         finally
         {
            _COMPUTE_METER.stop();
         }
      }
      finally
      {
         _ALL_METER.stop();
      }
   }

   /**
    * Keeps the current helper, so later lookups recompute with it.
    */
   public static void cleanUp()
   {
      _CACHE.clear();
      _FILE_CACHE.clear();
   }

   private static final PerformanceMeter _ALL_METER = UProfiler.getMeter("UFileEncoding.getEncoding()"); //$NON-NLS-1$
   private static final PerformanceMeter _COMPUTE_METER = UProfiler.getMeter("UFileEncoding.getEncoding() : compute"); //$NON-NLS-1$


}
