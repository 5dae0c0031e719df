/*
 * Each test first calls initializeSettings, which puts the global analysis settings in place and
 * points the analysis temp and up-to-date check directories at the JUnit temporary directory. The
 * first test stores the preferences, then changes and corrupts them. The second uses buildSign to
 * make small graphs of one C function and serves them through provider, whose shared map is edited
 * to simulate changes to the code. The third stores a graph in a repository, closes it, reopens
 * the same cache directory and then edits the source file. FAGlobalProperties is global state, so
 * each test sets it up again before it uses it.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.processor.json.LanguageElementProcessor;
import com.ellelia.flowanalysis.common.cfg.repository.JsonRevisionHandler;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.DefaultsProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.repository.CfgRepository;
import com.ellelia.flowanalysis.common.core.repository.SimpleMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.repository.UGraphCreationResultFactory;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.FakeMethod;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the incremental analysis uses to decide whether stored results still hold: the stored
 * analysis preferences, the version of each method's graph, and the graph repository, whose
 * graphs of a source file are read in a later run while that file is unchanged.
 */
class ChangeDetectionTest {

  /**
   * JUnit makes a new directory for each test method. It serves as both the temp and the
   * up-to-date check directory, and it holds sign.c and the repository cache.
   */
  @TempDir
  File tempDir;

  /** C "int" and C functions, with what the repository needs to store them. */
  static final class IntType extends ModelGeneralType {
    private static final long serialVersionUID = 1L;
    IntType() { super("int", null); }
    @Override public boolean isPrimitive() { return true; }
    @Override public String getUniqueKey() { return "t2:type:int"; }
    @Override public void processElement(ILanguageElementProcessor p) { p.processString("name", getName()); }
  }

  /**
   * For new Function("sign"), the signature is "sign(int)" and the unique key is
   * "t2:function:sign". Two instances with the same name therefore share a key.
   */
  static final class Function extends FakeMethod {
    private static final long serialVersionUID = 1L;
    Function(String sName) { super(sName, false, false, sName + "(int)"); }
    @Override public String getUniqueKey() { return "t2:function:" + getName(); }
    @Override public void processElement(ILanguageElementProcessor p) { p.processString("name", getName()); }
  }

  /**
   * One shared instance serves as the parameter type and as the type of every integer constant.
   */
  private static final IntType INT = new IntType();

  /** Starts a run with these settings; this also forgets the file hashes of the previous run. */
  private ITestConfigurationServiceContext initializeSettings(String sDepthOfAnalysis) {
    // The depth of analysis is the one setting varied here, and it is read from the test
    // configuration.
    Properties testConfig = new Properties();
    testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis", sDepthOfAnalysis);
    Properties preferences = new Properties();
    preferences.setProperty("flowanalysis.temp.dir", tempDir.getAbsolutePath());
    preferences.setProperty("flowanalysis.storage.uptodate.check.dirs", tempDir.getAbsolutePath());
    ITestConfigurationServiceContext context = new ITestConfigurationServiceContext() {
      @Override public Properties getPreferences() { return preferences; }
      @Override public ITestConfiguration getTestConfiguration() {
        return new ITestConfiguration() {
          @Override public String getName() { return "incremental"; }
          @Override public Properties getProperties() { return testConfig; }
        };
      }
    };
    // The settings are global, and each call replaces them for everything that runs after it.
    FAGlobalProperties.initialize(context, new DefaultsProvider("1.0"));
    return context;
  }

  @Test
  void storedPreferencesAreCurrentOnlyUntilASettingChanges() throws Exception {
    initializeSettings("2");
    // Nothing has been stored yet, so the check reports a change.
    assertTrue(UFAPreferencesChangesDetector.checkChanged(), "nothing stored yet: full analysis");

    UFAPreferencesChangesDetector.store();
    assertFalse(UFAPreferencesChangesDetector.checkChanged());

    // Switching the depth from "2" to "3" makes the stored preferences stale.
    initializeSettings("3");
    assertTrue(UFAPreferencesChangesDetector.checkChanged(), "another depth of analysis");

    // Going back to "2" matches the stored preferences again. This shows the check at 560 did not
    // overwrite what was stored.
    initializeSettings("2");
    assertFalse(UFAPreferencesChangesDetector.checkChanged());
    // Three arbitrary bytes replace the stored preferences file.
    Files.write(UFAPreferencesChangesDetector.getPreferencesFile().toPath(), new byte[] {1, 2, 3});
    assertTrue(UFAPreferencesChangesDetector.checkChanged(), "an unreadable file counts as changed");
  }

  /** {@code int sign(int x) { if (x) return nThen; return 0; }} with its first return at the given line. */
  private IMethodCfg buildSign(IModelMethod function, int nThen, int nLine) throws Exception {
    MethodParameterScope scope = new MethodParameterScope(function,
        new MethodParameterScope.MethodParametersFactory(new IModelGeneralType[] {INT}, new String[] {"x"}));
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(function, null, null, scope);
    // The start and end lines are both nLine, so only the line moves between calls. Only the first
    // return carries a location; the final return on 578 has none.
    SourceLocation location = new SourceLocation(new File(tempDir, "sign.c"), null, nLine, 5, nLine, 14);
    IRWCfg thenCfg = builder.createOneElementGraph(
        builder.createReturnStatement(location, IntegerConstant.get(INT, BigInteger.valueOf(nThen))));
    IRWCfg body = new RWCfg(builder);
    // The else graph is null, so there is no else branch: when x is false, control falls through
    // to return 0.
    body.append(UCfgBuilder.createIfStatement(builder.getParameters()[0], thenCfg, null, builder, null));
    body.append(builder.createReturnStatement(null, IntegerConstant.get(INT, BigInteger.ZERO)));
    return builder.getResult("C", 1, body);
  }

