package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAProperties;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CFG storage ({@code flowanalysis.storage.*}): the graphs of a data folder go into its storage,
 * by default the zip {@code fa.cfg.zip}; another data folder that names that storage among its
 * additional (read-only) locations reads the graphs from it instead of building them.
 */
class CfgStorageTest {

  private static final long DAYS_40 = Duration.ofDays(40).toMillis();

  @TempDir
  Path _dir;

  @Test
  void anotherDataFolderReusesTheStorageWhichIsCompactedOnceOlderThanTheOptimizationPeriod() throws IOException {
    File source = Files.writeString(_dir.resolve("sample.c"), HostRun.UNCHECKED).toFile(); //$NON-NLS-1$
    Path storage = _dir.resolve("data1/fa.cfg.zip"); //$NON-NLS-1$
    List<String> expected = List.of("NullPointerDereferenceRule:5"); //$NON-NLS-1$
    assertEquals(expected, analyze(source, "data1")); //$NON-NLS-1$

    // as if written and last compacted (the time of .version) 40 days ago; the optimization
    // period is 30 days, so this run compacts the storage when it closes it
    long lOld = System.currentTimeMillis() - DAYS_40;
    setEntryTimes(storage, lOld);
    assertEquals(expected, analyze(source, "data1")); //$NON-NLS-1$
    Map<String, Long> times = entryTimes(storage);
    assertTrue(times.get(".version") > lOld + DAYS_40 / 2, times.toString()); //$NON-NLS-1$
    // an entry that the run did not write keeps its time
    assertTrue(times.entrySet().stream().anyMatch(
      entry -> entry.getKey().endsWith("/revision.json") && (entry.getValue() < lOld + DAYS_40 / 2)), times.toString()); //$NON-NLS-1$

    assertEquals(expected, analyze(source, "data2", //$NON-NLS-1$
      IFAProperties.FA_STORAGE_ADDITIONAL_LOCATIONS + "=" + storage)); //$NON-NLS-1$
    try (Stream<Path> files = Files.walk(_dir.resolve("data2"))) { //$NON-NLS-1$
      assertEquals(List.of(), files.filter(file -> file.endsWith("il.data")).toList()); //$NON-NLS-1$
    }
  }

  private List<String> analyze(File source, String sDataFolder, String... asPreferences) {
    Properties preferences = HostRun.properties(asPreferences);
    preferences.setProperty(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY, _dir.resolve(sDataFolder).toString());
    preferences.setProperty(IFAProperties.FA_STORAGE_ENABLED, "true"); //$NON-NLS-1$
    return HostRun.violations(HostRun.run(List.of(source),
      HostRun.properties("NullPointerDereferenceRule=true"), preferences)); //$NON-NLS-1$
  }

  private static Map<String, Long> entryTimes(Path zip) throws IOException {
    Map<String, Long> times = new HashMap<>();
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        times.put(entry.getName(), entry.getTime());
      }
    }
    return times;
  }

  private static void setEntryTimes(Path zip, long lTime) throws IOException {
    Path copy = zip.resolveSibling("copy.zip"); //$NON-NLS-1$
    try (ZipFile zipFile = new ZipFile(zip.toFile()); OutputStream os = Files.newOutputStream(copy);
        ZipOutputStream zos = new ZipOutputStream(os)) {
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        ZipEntry copyEntry = new ZipEntry(entry.getName());
        copyEntry.setTime(lTime);
        zos.putNextEntry(copyEntry);
        zipFile.getInputStream(entry).transferTo(zos);
      }
    }
    Files.move(copy, zip, StandardCopyOption.REPLACE_EXISTING);
  }
}
