/*
 * Collects the variables defined at one parsed C++ file's scope and builds one synthetic void
 * method graph that runs their initializers, then sets every registered guard. The constructor
 * creates the synthetic method and its CFG builder, then parses the scope's variable declarations,
 * so for a file scope the declaration collection is already set when getFileScopeInitializer runs.
 * Variables are registered with putVariable as global variables. On a lookup miss, getVariable
 * registers every variable of the requested variable's parent scope and retries. Guards added
 * through addInitGuard are shared state that is read when the initializer graph is built.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.NamedCppMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackageFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgNamespace;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScopeVariantRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgSourceSequenceEntry;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTaggedPointer;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public final class FileCfgBuildingContext extends AbstractCfgBuildingContext {

  private final CfgBuilder _builder;
  private final ParseContext _context;
  /**
   * Stays null until setVariableDeclarations is called, and getVariableDeclarations throws
   * IllegalStateException while it is null; for a file scope the constructor sets it through
   * parseVariableDeclarations.
   */
  private Collection<IEdgVariable> _declarations = null;
  /**
   * Kept in insertion order and may hold duplicates; removeInitGuard drops only the first equal
   * entry, as List.remove(Object) does.
   */
  private final Collection<ISimpleLValue> _initGuards = new ArrayList<ISimpleLValue>();

  public FileCfgBuildingContext(IEdgScope scope, CppSourceRangeFactory sourceRangeFactory, ParseContext context) throws LanguageModelException {
    super(scope, sourceRangeFactory);
    // A synthetic void method named <file_scope_initializer> on the parsed file is the method
    // whose CFG holds the file-scope initializers, since they belong to no function in the source.
    ICppModelMethod method = new CppMethodRealDecorator(new NamedCppMethod(context.getParsedFile(), CppLanguage.VOID_TYPE, "<file_scope_initializer>", null, IModelGeneralType.EMPTY, UString.EMPTY, 2207613190153L, null, null));
    // Created once; getFileScopeInitializer and appendInitGuards both use this same builder
    // through getBuilder.
    _builder = CppCfgBuilderFactory.INSTANCE.create(method, null, null, GraphProducer.createMethodParameterScope(method, method));
    _context = context;
    ICppModelFile cppFile = context.getParsedFile();
    // Must run after _context is assigned, because getEnclosingElement reads getParseContext while
    // variables are created; the parsed file serves as both the enclosing and the static enclosing
    // element.
    parseVariableDeclarations(scope, cppFile, cppFile);
  }

  /**
   * Builds and returns file scope variables initializer graph. If it is empty returns null.
   *
   * @return file scope variables initializer graph
   */
  public IMethodCfg getFileScopeInitializer() throws GraphCreationException, LanguageModelException {
    // With neither declarations nor guards, nothing is built and null is returned;
    // getVariableDeclarations throws here if declarations were never set.
    if (!getVariableDeclarations().isEmpty() || !_initGuards.isEmpty()) {

      CfgBuilder builder = getBuilder();
      IRWCfg subCfg = new RWCfg(builder);

      // Declarations and guards go into one scope block, which is closed only after redundant
      // temporaries are removed.
      subCfg.enterScopeBlock(null);
      StatementParser.insertVariableDeclarations(this, subCfg);
      appendInitGuards(subCfg);
      USubCfg.removeRedundantTemporaryVariables(subCfg);
      subCfg.leaveScopeBlock();

      // An empty sub-graph also yields null, so callers get null both when nothing was collected
      // and when the collected items produced no elements.
      return subCfg.getLeader() == null ? null : builder.getResult(_context.getLanguage(), _context.getLanguageVersion(), subCfg);
    }
    return null;
  }

  /**
   * Parses declared file scope variables.
   */
  @Override
  public void parseVariableDeclarations(IEdgScope scope, IModelElement enclosingElement, IModelElement staticEnclosingElement) {
    // Only a file scope is handled here; every other scope kind goes to the superclass unchanged.
    if (scope.getKind() != a_scope_kind_tag.sck_file.swigValue()) {
      super.parseVariableDeclarations(scope, enclosingElement, staticEnclosingElement);
    }
    else {
      Collection<IEdgVariable> variables = parseFileScopeVariables(scope.getFileScopeVariableDefinitions(), enclosingElement);
      // Replaces any previously set declaration collection rather than merging into it.
      setVariableDeclarations(variables);
    }
  }

  /**
   * Walks the linked source sequence from seq until getNext returns null, skipping entries with no
   * entity, entities that are not variables, and template variables. Each remaining variable is
   * registered under its own enclosing element, or under the given one when none is found. It is
   * added to the result even when creating its model variable failed with a
   * LanguageModelException, which is only logged.
   */
  private Collection<IEdgVariable> parseFileScopeVariables(IEdgSourceSequenceEntry seq, IModelElement enclosingElement) {
    Collection<IEdgVariable> declarations = new LinkedList<IEdgVariable>();
    for (IEdgSourceSequenceEntry entry = seq; entry != null; entry = entry.getNext()) {
      IEdgTaggedPointer entity = entry.getEntity();
      if (entity == null) {
        continue;
      }
      IEdgVariable variable = entity.getVariable();
      if (variable == null || variable.getIs_template_variable()) {
        continue;
      }
      try {
        IModelElement varEnclosingElement = getEnclosingElement(variable);
        if (varEnclosingElement == null) {
          varEnclosingElement = enclosingElement;
        }

        INamedVariable createdVariable = createVariable(variable, varEnclosingElement, null);
        putVariable(variable, createdVariable);
      }
      catch (LanguageModelException e) {
        Logger.INSTANCE.warn("Variable is ignored:" + e.getMessage());
      }
      declarations.add(variable);
    }
    return declarations;
  }

  /**
   * On a miss for a non-null variable, walks the parent scope's variable chain from getVariables,
   * creates and registers each variable not yet known under the requested variable's enclosing
   * element, and retries. If the variable is still unknown, meaning it is not in that chain, an
   * InternalGraphCreationException is thrown. A null variable returns whatever the superclass
   * returns.
   */
  @Override
  public INamedVariable getVariable(IEdgVariable variable) throws GraphCreationException, LanguageModelException {
    INamedVariable result = super.getVariable(variable);
    if (result == null && variable != null) {
      IEdgScope scope = variable.getParent_scope();
      // Unlike getEnclosingElement, which returns null for a variable without a parent scope, this
      // lookup fails hard.
      if (scope == null) {
        throw new InternalGraphCreationException("Parent scope is null");
      }
      IModelElement enclosingElement = getEnclosingElement(variable);
      IEdgVariable staticVariable = scope.getVariables();
      while (staticVariable != null) {
        INamedVariable var = super.getVariable(staticVariable);
        if (var == null) {
          var = createVariable(staticVariable, enclosingElement, null);
          putVariable(staticVariable, var);
        }
        staticVariable = staticVariable.getNext();
      }
      result = super.getVariable(variable);
      if (result != null) {
        return result;
      }
      throw new InternalGraphCreationException("Variable is not found: " + variable.getName());
    }
    return result;
  }

  /**
   * For a non-member this returns the package of a namespace scope or the method of a function
   * scope; for a class member it returns the simple type of the scope's associated type. It
   * returns null with no parent scope, or for a non-member whose scope is neither a namespace with
   * an associated namespace nor a function with a routine pointer.
   */
  private IModelElement getEnclosingElement(IEdgVariable variable) throws LanguageModelException {
    IEdgScope scope = variable.getParent_scope();
    if (scope == null) {
      return null;
    }
    IModelElement enclosingElement = null;
    if (!variable.getIs_class_member()) {
      IEdgNamespace namespace = null;
      if (scope.getKind() == a_scope_kind_tag.sck_namespace.swigValue()) {
        namespace = scope.getAssoc_namespace();
      }
      if (namespace != null) {
        if (namespace.getIs_namespace_alias()) {
          // UnsupportedOperationException is unchecked, so the LanguageModelException handler in
          // parseFileScopeVariables does not catch it.
          throw new UnsupportedOperationException();
        }
        enclosingElement = CppModelPackageFactory.getPackage(namespace, getParseContext());
      }
      else {
        IEdgScopeVariantRoutine routine = null;
        if (scope.getKind() == a_scope_kind_tag.sck_function.swigValue()) {
          routine = scope.getRoutine();
        }
        if (routine != null && routine.getPtr() != null) {
          enclosingElement = CppMethodFactory.getMethod(routine.getPtr(), getParseContext());
        }
      }
    }
    else {
      IEdgType type = scope.getAssoc_type();
      // class members are enclosed by the simple type of their class
      enclosingElement = CppGeneralTypeFactory.getType(type, getParseContext()).getSimpleType();
    }
    return enclosingElement;
  }

  @Override
  public CfgBuilder getBuilder() {
    return _builder;
  }

  /**
   * In this context every created variable is a GlobalVariable obtained for the given name, type,
   * enclosing element and flags.
   */
  @Override
  protected INamedVariable createVariable(String sName, IModelGeneralType type, IModelElement enclosingElement, long flags) {
    return GlobalVariable.getGlobalVariable(type, sName, enclosingElement, flags);
  }

  @Override
  public Collection<IEdgVariable> getVariableDeclarations() {
    if (_declarations == null) {
      throw new IllegalStateException("Variable declarations aren't set.");
    }
    return _declarations;
  }

  @Override
  public void setVariableDeclarations(Collection<IEdgVariable> variableDeclarations) {
    _declarations = variableDeclarations;
  }

  /**
   * Adds file scope variable initializer guard for future insertion to the
   * file scope initializer if it exists.
   */
  public void addInitGuard(ISimpleLValue variable) {
    // Guards are read only while getFileScopeInitializer builds the graph, so a guard added
    // afterwards is not in a graph that was already returned.
    _initGuards.add(variable);
  }

  public void removeInitGuard(ISimpleLValue variable) {
    _initGuards.remove(variable);
  }

  @Override
  public ParseContext getParseContext() {
    return _context;
  }


  /**
   * For each guard, in insertion order, appends a definition that assigns the logical true
   * constant of the guard's own type, so each guard holds true when the initializer finishes.
   */
  private void appendInitGuards(IRWCfg subCfg) {
    CfgBuilder builder = getBuilder();
    for (ISimpleLValue initGuard : _initGuards) {
      subCfg.append(builder.createDefinition(initGuard, UConstant.getLogicalConstant(initGuard.getType(), true), true, false, null));
    }
  }

}
