/*
 * Holds process-wide static references to the pluggable analysis services and hands them out
 * through static getters: CFG language tools, string operations, simulator extension, garbage
 * collector, incremental-analysis factory and language dialect provider. Every field starts with
 * an initial value, and initialize replaces them all in one synchronized call. Where a default
 * exists, initialize falls back to it for null arguments. Until initialize runs, the CFG tools
 * answer false, null or 0, and dialect lookups return DummyLanguageDialect.INSTANCE.
 */
package com.ellelia.flowanalysis.common.core;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.DummySimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.IStringOperations;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.StringOperations;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IMethodFilter;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.DefaultXmlModelElementFactory;
import com.ellelia.flowanalysis.common.language.models.IXmlModelElementFactory;

/**
 * Provides references to registered language tools, extensions and services.
 */
public final class FAExtensions {

  public static ICfgLanguageTools getCfgLanguageTools() {
    return _CFG_LANG_TOOLS;
  }

  public static GarbageCollector getGarbageCollector() {
    return _GARBAGE_COLLECTOR;
  }

  public static IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory() {
    return _INCREMENTAL_FACTORY;
  }

  public static ISimulatorExtension getSimulatorExtension() {
    return _SIMULATOR_EXTENSION;
  }

  public static IStringOperations getStringOperations() {
    return _STRING_OPERATIONS;
  }

  public static IXmlModelElementFactory getXmlModelElementFactory() {
    // A new DefaultXmlModelElementFactory is created on each call rather than being cached in a
    // field.
    return new DefaultXmlModelElementFactory();
  }

  public static ILanguageDialect getLanguageDialect(IFlowPathElementPointer pointer) {
    // Lookup is delegated to whichever provider initialize last stored, or to
    // ILanguageDialectProvider.DUMMY before that.
    return _LANG_DIALECT_PROVIDER.getLanguageDialect(pointer);
  }

  public static ILanguageDialect getLanguageDialect(IPathElement element) {
    return _LANG_DIALECT_PROVIDER.getLanguageDialect(element);
  }

  public static synchronized void initialize(IStringOperations stringOperation, IIncrementalAnalysisToolsFactory incrementalFactory,
      ICfgLanguageTools cfgLanguageTools, ISimulatorExtension simulatorExtension, GarbageCollector garbageCollector,
      ILanguageDialectProvider languageDialectProvider) {
    _INCREMENTAL_FACTORY = incrementalFactory;
    // Null arguments fall back to the built-in tool set, StringOperations.INSTANCE,
    // DummySimulatorExtension.INSTANCE and GarbageCollector.INSTANCE respectively.
    _CFG_LANG_TOOLS = (cfgLanguageTools != null) ? cfgLanguageTools : _FAKE_CFG_LANGUAGE_TOOLS;
    _STRING_OPERATIONS = (stringOperation != null) ? stringOperation : StringOperations.INSTANCE;
    _SIMULATOR_EXTENSION = simulatorExtension != null ? simulatorExtension : DummySimulatorExtension.INSTANCE;
    _GARBAGE_COLLECTOR = garbageCollector != null ? garbageCollector : GarbageCollector.INSTANCE;
    // The incremental factory and the dialect provider are stored exactly as given, with no
    // fallback, so passing null for either replaces its current value with null.
    _LANG_DIALECT_PROVIDER = languageDialectProvider;
  }

  /**
   * Serves as the initial CFG tools and as the value whenever initialize receives null: every
   * query answers false, null or 0, and findMatchingVirtualMethod throws
   * UnsupportedOperationException.
   */
  private static final ICfgLanguageTools _FAKE_CFG_LANGUAGE_TOOLS = new ICfgLanguageTools() {

    @Override
    public boolean isBranchConvergenceForAndOrOrOperator(IControlFlowElement[] aPreviousFlowElements) {
      return false;
    }

    @Override
    public boolean isGuardDefinition(IControlFlowElement cfe) {
      return false;
    }


    @Override
    public IDefaultValuesFactory getDefaultValuesFactory() {
      return null;
    }

    @Override
    public IMethodFilter getMethodFilter() {
      return null;
    }

    @Override
    public boolean isMatchingVirtualMethod(IModelMethod reference, IModelMethod candidate) {
      return false;
    }

    @Override
    public IModelMethod findMatchingVirtualMethod(CallTarget target) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int canThrowUncheckedExceptions(IModelMethod method) {
      return 0;
    }
  };

  private FAExtensions() {
    //hidden constructor
  }

  private static GarbageCollector _GARBAGE_COLLECTOR = GarbageCollector.INSTANCE;

  private static ICfgLanguageTools _CFG_LANG_TOOLS = _FAKE_CFG_LANGUAGE_TOOLS;

  /**
   * Stays null until initialize supplies a factory, so getIncrementalAnalysisToolsFactory returns
   * null before then.
   */
  private static IIncrementalAnalysisToolsFactory _INCREMENTAL_FACTORY = null;

  private static ISimulatorExtension _SIMULATOR_EXTENSION = DummySimulatorExtension.INSTANCE;

  private static IStringOperations _STRING_OPERATIONS = StringOperations.INSTANCE;

  private static ILanguageDialectProvider _LANG_DIALECT_PROVIDER = ILanguageDialectProvider.DUMMY;
}
