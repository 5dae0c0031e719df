/*
 * Tells whether the engine settings have changed since they were last saved. It builds a
 * serializable snapshot of the global properties, terminator lists and always-analyze functions,
 * and stores it in a "preferences" file under the cache directory. checkChanged compares a fresh
 * snapshot with the saved one, and store overwrites the file with the current snapshot. So a check
 * after store reports a change only if some captured setting has changed since then.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.rules.ITerminatorsProvider;
import com.ellelia.flowanalysis.common.core.util.USerialization;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UObject;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Class for handling change of the Data Flow Analysis properties.
 */
public class UFAPreferencesChangesDetector {

  private static final String _PREFERENCES = "preferences";//$NON-NLS-1$

  /**
   * Only the static methods are meant to be used.
   */
  private UFAPreferencesChangesDetector() {
  }

  /**
   * Returns the preferences file.
   *
   * @return file with preferences data.
   */
  public static File getPreferencesFile() {
    return new File(FAGlobalProperties.INSTANCE.getBdCacheDirectory(), _PREFERENCES);
  }

  /**
   * Checks if the engine preferences has been changed.
   * @return <code>true</code> if preferences stored in persistent file has been changed, otherwise <code>false</code>
   */
  public static boolean checkChanged() {
    final File file = getPreferencesFile();
    // A missing file, for example on the first run, counts as changed.
    if (!file.exists()) {
      return true;
    } else {
      // The snapshot of the current settings is built before the stored one is read.
      final FAPreferencesMemento newMemento = new FAPreferencesMemento();
      try {
        final byte[] bytes = IOUtil.readFileToByteArray(file);
        final ObjectInputStream ois = USerialization.createDeserializationStream(bytes);
        final FAPreferencesMemento oldMemento = (FAPreferencesMemento) ois.readObject();
        ois.close();
        // Any difference in a captured field, judged by FAPreferencesMemento.equals, means
        // changed.
        return !newMemento.equals(oldMemento);
      } catch (final IOException e) {
        // If preference cannot be read, assume that it has changed:
        Logger.INSTANCE.warn(e);
      } catch (final ClassNotFoundException e) {
        // If preference cannot be read, assume that it has changed:
        Logger.INSTANCE.warn(e);
      }
    }
    // Reached only when reading or deserializing the stored snapshot failed, so an unreadable file
    // is treated like a changed one.
    return true;
  }

  /**
   * Stores information about BD data which is current.
   */
  public static void store() {
    // Captures the settings as they are now; a failed write is only logged, leaving whatever file
    // was there before.
    final FAPreferencesMemento memento = new FAPreferencesMemento();
    File file = getPreferencesFile();
    try {
      byte[] bytes = USerialization.serialize(memento);
      IOUtil.writeByteArrayToFile(file, bytes);
    } catch (final IOException e) {
      // Preferences storage failure shall be treated as non critical problem:
      Logger.INSTANCE.warn(e);
    }
  }

  /**
   * One snapshot of the settings that decide analysis results; the fixed serialVersionUID lets a
   * file written by this class be read back as long as the class stays serialization-compatible.
   */
  private static class FAPreferencesMemento implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int _maxPathLength;
    private final int _maxPathCount;
    private final String _hotSpotTimeoutStrategy;
    private final int _hotSpotTimeoutTime;
    private final int _hotSpotTimeoutTicks;
    private final boolean _showInfeasiblePaths;

    /**
     * Terminator lists are kept as the methods' string forms, so the snapshot holds only strings
     * and arrays.
     */
    private final String[] _debugTerminators;
    private final String[] _terminators;
    private final boolean _causelessReportingDisabled;
    private final boolean _assemblyCodeReportingDisabled;
    private final String[] _alwaysAnalyzeFunctions;

    private final String _ctypeGccFunctionRegex;
    private final String _ctypeGccVariableRegex;
    private final String _errnoFunctionRegex;
    private final String _errnoVariableRegex;

    private final int _maximumNumberOfArrayElementsInInitializer;
    private final int _maxNumberOfArrayElementsInFakeValueProvider;

    private final boolean _isEnteringIntoLoopObligatory;
    private final boolean _isEnteringIntoMultipleCfgsEnabled;
    private final boolean _shouldConsiderNoreturnFunctionTerminators;
    private final String _impossiblePaths;

