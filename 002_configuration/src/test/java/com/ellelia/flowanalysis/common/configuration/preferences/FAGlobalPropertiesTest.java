/*
 * Checks how FAGlobalProperties.initialize reads analysis options from a test configuration and
 * local settings from the preferences, with a DefaultsProvider as fallback. initialize wraps two
 * Properties objects in a context and returns FAGlobalProperties.INSTANCE. Every test makes all
 * its assertions on one result before it calls initialize again. props builds the Properties from
 * alternating keys and values. The tests cover values read from their own source, defaults used
 * for missing or rejected values, and how UTA mode and CFG storage switch other features off.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Settings as the analyzer reads them: FAGlobalProperties initialized from a test configuration
 * (analysis options) and the preferences (local settings).
 */
class FAGlobalPropertiesTest {

  /**
   * Prefix of analysis-option keys in the test configuration; local settings use plain
   * "flowanalysis." keys without it.
   */
  private static final String FA = "com.ellelia.xtest.checker.flowanalysis.";

  private static FAGlobalProperties initialize(Properties testConfig, Properties preferences) {
    // Both Properties objects are captured by reference, so a later setProperty on them is seen by
    // the next initialize; the third test depends on this.
    ITestConfigurationServiceContext context = new ITestConfigurationServiceContext() {
      @Override
      public ITestConfiguration getTestConfiguration() {
        return new ITestConfiguration() {
          @Override public String getName() { return "test configuration"; }
          @Override public Properties getProperties() { return testConfig; }
        };
      }

      @Override
      public Properties getPreferences() {
        return preferences;
      }
    };
    // "9.9" is the value getFAVersion must return.
    FAGlobalProperties.initialize(context, new DefaultsProvider("9.9"));
    return FAGlobalProperties.INSTANCE;
  }

  private static Properties props(String... keysAndValues) {
    Properties properties = new Properties();
    // Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
    // key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  @Test
  void setValuesAreReadFromTheirOwnSource() {
    // flowanalysis.temp.dir is set in both sources, and only the preferences value may win.
    FAGlobalProperties properties = initialize(
        props(FA + "depthOfAnalysis", "4",
            FA + "hotSpotTimeoutSeconds", " 5 ",
            FA + "hotSpotTimeoutStrategy", "ticks",
            FA + "showInfeasible", "TRUE",
            "flowanalysis.temp.dir", "/from/test/config"),
        props("flowanalysis.temp.dir", "/from/preferences",
            "flowanalysis.dump.graphs.files", "a.c,b.c",
            "flowanalysis.ildata.reader.page.bit.size", "12"));

    // the depth of analysis selects a row of the depth table
    assertEquals(350, properties.getMaxPathLength());
    // Depth 4 gives 350 paths of length and 5000 paths.
    assertEquals(5000, properties.getMaxPathsCount());
    // " 5 " is trimmed and converted from seconds: 5 × 1000 = 5000 ms.
    assertEquals(5000, properties.getHotSpotTimeoutTimeValue(), "seconds, given with spaces, in ms");
    assertEquals(FAGlobalProperties.HOTSPOT_TIMEOUT_STRATEGY_TICKS, properties.getHotSpotTimeoutStrategy());
    assertTrue(properties.isShowInfeasiblePaths());
    assertEquals("/from/preferences", properties.getBdCacheDirectory(), "a local setting is read from the preferences");
    // The comma-separated list is split into its two names.
    assertArrayEquals(new String[] {"a.c", "b.c"}, properties.getDumpGraphFiles());
    assertEquals(12, properties.getILDataReaderPageBitSize());
    assertEquals("9.9", properties.getFAVersion());
  }

  @Test
  void missingOrInvalidValuesFallBackToDefaults() {
    FAGlobalProperties unset = initialize(new Properties(), new Properties());
    // With nothing set, depth 2 applies and gives 100 for both the length and the count.
    assertEquals(100, unset.getMaxPathLength(), "default depth of analysis 2");
    assertEquals(100, unset.getMaxPathsCount());
    assertEquals(FAGlobalProperties.HOTSPOT_TIMEOUT_STRATEGY_TIME, unset.getHotSpotTimeoutStrategy());
    // Default timeout of 60 seconds, that is 60_000 ms.
    assertEquals(60_000, unset.getHotSpotTimeoutTimeValue());
    assertEquals("fa_cache", unset.getBdCacheDirectory(), "default from the DefaultsProvider");
    assertEquals(0, unset.getDumpGraphFiles().length);

    FAGlobalProperties invalid = initialize(
        props(FA + "depthOfAnalysis", "7",
            FA + "maxPathLength", "77",
            FA + "hotSpotTimeoutSeconds", "soon",
            FA + "hotSpotTimeoutStrategy", "never",
            "flowanalysis.uta.external.use.requires.nonnull", "always"),
        props("flowanalysis.ildata.reader.page.bit.size", "40"));
    // Depth 7 has no row in the table, so the explicit maxPathLength of 77 is used.
    assertEquals(77, invalid.getMaxPathLength(), "depth outside the table: explicit limit is used");
    // Integer.MAX_VALUE / 2 is 1073741823.
    assertEquals(Integer.MAX_VALUE / 2, invalid.getMaxPathsCount());
    // "soon" cannot be parsed, so the default of 60 seconds is used.
    assertEquals(60_000, invalid.getHotSpotTimeoutTimeValue());
    assertEquals(FAGlobalProperties.HOTSPOT_TIMEOUT_STRATEGY_TIME, invalid.getHotSpotTimeoutStrategy());
    // The recorded entry holds the rejected value first and the default second.
    assertArrayEquals(new String[] {"never", "time"}, UProperties.getWrongValueMap().get(FA + "hotSpotTimeoutStrategy"),
        "a rejected value is recorded with the default used instead");
    // "always" is rejected and the mode falls back to "none".
    assertEquals("none", invalid.getUtaExternalUseRequiresNonnullMode());
    // 40 is above the allowed 10..30, so the default of 20 is used.
    assertEquals(20, invalid.getILDataReaderPageBitSize(), "out of the range 10..30");
  }

  @Test
  void utaModeSwitchesOffStorageIncrementalAndGraphSwapping() {
    Properties preferences = props("flowanalysis.storage.enabled", "true");
    Properties testConfig = props(FA + "incrementalEnabled", "true", FA + "graphSwappingEnabled", "true");

    FAGlobalProperties regular = initialize(testConfig, preferences);
    assertTrue(regular.isCfgStorageEnabled());
    // Incremental analysis is requested in the test configuration but stays off because storage is
    // enabled in the preferences.
    assertFalse(regular.isIncrementalAnalysisEnabled(), "incremental analysis is off while CFGs are stored");
    assertTrue(regular.isGraphSwappingEnabled());
    assertTrue(regular.isEnteringLoopMoreThanTwoTimesEnabled());

    // Changes the captured Properties object in place, so the next initialize sees UTA mode on.
    testConfig.setProperty("flowanalysis.uta.enabled", "true");
    FAGlobalProperties uta = initialize(testConfig, preferences);
    assertFalse(uta.isCfgStorageEnabled());
    assertFalse(uta.isGraphSwappingEnabled());
    assertFalse(uta.isEnteringLoopMoreThanTwoTimesEnabled());

    preferences.setProperty("flowanalysis.storage.enabled", "false");
    testConfig.setProperty("flowanalysis.uta.enabled", "false");
    // With storage and UTA mode both off, the requested incremental analysis is finally enabled.
    assertTrue(initialize(testConfig, preferences).isIncrementalAnalysisEnabled());
  }
}
