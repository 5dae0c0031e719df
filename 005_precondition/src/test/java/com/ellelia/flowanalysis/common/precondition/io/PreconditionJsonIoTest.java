/*
 * Checks the file interface of precondition analysis: outputs built from recipes are written as
 * JSON by PreConditionWriter, loaded back with PreConditionReader.loadJSONObject, and checked key
 * by key for sorting, relative paths, status mapping and optional entries. Every test of the
 * reader and writer first calls initializeUta, which installs global properties that these read,
 * so it must come before write or getPreconditionProvider. Another test writes a user input file
 * and checks which precondition inputs the provider hands out for each entry point and which stay
 * unmatched. Two further tests check equality of array-init arguments and that a cloned call
 * argument equals its original.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.preferences.DefaultsProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.ArrayInitArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleEnforcer;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputBuilder;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UTA mode's file interface: preconditions written as JSON by PreConditionWriter and read back
 * with PreConditionReader, and the user's input file read into precondition inputs.
 */
class PreconditionJsonIoTest {

  /**
   * A new folder for each test; it is also set as the UTA relative root, so written file names
   * come out relative to it.
   */
  @TempDir
  File tempDir;

  /**
   * Arguments alternate key, value; they are set after the two defaults, so a later key such as
   * flowanalysis.uta.enabled overrides them, and an odd count throws an index exception.
   */
  private void initializeUta(String... keysAndValues) {
    Properties testConfig = new Properties();
    testConfig.setProperty("flowanalysis.uta.enabled", "true");
    testConfig.setProperty("flowanalysis.uta.relative.path.root.dir", tempDir.getAbsolutePath());
    for (int i = 0; i < keysAndValues.length; i += 2) {
      testConfig.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    FAGlobalProperties.initialize(new ITestConfigurationServiceContext() {
      @Override public Properties getPreferences() { return new Properties(); }
      @Override public ITestConfiguration getTestConfiguration() {
        return new ITestConfiguration() {
          @Override public String getName() { return "uta"; }
          @Override public Properties getProperties() { return testConfig; }
        };
      }
    }, new DefaultsProvider("4.2"));
  }

  /**
   * Expected names are built with the platform separator, matching how relative paths are written.
   */
  private static String rel(String sPath) {
    return sPath.replace('/', File.separatorChar);
  }

  /**
   * fileAndLine holds pairs of a file relative to tempDir and a line number, put into the recipe
   * in the order given; the method is always g(int).
   */
  private Recipe recipe(String sEntryFile, String sStatus, String... fileAndLine) {
    Recipe recipe = new Recipe(sEntryFile, "g(int)");
    for (int i = 0; i < fileAndLine.length; i += 2) {
      recipe.putLine(new SourceLocation(new File(tempDir, fileAndLine[i]), null, Integer.parseInt(fileAndLine[i + 1])));
    }
    recipe.setPathStatus(sStatus);
    return recipe;
  }

  /**
   * Lines are added as given, duplicates included; no analysis errors are passed, which is why the
   * written analysisErrors array is empty.
   */
  private static PreconditionOutput output(String sEntryFile, List<Recipe> recipes, int... linesToCover) {
    PreconditionOutputBuilder builder = new PreconditionOutputBuilder();
    builder.setEntryPointFile(sEntryFile);
    builder.setEntryPointMethod("g(int)");
    builder.setEntryPointMethodKinds("function");
    for (int line : linesToCover) {
      builder.addLinesToCover(line);
    }
    return builder.build(recipes, new PreconditionRuleEnforcer.AnalysisErrors());
  }

  /**
   * Always writes out.json in tempDir, overwriting it, with fixed sets for failed graphs and parse
   * errors that the first test reads back.
   */
  private File write(List<PreconditionOutput> outputs) {
    File file = new File(tempDir, "out.json");
    PreConditionWriter.INSTANCE.write(outputs, Set.of("h(void)"), Set.of("bad.c"), file);
    return file;
  }

  private static List<String> strings(JSONArray array) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      result.add(array.getString(i));
    }
    return result;
  }

  private static List<Integer> ints(JSONArray array) {
    List<Integer> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      result.add(array.getInt(i));
    }
    return result;
  }

  @Test
  void writtenOutputsReadBackWithTheirFields() throws Exception {
    initializeUta();
    String sEntry = rel("src/b.c");
    Recipe cancelled = recipe(sEntry, IPathStatus.CANCELLED, "src/b.c", "6", "inc/h.h", "2", "src/b.c", "5");
    cancelled.setExceptionType("std::bad_alloc");
    Recipe finished = recipe(sEntry, IPathStatus.FINISHED, "src/b.c", "4");
    // Outputs are given b.c first and a.c second, yet a.c is expected first in the results.
    List<PreconditionOutput> outputs = new ArrayList<>(List.of(
        output(sEntry, List.of(cancelled, finished), 12, 3, 7, 3),
        output(rel("src/a.c"), List.of(), 9)));

    JSONObject root = PreConditionReader.loadJSONObject(write(outputs));

    assertEquals("4.2", root.getString(IPreconditionKeys.FA_VERSION));
    assertEquals(List.of("bad.c"), strings(root.getJSONArray(IPreconditionKeys.PARSE_ERRORS)));
    assertEquals(List.of("h(void)"), strings(root.getJSONArray(IPreconditionKeys.GRAPHS_FAILED)));
    JSONArray results = root.getJSONArray(IPreconditionKeys.RESULTS);
    assertEquals(2, results.length());
    assertEquals(rel("src/a.c"), results.getJSONObject(0).getString(IPreconditionKeys.ENTRY_POINT_FILE), "sorted by file");

    JSONObject result = results.getJSONObject(1);
    assertEquals(sEntry, result.getString(IPreconditionKeys.ENTRY_POINT_FILE), "relative to the root directory");
    assertEquals("g(int)", result.getString(IPreconditionKeys.ENTRY_POINT_METHOD));
    assertEquals("function", result.getString("methodKinds"));
    assertFalse(result.has(IPreconditionKeys.TARGET_OBJECT_TYPE));
    assertEquals(List.of(3, 7, 12), ints(result.getJSONArray(IPreconditionKeys.LINES_TO_COVER)));
    assertEquals(0, result.getJSONArray("analysisErrors").length());

    JSONArray paths = result.getJSONArray(IPreconditionKeys.PATHS);
    assertEquals(2, paths.length());
    JSONObject first = paths.getJSONObject(0);
    assertEquals(IPathStatus.FINISHED, first.getString(IPreconditionKeys.PATH_STATUS), "line 4 sorts before 6");
    assertFalse(first.has(IPreconditionKeys.EXCEPTION_TYPE));
    JSONObject second = paths.getJSONObject(1);
    assertEquals(IPathStatus.NOT_FINISHED, second.getString(IPreconditionKeys.PATH_STATUS), "cancelled is reported as not finished");
    assertEquals("std::bad_alloc", second.getString(IPreconditionKeys.EXCEPTION_TYPE));
    // The flag is set even though this path has no conditions.
    assertTrue(second.getBoolean(IPreconditionKeys.COMPLETED_DATA));
    assertEquals(0, second.getJSONArray(IPreconditionKeys.CONDITIONS).length());
    JSONArray pathLines = second.getJSONArray(IPreconditionKeys.PATH);
    assertEquals(sEntry, pathLines.getJSONObject(0).getString(IPreconditionKeys.FILE_NAME), "entry point file first");
    assertEquals(List.of(6, 5), ints(pathLines.getJSONObject(0).getJSONArray(IPreconditionKeys.LINES)), "in path order");
    assertEquals(rel("inc/h.h"), pathLines.getJSONObject(1).getString(IPreconditionKeys.FILE_NAME));
  }

  @Test
  void cancelledPathsCanBeLeftOut() throws Exception {
    // Two options at once: cancelled paths are dropped and the version key is left out.
    initializeUta("flowanalysis.uta.hide.canceled.paths", "true", "flowanalysis.uta.show.fa.version", "false");
    String sEntry = rel("src/b.c");
    List<PreconditionOutput> outputs = new ArrayList<>(List.of(output(sEntry,
        List.of(recipe(sEntry, IPathStatus.CANCELLED, "src/b.c", "6"), recipe(sEntry, IPathStatus.FINISHED, "src/b.c", "4")))));

    JSONObject root = PreConditionReader.loadJSONObject(write(outputs));

    assertFalse(root.has(IPreconditionKeys.FA_VERSION));
    JSONArray paths = root.getJSONArray(IPreconditionKeys.RESULTS).getJSONObject(0).getJSONArray(IPreconditionKeys.PATHS);
    assertEquals(1, paths.length());
    assertEquals(IPathStatus.FINISHED, paths.getJSONObject(0).getString(IPreconditionKeys.PATH_STATUS));
  }

  @Test
  void inputFileSelectsEntryPointsAndLines() throws Exception {
    File input = new File(tempDir, "input.json");
    Files.write(input.toPath(), ("{\"inputData\": ["
        + "{\"entryPointMethod\": \"g( int )\", \"fileName\": \"src/b.c\", \"lines\": [5]},"
        + "{}]}").getBytes(StandardCharsets.UTF_8));

    // Passing flowanalysis.uta.enabled false overrides the true set by initializeUta, so the
    // provider has no inputs even though the file exists.
    initializeUta("flowanalysis.uta.enabled", "false", "flowanalysis.uta.input.file", input.getAbsolutePath());
    assertSame(IPreconditionInputProvider.EMPTY, PreConditionReader.getPreconditionProvider(), "UTA off: no inputs");

    initializeUta("flowanalysis.uta.input.file", input.getAbsolutePath());
    IPreconditionInputProvider provider = PreConditionReader.getPreconditionProvider();
    // For main in a.c only the unfiltered input applies; the g input stays unmatched, giving the
    // count of one below.
    List<PreconditionInput> forMain = provider.getPreconditionInputs("main()", "src/a.c", null);
    assertEquals(1, forMain.size(), "only the input without filters");
    assertTrue(forMain.get(0).matchLine(PreconditionInput.UNKNOWN_OUTPUTS));
    assertEquals(1, provider.getNotMatchedInputs().size());

    // The spaces in g( int ) do not stop it from matching g(int); the filtered input comes first,
    // and afterwards no input is left unmatched.
    List<PreconditionInput> forG = provider.getPreconditionInputs("g(int)", "src/b.c", null);
    assertEquals(2, forG.size());
    PreconditionInput specific = forG.get(0);
    assertTrue(specific.matchLine(5));
    assertFalse(specific.matchLine(6));
    assertTrue(specific.matchLineFile("src/b.c"));
    assertTrue(provider.getNotMatchedInputs().isEmpty());
  }

  @Test
  void arrayInitsOfOtherElementTypesAreNotEqual() {
    // The unique key is given to this int type so the dimension constant can be built with it.
    ModelGeneralType intType = new ModelGeneralType("int", null) {
      private static final long serialVersionUID = 1L;
      @Override public String getUniqueKey() { return "t2:type:int"; }
    };
    Argument[] dimensions = {new IntegerConstantArgument(IntegerConstant.get(intType, BigInteger.TWO))};
    ArrayInitArgument ints = new ArrayInitArgument(dimensions, new ModelGeneralType("int[]", null));
    // A copied dimensions array and a new type object of the same name still give an equal
    // argument, so equality goes by content.
    assertEquals(ints, new ArrayInitArgument(dimensions.clone(), new ModelGeneralType("int[]", null)));
    assertNotEquals(ints, new ArrayInitArgument(dimensions, new ModelGeneralType("char[]", null)), "hashed apart, so not equal");
  }

  @Test
  void syntheticCallCloneKeepsItsCallNumber() {
    // A call argument with no receiver and call number 2; the test expects its deep clone to stay
    // equal to it.
    MethodCallArgument call = new MethodCallArgument(null, "intValue()", new ModelGeneralType("int", null));
    call.setCallNumber(2);
    assertEquals(call, UDeepCloning.getClone(call));
  }
}
