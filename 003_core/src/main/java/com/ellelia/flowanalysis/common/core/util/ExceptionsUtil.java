package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITrySubordinateBlock;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helpers for walking try/catch nesting and working out which exception types escape a
 * block.
 */
public final class ExceptionsUtil {
  
  /**
   * Called once for every thrown type that a catch block absorbs.
   */
  public interface ICaughtTypeListener {
    void typeCaught (IModelGeneralType type, ICatchBlock catchingBlock);
  }
  
  private static class DummyCaughtTypeListener implements ICaughtTypeListener {
    public void typeCaught (IModelGeneralType caughtType, ICatchBlock catchingBlock) {}
  }
  
  /**
   * Listener that ignores notifications, for callers that only need the resulting set.
   */
  public static DummyCaughtTypeListener DUMMY_CAUGHT_TYPE_LISTENER = new DummyCaughtTypeListener();
  
  private ExceptionsUtil () {
  }
  
  /**
   * Return all try blocks to which graph element belong.
   * 
   * @param graph Control flow graph.
   * @return Returns Set of parent try-blocks.
   */
  public static Set<ITryBlock> getAllTryBlocks (IMethodCfg graph) {
    Set<ITryBlock> collection = new LinkedHashSet<>();
    for (IControlFlowElement element : graph) {
      // Climbs from each element through every enclosing try block; the linked set drops
      // duplicates and keeps first-seen order.
      for (ITryBlock tryBlock = getTryBlockOrNull(element);
           tryBlock != null; 
           tryBlock = getTryBlockOrNull(tryBlock)) 
      {
        collection.add(tryBlock);
      }
    }
    return collection;
  }
  
  /**
   * For Java, returns the type itself when it is a runtime exception or an error, the matching
   * unchecked base when the type is a supertype of one, and null when the type is checked. Other
   * languages get the type back unchanged.
   */
  public static IModelGeneralType getUncheckedExceptionType (IModelGeneralType type) {
    if ("java".equals(type.getLanguageDialect().getId())) {
      // The base types are looked up lazily from the first type's project.
      initUncheckedExceptionConstants(type);

      if (UModelGeneralType.isCaught(JAVA_UNCHECKED_EXCEPTION_TYPE_1, type) ||
          UModelGeneralType.isCaught(JAVA_UNCHECKED_EXCEPTION_TYPE_2, type))
      {
        return type;
      } else if (UModelGeneralType.isCaught(type, JAVA_UNCHECKED_EXCEPTION_TYPE_1)) {
        return JAVA_UNCHECKED_EXCEPTION_TYPE_1;
      } else if (UModelGeneralType.isCaught(type, JAVA_UNCHECKED_EXCEPTION_TYPE_2)) {
        return JAVA_UNCHECKED_EXCEPTION_TYPE_2;
      }

      return null;
    }

    return type;
  }
  
  /**
   * Walks outward from the thrower and returns true only when no inner try block catches the type
   * before the given block is reached.
   */
  public static boolean isExceptionCaughtHere (IExceptionBlockElement thrower, IModelGeneralType type,
                                               ITryBlock block)
  {
    IExceptionBlock exceptionBlock = thrower.getContainingBlock();
    while (true) {
      if (exceptionBlock instanceof ITryBlock) {
        if (exceptionBlock.equals(block)) {
          // Exception caught at block
          return true;
        }
        for (ICatchBlock catchBlock : ((ITryBlock)exceptionBlock).getCatchBlocks()) {
          // A catch-all in an inner try block absorbs every type, so the outer block is never
          // reached.
          if (catchBlock.isCatchAll()) {
            // Exceptions caught by other catch block
            return false;
          }
          IModelGeneralType[] caughtTypes = catchBlock.getCaughtTypes();
          if (UModelGeneralType.isCaught(caughtTypes, type)) {
            // Exception caught by other catch block
            return false;
          }
        }
      } else if (exceptionBlock == null) {
        return false;
      }
      exceptionBlock = exceptionBlock.getContainingBlock();
    }
  }
  
