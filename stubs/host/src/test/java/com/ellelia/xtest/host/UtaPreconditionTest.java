package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UTA precondition output: with flowanalysis.uta.enabled, an input file naming the entry point and
 * an output file, the analyzer writes the conditions under which f runs through without an error.
 */
class UtaPreconditionTest {

  @TempDir
  Path _dir;

  @Test
  void writesNonNullAndNonZeroConditionsForF() throws IOException {
    File source = Files.writeString(_dir.resolve("f.c"), //$NON-NLS-1$
      "int f(int *p, int n) { int v = *p; return v / n; }\n").toFile(); //$NON-NLS-1$
    Path input = Files.writeString(_dir.resolve("uta-input.json"), "{\"inputData\": [{\"entryPointMethod\": \"f\"}]}"); //$NON-NLS-1$ //$NON-NLS-2$
    Path output = _dir.resolve("uta-output.json"); //$NON-NLS-1$

    List<String> violations = HostRun.violations(HostRun.run(List.of(source),
      HostRun.properties("flowanalysis.uta.enabled=true", "flowanalysis.uta.input.file=" + input, //$NON-NLS-1$ //$NON-NLS-2$
        "flowanalysis.uta.output.file=" + output), //$NON-NLS-1$
      HostRun.properties(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY + "=" + _dir.resolve("data")))); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), violations);

    JSONArray results = new JSONObject(Files.readString(output)).getJSONArray("results"); //$NON-NLS-1$
    assertEquals(1, results.length());
    JSONObject entry = results.getJSONObject(0);
    assertEquals("f", entry.getString("entryPointMethod")); //$NON-NLS-1$ //$NON-NLS-2$
    List<List<String>> pathConditions = new ArrayList<>();
    JSONArray paths = entry.getJSONArray("paths"); //$NON-NLS-1$
    for (int i = 0; i < paths.length(); i++) {
      JSONArray conditions = paths.getJSONObject(i).getJSONArray("conditions"); //$NON-NLS-1$
      List<String> texts = new ArrayList<>();
      for (int j = 0; j < conditions.length(); j++) {
        texts.add(conditions.getJSONObject(j).getString("condition")); //$NON-NLS-1$
      }
      pathConditions.add(texts);
    }
    assertTrue(pathConditions.contains(List.of("{p} != 0", "{n} != 0")), pathConditions.toString()); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
