/*
 * Computes a hash per File and caches it until initialize or cleanUp empties the cache. getHash
 * reads the cache without locking, then on a miss locks the cache, checks again and computes, so
 * concurrent misses run one after another and each file is hashed at most once between clears; two
 * meters time all calls and the misses alone.
 */
package com.ellelia.flowanalysis.common.configuration.utils;

import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UFileHash
{
   private static final Map<File, Integer> _CACHE = new ConcurrentHashMap<File, Integer>();

   public static void initialize()
   {
      _CACHE.clear();
   }

   /**
    * @return the hash of the file or zero when file does not exist.
    */
   @SuppressWarnings("boxing")
   public static int getHash(final File file) {
      _ALL_METER.start();
      try
      {
         if (_CACHE.containsKey(file))
         {
            return _CACHE.get(file);
         }

         synchronized (_CACHE)
         {
            if (_CACHE.containsKey(file)) {
               return _CACHE.get(file);
            }
            _COMPUTE_METER.start();
            try
            {
               // A missing file is cached as 0, so it keeps returning 0 after it is created until
               // the cache is cleared.
               int result = file.exists() ? UIO.fileHash(file) : 0;
               _CACHE.put(file, result);
               return result;
            }
            finally
            {
               _COMPUTE_METER.stop();
            }
         }
      }
      finally
      {
         _ALL_METER.stop();
      }
   }

   public static void cleanUp() {
      _CACHE.clear();
   }

   private static final PerformanceMeter _ALL_METER = UProfiler.getMeter("UFileHash.getHash()"); //$NON-NLS-1$
   private static final PerformanceMeter _COMPUTE_METER = UProfiler.getMeter("UFileHash.getHash() : compute"); //$NON-NLS-1$
}
