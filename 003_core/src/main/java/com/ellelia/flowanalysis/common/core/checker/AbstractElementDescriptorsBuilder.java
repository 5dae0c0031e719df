/*
 * Base visitor that turns the path elements of a flow-analysis violation into a tree of
 * FAViolationElementDescriptor objects, each with a type that carries a kind letter, an importance
 * flag and exception text. The caller walks the path, calls setFlowElement and visits each
 * element. Subclasses own the descriptor lists and supply getTopLevel, getPrevious,
 * shouldAddToPresentation and mergeProperties. Every type change made here goes through
 * updateDescriptorType, so the optional listener sees it. The fields _descriptor, _bVisited,
 * _lastDescriptorWithSourceRange and _previousTrackedVariables carry state from one visited
 * element to the next.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Helper visitor builds array of source ranges as parts of flow analysis rule
 * violation. Path traversal is performed outside this class.
 * 
 */
public abstract class AbstractElementDescriptorsBuilder extends PathElementVisitorAdapter {
  /**
   * Stays null until setFlowElement is called; the builder itself never resets it.
   */
  protected IFlowPathElementPointer _pathElement = null;

  protected final IPresentationProvider _presentationProvider;

  /**
   * Set only by visit(ISimpleAssignment) and visitScopeBoundary, and only with the current
   * descriptor's kind 'N' in view.
   */
  protected boolean _bVisited = false;

  /**
   * Must be non-null before visit(ISimpleAssignment) or visitScopeBoundary runs, because both read
   * its type.
   */
  protected FAViolationElementDescriptor _descriptor = null;

  /**
   * getResult merges this into a trailing top-level descriptor that has no source location; if it
   * is null, no merge happens.
   */
  protected FAViolationElementDescriptor _lastDescriptorWithSourceRange = null;

  /**
   * May be null; updateDescriptorType then just sets the type.
   */
  private final IDescriptorTypeChangeListener _descriptorTypeChangeListener;

  /**
   * Baseline for updatePrevious. It starts empty, so the first comparison can never mark a
   * descriptor important.
   */
  protected Map<String, String> _previousTrackedVariables = new LinkedHashMap<String, String>();

  /**
   * Thrown-types text given to throw statements in place of the dumped exception types.
   */
  public static final String EXCEPTIONS_TYPE_REPLACEMENT = "throwStatement"; //$NON-NLS-1$
  
  protected AbstractElementDescriptorsBuilder(IPresentationProvider presentationProvider,
      IDescriptorTypeChangeListener descriptorTypeChangeListener) {
    _presentationProvider = presentationProvider;
    _descriptorTypeChangeListener = descriptorTypeChangeListener;
  }

  public final void setFlowElement(IFlowPathElementPointer pathElement) {
    _pathElement = pathElement;
  }

  /**
   * Only a default definition of a field or global variable whose current descriptor has kind 'N'
   * sets the flag. Any other assignment leaves _bVisited as it was and never clears it.
   */
  public void visit(ISimpleAssignment definitionCfe) {
    if (UCfeFlags.testFlag(definitionCfe, UCfeFlags.DEFAULT_DEFINITION) && (definitionCfe.getDefinedVariable() instanceof FieldAccess ||
        definitionCfe.getDefinedVariable() instanceof GlobalVariable)) {
      FAElementDescriptorType type = _descriptor.getType();
      if (type.getKind() == 'N') {
        _bVisited = true;
      }
    }
  }
  
  /**
   * Argument order matters: the first type's throwing method wins, and a first kind of 'N' yields
   * the second kind.
   */
  protected static FAElementDescriptorType mergeDescriptorsTypes(FAViolationElementDescriptor descriptor1,
      FAViolationElementDescriptor descriptor2) {
    final FAElementDescriptorType type1 = descriptor1.getType();
    final FAElementDescriptorType type2 = descriptor2.getType();
    return mergeDescriptorsTypes(type1, type2);
  }

  /**
   * When exception text is present, importance is forced to false and the throwing method is kept;
   * without it the method text is dropped as well.
   */
  protected static FAElementDescriptorType createDescriptorType(boolean bImportant, String sExceptions,
      String sTrowingMethod, char kind) {
    if (sExceptions != null) {
      return new FAElementDescriptorType(false, sTrowingMethod, sExceptions, kind);
    } else {
      return new FAElementDescriptorType(bImportant, null, null, kind);
    }
  }

  /**
   * Copies the tracked variables in insertion order and skips entries with empty values, for
   * example {a="1", b=""} becomes {a="1"}.
   */
  protected static LinkedHashMap<String, String> getTrackedVariables(ElementPresentation presentation) {
    LinkedHashMap<String, String> trackedVariables = presentation.getTrackedVariables();
    LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> property : trackedVariables.entrySet()) {
      String sValue = property.getValue();
      if (sValue.length() > 0) {
        result.put(property.getKey(), sValue);
      }
    }