    public FAPreferencesMemento() {
      _maxPathLength = FAGlobalProperties.INSTANCE.getMaxPathLength();
      _maxPathCount = FAGlobalProperties.INSTANCE.getMaxPathsCount();
      _hotSpotTimeoutStrategy = FAGlobalProperties.INSTANCE.getHotSpotTimeoutStrategy();
      _hotSpotTimeoutTime = FAGlobalProperties.INSTANCE.getHotSpotTimeoutTimeValue();
      _hotSpotTimeoutTicks = FAGlobalProperties.INSTANCE.getHotSpotTimeoutTicksValue();
      _showInfeasiblePaths = FAGlobalProperties.INSTANCE.isShowInfeasiblePaths();

      // The terminators come from the provider built for the current global properties, so changes
      // to terminator configuration show up here.
      final ITerminatorsProvider provider = EngineInitializer.getTerminatorsProvider(FAGlobalProperties.INSTANCE);
      _debugTerminators = getMethodIds(provider.getDebugTerminators());
      _terminators = getMethodIds(provider.getTerminators());
      _causelessReportingDisabled = FAGlobalProperties.INSTANCE.isCauselessReportingDisabled();
      _assemblyCodeReportingDisabled = FAGlobalProperties.INSTANCE.isAssemblyCodeReportingDisabled();
      _alwaysAnalyzeFunctions = getMethodIds(EngineInitializer.getAlwaysAnalyzeFunctionsProvider().getAlwaysAnalyzeFunctions());

      _ctypeGccFunctionRegex = FAGlobalProperties.INSTANCE.getCtypeGccFunctionRegex();
      _ctypeGccVariableRegex = FAGlobalProperties.INSTANCE.getCtypeGccVariableRegex();
      _errnoFunctionRegex = FAGlobalProperties.INSTANCE.getErrnoFunctionRegex();
      _errnoVariableRegex = FAGlobalProperties.INSTANCE.getErrnoVariableRegex();

      _maximumNumberOfArrayElementsInInitializer = FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer();
      _maxNumberOfArrayElementsInFakeValueProvider = FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInFakeValueProvider();

      _isEnteringIntoLoopObligatory = FAGlobalProperties.INSTANCE.isEnteringIntoLoopObligatory();
      _isEnteringIntoMultipleCfgsEnabled = FAGlobalProperties.INSTANCE.isEnteringIntoMultipleCfgsEnabled();
      _shouldConsiderNoreturnFunctionTerminators = FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators();
      // Read from the test configuration with null as the default, so an unset property is stored
      // as null.
      _impossiblePaths = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(
          "com.ellelia.xtest.checker.flowanalysis.impossiblePaths", null); //$NON-NLS-1$
    }

    /**
     * A null array stays null and null elements stay null, and order is kept, e.g. [m1, null]
     * becomes [m1.toString(), null].
     */
    private String[] getMethodIds(final IModelMethod[] aMethods) {
      if (aMethods == null) {
        return null;
      }
      final String[] aIds = new String[aMethods.length];
      for (int i = 0; i < aMethods.length; ++i) {
        aIds[i] = (aMethods[i] == null) ? null : aMethods[i].toString();
      }
      return aIds;
    }

    /**
     * Compares every captured field. Arrays are compared element by element in order, so the same
     * terminators listed in a different order count as a change.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == null || obj.getClass() != getClass()) {
        return false;
      }
      final FAPreferencesMemento other = (FAPreferencesMemento) obj;
      return _maxPathLength == other._maxPathLength && _maxPathCount == other._maxPathCount &&
             _hotSpotTimeoutStrategy.equals(other._hotSpotTimeoutStrategy) && _hotSpotTimeoutTime == other._hotSpotTimeoutTime &&
             _hotSpotTimeoutTicks == other._hotSpotTimeoutTicks && _showInfeasiblePaths == other._showInfeasiblePaths &&
             _causelessReportingDisabled == other._causelessReportingDisabled && _assemblyCodeReportingDisabled == other._assemblyCodeReportingDisabled &&
             Arrays.equals(_debugTerminators, other._debugTerminators) && Arrays.equals(_terminators, other._terminators) &&
             Arrays.equals(_alwaysAnalyzeFunctions, other._alwaysAnalyzeFunctions) &&
             UObject.equals(_ctypeGccFunctionRegex, other._ctypeGccFunctionRegex) &&
             UObject.equals(_ctypeGccVariableRegex, other._ctypeGccVariableRegex) &&
             UObject.equals(_errnoFunctionRegex, other._errnoFunctionRegex) &&
             UObject.equals(_errnoVariableRegex, other._errnoVariableRegex) &&
             _maximumNumberOfArrayElementsInInitializer == other._maximumNumberOfArrayElementsInInitializer &&
             _maxNumberOfArrayElementsInFakeValueProvider == other._maxNumberOfArrayElementsInFakeValueProvider &&
             _isEnteringIntoLoopObligatory == other._isEnteringIntoLoopObligatory &&
             _isEnteringIntoMultipleCfgsEnabled == other._isEnteringIntoMultipleCfgsEnabled &&
             _shouldConsiderNoreturnFunctionTerminators == other._shouldConsiderNoreturnFunctionTerminators &&
             UObject.equals(_impossiblePaths, other._impossiblePaths);
    }
  }

}