  /**
   * Gets the try subordinate block container. It method works similar with
   * {@link IControlFlowElement#getContainingBlock()} method. It only returns a try subordinate block
   * led by the given element.
   * 
   * @param element control flow element
   * @return Returns try subordinate block or null if control flow element is not
   *         associated with any such block.
   */
  public static ITrySubordinateBlock getSubordinateBlockOrNull (IControlFlowElement element) {
    for (IExceptionBlock containingBlock = element.getContainingBlock();
        containingBlock != null; 
        containingBlock = containingBlock.getContainingBlock())
    {
      final IControlFlowElement leader = containingBlock.getLeader();
      // Stops at the first enclosing block that is led by some other element, so only blocks
      // starting exactly at this element count.
      if (leader != null && !leader.equals(element)) {
        break;
      }
      if (containingBlock instanceof ITrySubordinateBlock) {
        return (ITrySubordinateBlock)containingBlock;
      }
    }
    return null;
  }
  
  /**
   * Removes caught types.
   * 
   * @param tryBlock Try block whose catch blocks are checked.
   * @param thrownTypes Collection of exception types. 
   * @param notifier Listener notified about each caught type.
   */
  public static void removeCaughtTypes (ITryBlock tryBlock, 
                                        Collection<IModelGeneralType> thrownTypes,
                                        ICaughtTypeListener notifier)
  {
    final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
    for (int i = 0; i < aCatchBlocks.length; i++) {
      
      final IModelGeneralType[] caughtTypes = aCatchBlocks[i].getCaughtTypes();
      
      // Removes each thrown type from the collection in place, and notifies for it, when any catch
      // block absorbs it; the first catch block that matches wins.
      for (Iterator<IModelGeneralType> iterator = thrownTypes.iterator(); iterator.hasNext();) {
        IModelGeneralType element = iterator.next();
        if (aCatchBlocks[i].isCatchAll() || UModelGeneralType.isCaught( caughtTypes, element )) {
          iterator.remove();
          notifier.typeCaught(element, aCatchBlocks[i]);
        }
      }
    }
  }
  
  public static Collection<IModelGeneralType> getUncaughtTypes (IExceptionsFinder exceptionsFinder, 
                                                                ITryBlock tryBlock,
                                                                ICaughtTypeListener notifier)
  {
    final IModelGeneralType[] aThrownTypes = exceptionsFinder.getThrownTypes(tryBlock);
    // The copy keeps the finder's array untouched and removes duplicate types.
    final Collection<IModelGeneralType> thrownTypes = new LinkedHashSet<>(Arrays.asList(aThrownTypes));
    removeCaughtTypes(tryBlock, thrownTypes, notifier);
    return thrownTypes;
  }
  
  public static ICatchBlock getCatchingBlock (IModelGeneralType thrownType, ITryBlock tryBlock) {
    final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
    for (int i = 0; i < aCatchBlocks.length; i++) {
      // Catch blocks are checked in declaration order, so a catch-all earlier in the list is
      // returned before any later typed match.
      if (aCatchBlocks[i].isCatchAll()) {
        return aCatchBlocks[i];
      }
      if (UModelGeneralType.isCaught(aCatchBlocks[i].getCaughtTypes(), thrownType)) {
        return aCatchBlocks[i];
      }
    }
    return null;
  }
  
  /**
   * Gets the try block container. It method works similar with
   * {@link IControlFlowElement#getContainingBlock()} method. It only returns try block.
   * 
   * @param element exception block element
   * @return Returns try block or null if control flow element is not
   *         associated with any block.
   */
  public static ITryBlock getTryBlockOrNull (IExceptionBlockElement element) {
    // Starts from the container, so an element that is itself a try block returns its enclosing
    // try block, not itself.
    while (element != null) {
      element = element.getContainingBlock();
      if (element instanceof ITryBlock) {
        return (ITryBlock)element;
      }
    }
    return null;
  }
  
  private static IModelGeneralType JAVA_UNCHECKED_EXCEPTION_TYPE_1;
  private static IModelGeneralType JAVA_UNCHECKED_EXCEPTION_TYPE_2;
  
  private static void initUncheckedExceptionConstants (IModelGeneralType type) {
    // When the project is null nothing is cached and the lookup is retried on the next call.
    if (JAVA_UNCHECKED_EXCEPTION_TYPE_1 == null) {
      final IModelProject project = type.getProject();
      if (project != null) {
        JAVA_UNCHECKED_EXCEPTION_TYPE_1 = project.findGeneralType("java.lang.RuntimeException");
        JAVA_UNCHECKED_EXCEPTION_TYPE_2 = project.findGeneralType("java.lang.Error");
      }
    }
  }
  
  /**
   * Clears the cached types so the next call looks them up again from its own project.
   */
  public static void cleanUp() {
    JAVA_UNCHECKED_EXCEPTION_TYPE_1 = null;
    JAVA_UNCHECKED_EXCEPTION_TYPE_2 = null;
  }
}
