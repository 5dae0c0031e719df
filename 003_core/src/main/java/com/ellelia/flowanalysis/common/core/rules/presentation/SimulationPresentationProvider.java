package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.RuleRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Presentation provider for simulation based rules. The path of the violation is simulated again
 * from its first element, with the presentation rule state the enforcer set on it; after each
 * element the current rule listener tells what to present there, and subclasses turn that into the
 * element presentations.
 */
public abstract class SimulationPresentationProvider extends AbstractPresentationProvider {

  protected final IViolation _violation;

  private final Map<IFlowPathElementPointer, ElementPresentation> _presentations =
    new HashMap<IFlowPathElementPointer, ElementPresentation>();

  private ReferenceDumper _referenceDumper = null;

  protected SimulationPresentationProvider(IViolation violation) {
    super(violation.getPath());
    _violation = violation;
    // This runs in the constructor. Overrides of setReferenceDumper or createReferenceDumper run
    // before the subclass constructor body has set its fields.
    setReferenceDumper(createReferenceDumper(violation.getPath().getFlowPath()));
  }

  @Override
  protected final void calculatePresentations0() throws PresentationException {
    FlowPath path = getPath().getFlowPath();
    // preRunRule runs before the simulation, and postRunRuleAction runs only after every element
    // has been processed.
    preRunRule(path);
    runRule(path);
    postRunRuleAction();
  }

  /**
   * Simulates the path element by element and passes what the rule listener presents for each
   * element to {@link #processElementPresentation}. A method call element is presented with a
   * dumper that knows the call.
   */
  private void runRule(FlowPath path) throws PresentationException {
    // The call stack is updated for each element before the rule runs on it, so the rule sees the
    // stack at that element.
    USimulationContext.prepareForSimulation(path);
    CallStack callStack = path.getForwardContext().getCallStack();
    // A fresh runner for each calculation. Its state builds up element by element along this path
    // only.
    RuleRunner ruleRunner = new RuleRunner();
    for (IFlowPathElementPointer pointer = path.getFirstElementPointer(); pointer != null; pointer = pointer.getNext()) {
      IPathElement element = pointer.getPathElement();
      PathDirection.updateCallStack(callStack, element);
      try {
        ruleRunner.runRule(path, pointer);
      } catch (ElementSimulatorException e) {
        // A failed simulation stops the whole calculation. Later elements are not processed, and
        // getPresentation still gives them empty normal presentations.
        throw new PresentationException(e);
      }
      RuleListener ruleListener = ruleRunner.getRuleListener();
      // A missing listener or presentation becomes EMPTY, so processElementPresentation never
      // receives null.
      PresentationInformation information = ruleListener != null ? ruleListener.getPresentation() : null;
      if (information == null) {
        information = PresentationInformation.EMPTY;
      }
      // The call dumper is used only while this element is processed. The finally restores the
      // plain dumper even if processing throws, so it never carries over to the next element.
      ReferenceDumper plainDumper = getReferenceDumper();
      if (element instanceof MethodCallPathElement) {
        setReferenceDumper(new MethodCallReferenceDumper(plainDumper, (MethodCallPathElement)element));
      }
      try {
        processElementPresentation(pointer, information);
      } finally {
        setReferenceDumper(plainDumper);
      }
    }
  }

  /**
   * Called before the path is simulated again.
   */
  protected void preRunRule(FlowPath path) {
    // nothing by default
  }

  /**
   * Called once every element of the path has been processed.
   */
  protected void postRunRuleAction() throws PresentationException {
    // nothing by default
  }

  /**
   * Records the presentation of one element from what the rule listener presents there.
   */
  protected abstract void processElementPresentation(IFlowPathElementPointer pathElement,
                                                     PresentationInformation presentationInformation);

  /**
   * @return the presentation set for the element; an element without one gets an empty normal
   *         presentation
   */
  @Override
  public ElementPresentation getPresentation(IFlowPathElementPointer pointer) {
    // Missing presentations are created and stored. Repeated calls return the same object, and
    // changes made to it are kept.
    ElementPresentation presentation = _presentations.get(pointer);
    if (presentation == null) {
      presentation = new ElementPresentation(ElementPresentation.NORMAL);
      _presentations.put(pointer, presentation);
    }
    return presentation;
  }

  /**
   * Replaces any presentation getPresentation created earlier for the pointer.
   */
  protected final void setPresentation(IFlowPathElementPointer pointer, ElementPresentation presentation) {
    _presentations.put(pointer, presentation);
  }

  protected ReferenceDumper getReferenceDumper() {
    return _referenceDumper;
  }

  protected void setReferenceDumper(ReferenceDumper dumper) {
    _referenceDumper = dumper;
  }

  /**
   * Reference dumper for the presentation at a method call: it reports the call, so that
   * temporaries passed as variadic arguments are dumped as the values they hold.
   */
  public static class MethodCallReferenceDumper extends ReferenceDumper {

    private final ReferenceDumper _decoratedDumper;
    private final MethodCallPathElement _methodCall;

    public MethodCallReferenceDumper(ReferenceDumper dumper, MethodCallPathElement methodCall) {
      // Takes the marking flag and value dumper of the wrapped dumper, so output differs only by
      // knowing the call.
      super(dumper.isMarkReferences(), dumper.getValueDumper());
      _decoratedDumper = dumper;
      _methodCall = methodCall;
    }

    @Override
    public MethodCallPathElement getMethodCall() {
      return _methodCall;
    }

    /**
     * @return the dumper this one was made from
     */
    public ReferenceDumper getDecoratedDumper() {
      return _decoratedDumper;
    }
  }
}
