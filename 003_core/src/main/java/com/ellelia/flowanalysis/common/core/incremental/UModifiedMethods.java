package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelMethod;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.crypto.EncodeUtil;

import java.util.Arrays;

/**
 * Utility for finding out if method has been modified in between two analyses.
 * 
 */
public final class UModifiedMethods {

  private UModifiedMethods() {}

  /**
   * @param methodInfoProvider
   * @param method
   * 
   * @return control flow graph method version as returned by
   *         {@link IMethodCfg#getCfgVersion()} or empty byte array if cfg not found for method
   */
  public static byte[] getCfgVersion(IMethodInfoProvider methodInfoProvider, IModelMethod method) {
    IMethodCfg cfg = UMethodInfo.getMethodCfg(methodInfoProvider, method);
    if (cfg == null) {
      // The same empty array instance is returned every time, so callers can detect "no cfg" by
      // reference comparison.
      return NO_CFG;
    } else {
      // The version string is turned into bytes with the native encoding, so stored versions only
      // compare equal when produced under the same encoding.
      return cfg.getCfgVersion().getBytes(EncodingUtil.getNativeEncoding());
    }
  }

  /**
   * @param methodInfoProvider
   * @param method
   *        a method
   * @param cfgVersion
   *        control flow graph version returned by method {@link IMethodCfg#getCfgVersion()} when
   *        generating data pack
   * @return <b>true</b> if the method is modified in reference to the <code>cfgVersion</code>
   */
  public static boolean isModified(IMethodInfoProvider methodInfoProvider, IModelMethod method, byte[] cfgVersion) {
    byte[] newVersion = getCfgVersion(methodInfoProvider, method);
    // Identity check against NO_CFG, not content: a cfg whose version encodes to zero bytes is
    // still compared by content below.
    if (newVersion == NO_CFG) {
      // no cfg now: modified only if a version had been stored before
      return cfgVersion.length != 0;
    }
    // Content comparison; a null stored version makes Arrays.equals return false, so the method
    // counts as modified.
    boolean modified = !Arrays.equals(newVersion, cfgVersion);
    if (modified) {
      Logger.INSTANCE.debug(UFormat
        .format("Method was modified {0}" + IStringConstants.LINE_SEPARATOR + "Old version: {1} new: {2}", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
                                                                                                                        method,
                                                                                                                        EncodeUtil.hexEncode(cfgVersion),
                                                                                                                        EncodeUtil
                                                                                                                          .hexEncode(newVersion) }));
    }
    return modified;
  }

  /**
   * @return <b>true</b> if <em>any</em> of the <code>methods</code> is modified in reference to the
   *         <code>cfgVersions</code>
   */
  public static boolean areModified(IMethodInfoProvider methodInfoProvider, IModelMethod[] methods, byte[][] cfgVersions) {
    // cfgVersions must be at least as long as methods and aligned by index; an empty methods array
    // yields false.
    for (int i = 0; i < methods.length; i++) {
      if (isModified(methodInfoProvider, methods[i], cfgVersions[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if all of the <code>methods</code> exist.
   * 
   * @param methods
   * 
   * @return <b>true</b> all methods exist
   */
  public static boolean exist(IModelMethod[] methods) {
    for (int i = 0; i < methods.length; i++) {
      IModelMethod method = methods[i];
      if (method == null) {
        Logger.INSTANCE.debug("Got null method"); //$NON-NLS-1$
        return false;
      } else if (!method.exists() && !(method instanceof ModelMethod)) {
        Logger.INSTANCE.debug(UFormat.format("Method does not exist: {0}", new Object[] { method })); //$NON-NLS-1$
        return false;
      }
    }
    return true;
  }

  /**
   * @param method a method
   * @param methodInfoProvider a method info provider
   * @return <b>true</b> if a <code>method</code> has exactly one associated CFG
   */
  public static boolean hasSingleCfg(IModelMethod method, IMethodInfoProvider methodInfoProvider) {
    // Zero or several cfg identifiers both give false.
    return methodInfoProvider.getMethodInfo(method).getCfgIdentifiers().length == 1;
  }

  /**
   * Shared sentinel; must never be mutated or handed out for storage expecting a fresh array.
   */
  private static final byte[] NO_CFG = new byte[0];

}