    return result;
  }

  /**
   * The listener is called before setType, so it can still read the old type from the descriptor
   * and gets the new one as its argument.
   */
  protected void updateDescriptorType(FAElementDescriptorType type, FAViolationElementDescriptor descriptor) {
    if (_descriptorTypeChangeListener != null) {
      _descriptorTypeChangeListener.descriptorTypeChanged(descriptor, type);
    }
    descriptor.setType(type);
  }

  /**
   * Merges the types of the children that are important or whose kind is not 'N', and keeps only
   * the children that shouldAddToPresentation accepts. If some child counted, the root's type
   * changes. With kept children, the root only becomes important and keeps its own exception text
   * and kind. With none kept, the children's merged type is folded into the root so their
   * information survives there. Returns whether any child was kept.
   */
  protected final boolean setChildren(FAViolationElementDescriptor rootElement,
      Collection<FAViolationElementDescriptor> children) {
    final Collection<FAViolationElementDescriptor> feasibleChildren = new ArrayList<FAViolationElementDescriptor>(
        children.size());
    FAElementDescriptorType importantChildType = null;
    for (FAViolationElementDescriptor child : children) {
      final FAElementDescriptorType type = child.getType();
      if (type.isImportant() || type.getKind() != 'N') {
        importantChildType = importantChildType == null ? type : mergeDescriptorsTypes(importantChildType, type);
      }
      if (shouldAddToPresentation(child)) {
        feasibleChildren.add(child);
      }
    }
    if (importantChildType != null) {
      FAElementDescriptorType type = rootElement.getType();
      FAElementDescriptorType newType;
      if (feasibleChildren.size() > 0) {
        newType = new FAElementDescriptorType(true, type.getThrowingMethodPresentation(),
          type.getThrownTypes(), type.getKind());
      } else {
        newType = mergeDescriptorsTypes(importantChildType, type);
      }
      updateDescriptorType(newType, rootElement);
    }
    // Replaces any earlier children of the root, even with an empty array.
    rootElement.setChildren(feasibleChildren
        .toArray(new FAViolationElementDescriptor[feasibleChildren.size()]));
    return feasibleChildren.size() > 0;
  }

  protected abstract boolean shouldAddToPresentation(FAViolationElementDescriptor descriptor);

  protected abstract ArrayList<FAViolationElementDescriptor> getTopLevel();

  /**
   * Unlike visit(ISimpleAssignment), this overwrites the flag both ways.
   */
  protected void visitScopeBoundary(IScopeBoundary scopeBoundary) {
    _bVisited = _descriptor.getType().getKind() == 'N';
  }

  /**
   * Passing the type through updateDescriptorType lets the listener see each new descriptor's
   * first type.
   */
  protected FAViolationElementDescriptor createDescriptor(FAElementDescriptorType type,
      IControlFlowElement firstElement, IControlFlowElement lastElement, ViolationPathElementCommentList comments) {
    final FAViolationElementDescriptor descriptor = new FAViolationElementDescriptor(type, firstElement, lastElement,
        comments);
    updateDescriptorType(type, descriptor);
    return descriptor;
  }

  protected abstract LinkedHashMap<String, String> mergeProperties(FAViolationElementDescriptor previous,
      FAViolationElementDescriptor last, FAElementDescriptorType type);

  /**
   * Joins two adjacent descriptors into a new one. A null previous returns last unchanged. The
   * type merge puts last first, the namespace of previous wins, comments follow the order previous
   * then last, and the source range is the two locations joined.
   */
  protected final FAViolationElementDescriptor mergeDescriptors(FAViolationElementDescriptor previous,
      FAViolationElementDescriptor last) {
    if (previous == null) {
      return last;
    }

    FAElementDescriptorType lastType = last.getType();
    FAElementDescriptorType previousType = previous.getType();

    FAElementDescriptorType mergedType = mergeDescriptorsTypes(lastType, previousType);
    String mergedNamespace = mergeNamespaces(previous, last);

    SourceLocation mergedLocation = FAViolationElementDescriptor.concatLocations(previous.getSourceLocation(),
        last.getSourceLocation());

    IControlFlowElement firstElement;
    // The first element comes from whichever descriptor starts the merged range. If last's start
    // equals the merged start, last's first element is used, otherwise previous's.
    if (last.getSourceLocation() != null && mergedLocation != null
        && last.getSourceLocation().getStartLine() == mergedLocation.getStartLine()
        && last.getSourceLocation().getStartLineOffset() == mergedLocation.getStartLineOffset()) {
      firstElement = last.getFirstElement();
    } else {
      firstElement = previous.getFirstElement();
    }

    IControlFlowElement lastElement;
    // In the same way, previous supplies the last element only if its end is the merged end.
    if (previous.getSourceLocation() != null && mergedLocation != null
        && previous.getSourceLocation().getEndLine() == mergedLocation.getEndLine()
        && previous.getSourceLocation().getEndLineOffset() == mergedLocation.getEndLineOffset()) {
      lastElement = previous.getLastElement();
    } else {
      lastElement = last.getLastElement();
    }
    FAViolationElementDescriptor descriptor = createDescriptor(mergedType, firstElement, lastElement,
        mergeComments(previous.getComments(), last.getComments()));
    descriptor.setNamespace(mergedNamespace);
    descriptor.setProperties(mergeProperties(previous,last,mergedType));

    // At most one side may have children. Previous's children are used if it has any, otherwise
    // last's (possibly empty), and both having children throws.
    FAViolationElementDescriptor[] aChildren = last.getChildren();
    if (previous.getChildren().length > 0) {
      if (aChildren.length > 0) {
        throw new UnsupportedOperationException("Can't merge 2 descriptors with children."); //$NON-NLS-1$
      }
      aChildren = previous.getChildren();
    }
    descriptor.setChildren(aChildren);
    return descriptor;
  }

  /**
   * The list from getTopLevel is changed in place. A final descriptor without a source location is
   * merged with the last descriptor that had one, so the result ends on a located range.
   */
  protected FAViolationElementDescriptor[] getResult() {
    ArrayList<FAViolationElementDescriptor> descriptorsList = getTopLevel();

    if (descriptorsList.size() > 0) {
      int lastIndex = descriptorsList.size() - 1;
      FAViolationElementDescriptor last = descriptorsList.get(lastIndex);
      if (last.getSourceLocation() == null && _lastDescriptorWithSourceRange != null) {
        descriptorsList.set(lastIndex, mergeDescriptors(_lastDescriptorWithSourceRange, last));
      }
    }

    return descriptorsList.toArray(new FAViolationElementDescriptor[descriptorsList.size()]);
  }

  /**
   * Copies properties into the root only from a descriptor of kind 'P' at the root's exact source
   * location, and only while the root has no properties yet.
   */
  protected static void mergeTrackedVariables(FAViolationElementDescriptor descriptor,
      FAViolationElementDescriptor rootElement) {
    final char descriptorKind = descriptor.getType().getKind();
    final SourceLocation sourceLocation = descriptor.getSourceLocation();
    if (descriptorKind == 'P' && sourceLocation != null && sourceLocation.equals(rootElement.getSourceLocation())
        && rootElement.getProperties().isEmpty()) {
      rootElement.setProperties(descriptor.getProperties());
    }
  }

  /**
   * Fills the map returned by getProperties in place, only for kind 'C' and only when it is empty,
   * so existing properties are never overwritten.
   */
  protected static void adjustDescriptorProperties(FAViolationElementDescriptor previousDescriptor,
      Map<String, String> trackedVariables) {
    FAElementDescriptorType previousDescriptorType = previousDescriptor.getType();
    if ('C' == previousDescriptorType.getKind()) {
      Map<String, String> trackedListOfPrevious = previousDescriptor.getProperties();
      if (trackedListOfPrevious.isEmpty()) {
        trackedListOfPrevious.putAll(trackedVariables);
      }
    }
  }

  /**
   * Marks the previous descriptor important when its tracked variables differ from a non-empty
   * earlier set. For example {x=1} then {x=2} makes it important, while an empty earlier set
   * leaves it unimportant. Importance already set is never cleared. The baseline is replaced even
   * when there is no previous descriptor.
   */
  protected void updatePrevious(Map<String, String> trackedVariables) {
    FAViolationElementDescriptor previousDescriptor = getPrevious();
    if (previousDescriptor != null) {
      FAElementDescriptorType previousDescriptorType = previousDescriptor.getType();
      adjustDescriptorProperties(previousDescriptor, trackedVariables);
      if (!previousDescriptorType.isImportant()) {
        previousDescriptorType.setImportant(!_previousTrackedVariables.isEmpty()
            && !_previousTrackedVariables.equals(trackedVariables));
      }
    }
    _previousTrackedVariables = trackedVariables;
  }

  protected abstract FAViolationElementDescriptor getPrevious();

  /**
   * Exception text is computed only when the presentation asks for it. A point description of
   * exactly two characters gives kind 'B' and an important type. Any other description must be
   * non-empty: its kind comes from createKind, and the type is important unless that kind is 'N'.
   */
  protected final FAElementDescriptorType createDescriptorType(ElementPresentation presentation,
      IFlowPathElementPointer pathElement) {
    final IPathElement element = pathElement.getPathElement();

    String sPointDescription = presentation.getPointDescription();

    String sThrowingMethod = null;
    String sThrownTypes = null;

    if (presentation.bShowExceptions()) {
      sThrowingMethod = getThrowingMethod(element);
      sThrownTypes = getThrownTypesPresentation(element);
    }

    if (sPointDescription.length() == 2) {
      return new FAElementDescriptorType(true, sThrowingMethod, sThrownTypes, 'B');
    }

    final char kind = createKind(sPointDescription);

    return new FAElementDescriptorType(kind != 'N', sThrowingMethod, sThrownTypes, kind);
  }

  /**
   * Default kind is the description's first character; subclasses may override.
   */
  protected char createKind(String sPointDescription) {
    return sPointDescription.charAt(0);
  }

  /**
   * Builds a new list, so neither input list is modified.
   */
  private static ViolationPathElementCommentList mergeComments(ViolationPathElementCommentList comments1, ViolationPathElementCommentList comments2) {
    ViolationPathElementCommentList result = new ViolationPathElementCommentList();
    result.addAll(comments1);
    result.addAll(comments2);
    return result;
  }
  
  private static String getThrownTypesPresentation(IPathElement element) {
    if ((element instanceof IThrowStatement)) {
      return EXCEPTIONS_TYPE_REPLACEMENT;
    }
    return CfeDumper.dumpThrownTypes(element);
  }

  /**
   * For a method exit, uses the exit's target method, or the call's target when that is null. It
   * yields "Type.method", or just the method name when there is no declaring type. Any other
   * element gives null.
   */
  private static String getThrowingMethod(IPathElement element) {
    if (element instanceof MethodExit) {
      MethodExit methodExit = (MethodExit) element;
      IModelMethod modelMethod = methodExit.getTargetMethod();
      if (modelMethod == null) {
        modelMethod = methodExit.getMethodCall().getTargetMethod();
      }
      IModelType declaringType = modelMethod.getDeclaringType();
      if (declaringType != null) {
        return declaringType.getName() + "." + modelMethod.getName(); //$NON-NLS-1$
      } else {
       return modelMethod.getName();
      }
    }
    return null;
  }

  private static String mergeNamespaces(FAViolationElementDescriptor previous, FAViolationElementDescriptor last) {
    if (previous.getNamespace() != null) {
      return previous.getNamespace();
    } else {
      return last.getNamespace();
    }
  }

  /**
   * Importance is the OR of both types, and the throwing method is the first non-null one. Kind: a
   * type1 kind of 'N' takes type2's. A type2 of 'P', 'C' or 'B' that differs from type1 gives 'B'
   * if type1 is also one of these, else type2's kind. Otherwise type1's kind stays. Examples: P+C
   * gives B, P+N gives P. Merged exception text then clears importance through
   * createDescriptorType.
   */
  private static FAElementDescriptorType mergeDescriptorsTypes(FAElementDescriptorType type1,
      FAElementDescriptorType type2) {
    boolean bImportant = type2.isImportant() || type1.isImportant();
    String sExceptions = mergeThrownExceptions(type1.getThrownTypes(), type2.getThrownTypes());

    String sTrowingMethod = type1.getThrowingMethodPresentation() == null ? type2.getThrowingMethodPresentation()
        : type1.getThrowingMethodPresentation();

    char kind = type1.getKind();
    char kind2 = type2.getKind();
    if (kind == 'N') {
      return createDescriptorType(bImportant, sExceptions, sTrowingMethod, kind2);
    } else {
      if (kind2 != kind && (kind2 == 'P' || kind2 == 'C' || kind2 == 'B')) {
        if (kind == 'P' || kind == 'C' || kind == 'B') {
          kind = 'B';
        } else {
          kind = kind2;
        }
      }
      return createDescriptorType(bImportant, sExceptions, sTrowingMethod, kind);
    }
  }

  /**
   * Null inputs yield the other input. Equal strings are kept once, otherwise the result is "A,
   * B". Only whole strings are compared, so "A, B" merged with "B" gives "A, B, B".
   */
  private static String mergeThrownExceptions(String sExceptions1, String sExceptions2) {
    if (sExceptions2 == null) {
      return sExceptions1 == null ? null : sExceptions1;
    } else {
      return sExceptions1 == null ? sExceptions2 : sExceptions1.equals(sExceptions2) ? sExceptions1 : sExceptions1 + ", " + sExceptions2; //$NON-NLS-1$
    }
  }

}