  /** Method info as the analysis gets it: graphs made on demand by a graph factory. */
  private static IMethodInfoProvider provider(Map<IModelMethod, IMethodCfg> graphs) {
    // The factory reads the map each time a graph is asked for. A method missing from the map gets
    // a null result, which is how a removed method is simulated.
    return new SimpleMethodInfoProvider(new IControlFlowGraphBundleFactory() {
      @Override public void finalizeFactory(IProgressMonitor monitor) { }
      @Override public IGraphCreationResult create(IModelMethod method, ICfgBuildingListener listener) {
        IMethodCfg graph = graphs.get(method);
        return graph == null ? null : UGraphCreationResultFactory.create(graph);
      }
    });
  }

  @Test
  void aMethodIsModifiedWhenItsGraphChangesOrAppearsOrGoes() throws Exception {
    initializeSettings("2");
    IModelMethod sign = new Function("sign");
    IModelMethod removed = new Function("removed");
    // Every provider built below shares this map. Each later put or remove changes what all of
    // them return.
    Map<IModelMethod, IMethodCfg> graphs = new HashMap<>();
    graphs.put(sign, buildSign(sign, 1, 3));
    graphs.put(removed, buildSign(removed, 1, 3));
    IMethodInfoProvider before = provider(graphs);
    // The versions are taken now, before the map is edited, because the earlier provider would
    // otherwise see the new graphs.
    byte[] signVersion = UModifiedMethods.getCfgVersion(before, sign);
    byte[] removedVersion = UModifiedMethods.getCfgVersion(before, removed);
    assertFalse(UModifiedMethods.isModified(before, sign, signVersion));

    graphs.put(sign, buildSign(sign, 1, 30));
    graphs.remove(removed);
    IMethodInfoProvider moved = provider(graphs);
    assertFalse(UModifiedMethods.isModified(moved, sign, signVersion), "the same code on other lines");
    assertTrue(UModifiedMethods.isModified(moved, removed, removedVersion), "its graph is gone");
    // An empty version array stands for "no graph before". A method that still has no graph counts
    // as unmodified.
    assertFalse(UModifiedMethods.isModified(moved, removed, new byte[0]), "it had no graph before either");

    // The returned constant changes from 1 to 2 at the original line, so the code itself differs.
    graphs.put(sign, buildSign(sign, 2, 3));
    IMethodInfoProvider changed = provider(graphs);
    assertTrue(UModifiedMethods.isModified(changed, sign, signVersion), "returns 2 instead of 1");
    // The two arrays are parallel. removed with an empty version is unmodified, while sign with
    // its old version is modified, so the result is true.
    assertTrue(UModifiedMethods.areModified(changed, new IModelMethod[] {removed, sign},
        new byte[][] {new byte[0], signVersion}), "any modified method counts");
  }

  @Test
  void storedGraphsAreReadInTheNextRunWhileTheirSourceIsUnchanged() throws Exception {
    ITestConfigurationServiceContext context = initializeSettings("2");
    // The global identifier factory is installed before the graph is built, and its identifier is
    // used for the lookup on 644.
    UCfgIdentifier.setCfgIdentifierFactory(DefaultCfgIdentifierFactory.INSTANCE);
    File source = new File(tempDir, "sign.c");
    // The source exists before the store, so the repository has a file revision to record for it.
    Files.writeString(source.toPath(), "int sign(int x) { if (x) return 1; return 0; }\n");
    IFileTestableInput input = new IFileTestableInput() {
      @Override public File getFileLocation() { return source; }
      @Override public String getEncoding() { return null; }
      @Override public String getName() { return source.getName(); }
    };
    File cache = new File(tempDir, "cache");
    IMethodCfg cfg = buildSign(new Function("sign"), 1, 1);

    // The second repository on 639 uses the same cache directory and the same arguments, so it
    // reads what this one stores.
    CfgRepository repository = new CfgRepository(cache, LanguageElementProcessor::new, new JsonRevisionHandler(context), "t2", "1.0", true);
    repository.open();
    repository.storeCfgs(input, List.of(cfg));
    // The repository is closed here before the same cache is opened again on 639.
    repository.close();

    CfgRepository next = new CfgRepository(cache, LanguageElementProcessor::new, new JsonRevisionHandler(context), "t2", "1.0", true);
    next.open();
    assertFalse(next.isEmpty(context));
    assertTrue(next.isRepositoryCompatible());
    assertTrue(next.isRepositoryFileRevisionMatching(input));
    IMethodCfg read = next.retrieveCfg(cfg.getIdentifier(), null);
    // The graph comes back as a new object, so equality is judged by comparing the two toString
    // dumps.
    assertNotSame(cfg, read);
    assertEquals(cfg.toString(), read.toString(), "the same graph, dumped");

    // The source is edited after the store. Calling initializeSettings again forgets the hashes
    // taken in the earlier part of the test.
    Files.writeString(source.toPath(), "int sign(int x) { return x; }\n");
    context = initializeSettings("2");
    // A new repository that has not been opened is checked against the edited file and no longer
    // matches.
    assertFalse(new CfgRepository(cache, LanguageElementProcessor::new, new JsonRevisionHandler(context), "t2", "1.0", true)
        .isRepositoryFileRevisionMatching(input), "the source file was edited");
    next.close();
  }
}
