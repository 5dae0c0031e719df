/*
 * A single test on a path element, with two shared constants that accept or reject every element.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

/**
 * Simple predicate interface for arbitrary criteria
 * 
 */
public interface IPathElementPredicate {

   /**
    * Ignores its argument, so null is accepted too.
    */
   IPathElementPredicate TRUE_PREDICATE = new IPathElementPredicate() {

      public boolean evaluate(IPathElement element) {
         return true;
      }
   };

   IPathElementPredicate FALSE_PREDICATE = new IPathElementPredicate() {

      public boolean evaluate(IPathElement element) {
         return false;
      }
   };

   /**
    * Evaluates predicate. 
    */
   boolean evaluate(IPathElement element);
}
