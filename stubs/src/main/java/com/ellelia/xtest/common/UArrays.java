// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Array helpers. Arrays are never changed in place unless the method says so; methods that add or
 * remove elements return a new array of the same component type as the array given.
 * Elements are compared with {@link UObject#equals(Object, Object)}, so nulls are allowed.
 */
public final class UArrays {

  private UArrays() {
  }

  public static boolean isEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  public static boolean isEmpty(int[] array) {
    return array == null || array.length == 0;
  }

  /**
   * @return hash built from the elements' hashes in order; 0 for null
   */
  public static int hashCode(Object[] array) {
    if (array == null) {
      return 0;
    }
    int result = 1;
    for (Object element : array) {
      result = 31 * result + UObject.hashCode(element);
    }
    return result;
  }

  public static int indexOf(Object[] array, Object element) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        if (UObject.equals(array[i], element)) {
          return i;
        }
      }
    }
    return -1;
  }

  public static boolean contains(Object[] array, Object element) {
    return indexOf(array, element) >= 0;
  }

  /**
   * @return whether both arrays hold equal elements in the same order (two nulls are equal)
   */
  public static boolean compare(Object[] array1, Object[] array2) {
    if (array1 == array2) {
      return true;
    }
    if (array1 == null || array2 == null || array1.length != array2.length) {
      return false;
    }
    for (int i = 0; i < array1.length; i++) {
      if (!UObject.equals(array1[i], array2[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return whether both arrays hold the same elements, each as many times, in any order
   */
  public static boolean equalContents(Object[] array1, Object[] array2) {
    return equalContents(array1, array2, null);
  }

  /**
   * Like {@link #equalContents(Object[], Object[])}, with two elements taken as equal when the
   * comparator returns 0 for them (or, with a null comparator, when they are equal).
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static boolean equalContents(Object[] array1, Object[] array2, Comparator comparator) {
    if (array1 == array2) {
      return true;
    }
    if (array1 == null || array2 == null || array1.length != array2.length) {
      return false;
    }
    boolean[] abMatched = new boolean[array2.length];
    for (Object element : array1) {
      boolean bFound = false;
      for (int i = 0; i < array2.length && !bFound; i++) {
        if (!abMatched[i] && (comparator == null
            ? UObject.equals(element, array2[i])
            : comparator.compare(element, array2[i]) == 0)) {
          abMatched[i] = true;
          bFound = true;
        }
      }
      if (!bFound) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return whether no element occurs twice
   */
  public static boolean isUnique(Object[] array) {
    if (array == null) {
      return true;
    }
    for (int i = 0; i < array.length; i++) {
      for (int j = i + 1; j < array.length; j++) {
        if (UObject.equals(array[i], array[j])) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @return the elements of the first array that the second one also holds, each once, in the
   *         order of the first array
   */
  public static <T> List<T> getCommonDistinctElementsAsList(T[] array1, T[] array2) {
    Set<T> result = new LinkedHashSet<T>();
    if (array1 != null && array2 != null) {
      for (T element : array1) {
        if (contains(array2, element)) {
          result.add(element);
        }
      }
    }
    return new ArrayList<T>(result);
  }

  public static <T> ArrayList<T> toArrayList(T[] array) {
    return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
  }

  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }

  /**
   * @return a new array with the element appended
   */
  public static <T> T[] add(T[] array, T element) {
    T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /**
   * @return a new array of the given component type with the array's elements and then the element
   *         (a null array counts as empty)
   */
  public static Object[] add(Object[] array, Object element, Class<?> componentType) {
    int length = array == null ? 0 : array.length;
    Object[] result = (Object[])Array.newInstance(componentType, length + 1);
    if (array != null) {
      System.arraycopy(array, 0, result, 0, length);
    }
    result[length] = element;
    return result;
  }

  /**
   * @return a new array with the element put before the array's elements
   */
  public static <T> T[] prepend(T element, T[] array) {
    T[] result = newArray(array, array.length + 1);
    result[0] = element;
    System.arraycopy(array, 0, result, 1, array.length);
    return result;
  }

  /**
   * @return a new array with the elements of the first array followed by those of the second
   */
  public static <T> T[] concatenate(T[] array1, T[] array2) {
    T[] result = Arrays.copyOf(array1, array1.length + array2.length);
    System.arraycopy(array2, 0, result, array1.length, array2.length);
    return result;
  }

  /**
   * @return a new array without the element at the index
   */
  public static <T> T[] remove(T[] array, int index) {
    T[] result = newArray(array, array.length - 1);
    System.arraycopy(array, 0, result, 0, index);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /**
   * Stores the value in every slot of the array (in place).
   */
  public static void setValueToAll(Object[] array, Object value) {
    Arrays.fill(array, value);
  }

  /**
   * Stores the value in the array's slots at the given indexes (in place).
   */
  public static void setValueToElements(Object[] array, Object value, Collection<Integer> indexes) {
    for (Integer index : indexes) {
      array[index.intValue()] = value;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] newArray(T[] template, int length) {
    return (T[])Array.newInstance(template.getClass().getComponentType(), length);
  }
}
