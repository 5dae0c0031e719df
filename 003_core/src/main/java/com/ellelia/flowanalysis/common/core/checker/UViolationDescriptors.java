package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;

import java.util.Iterator;
import java.util.Map;

/**
 * Additional utilities for traversing violation elements descriptors.
 */
public final class UViolationDescriptors {

  /** Object utils should not be instantiated */
  private UViolationDescriptors() {
    // do nothing
  }

  /**
   * Dumps string description of the violation descriptors array using specified
   * dumper to supply string representations for elements, properties and
   * comments.
   * 
   * @param aDescriptors violation elements descriptors to dump.
   * @param dumper strings provider for descriptor.
   */
  public static void dumpViolationDescription(FAViolationElementDescriptor[] aDescriptors, final FAViolationDescriptorDumper dumper) {
    // The visitor always returns false, so every descriptor in the tree is dumped.
    traverse(0, aDescriptors, new IViolationDescriptorsTreeVisitor() {
      public boolean visitDescriptor(int level, FAViolationElementDescriptor descriptor) {
        // Add violation element
        String sDescription = dumper.getElementDescription(descriptor);
        dumper.addViolationElement(level, descriptor.getType(), sDescription);

        // Add violation element properties
        for (Iterator<Map.Entry<String, String>> propertiesIterator = descriptor.getProperties().entrySet().iterator(); propertiesIterator.hasNext();) {
          Map.Entry<String, String> entry = propertiesIterator.next();
          dumper.addViolationElementProperty(entry.getKey(), entry.getValue());
        }

        // Add violation element comments
        dumper.addViolationElementComments(level, descriptor.getComments());
        return false;
      }
    });
  }

  /**
   * Visits array of violation descriptors in-depth using callback-visitor.
   * 
   * @param aDescriptors to process.
   * @param visitor the callback visitor.
   */
  public static void traverseDescriptorsTree(FAViolationElementDescriptor[] aDescriptors, IViolationDescriptorsTreeVisitor visitor) {
    traverse(0, aDescriptors, visitor);
  }

  /**
   * Traverses violation elements descriptors in the tree. Simple preorder traversal algorithm is
   * used.
   * 
   * @param level iteration level starting from zero.
   * @param aDescriptors array of descriptors to be dumped on this iteration level.
   * @param visitor violation elements descriptors array visitor.
   * @return true if traversal is finished before all elements where processes
   *         and false if all elements are processed.
   */
  private static boolean traverse(int level, FAViolationElementDescriptor[] aDescriptors, IViolationDescriptorsTreeVisitor visitor) {
    for (FAViolationElementDescriptor descriptor : aDescriptors) {
      // Null entries and their subtrees are skipped.
      if (descriptor != null) {
        // process parent node
        if (visitor.visitDescriptor(level, descriptor)) {
          return true;
        }
        // process children nodes
        if (traverse(level + 1, descriptor.getChildren(), visitor)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Interface of visitor for tree of violation descriptors to be used in
   * traversal procedure.
   */
  public interface IViolationDescriptorsTreeVisitor {

    /**
     * Each descriptor in array of descriptors will be passed to this method
     * during the procedure of traversing array of descriptors.
     * 
     * @param level of descriptors in the tree. Starts from zero.
     * @param descriptor to be visited.
     * @return <code>true</code> if iterator traversal should be interrupted.
     */
    boolean visitDescriptor(int level, FAViolationElementDescriptor descriptor);
  }
}
