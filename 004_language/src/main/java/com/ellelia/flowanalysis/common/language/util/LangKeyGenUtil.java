package com.ellelia.flowanalysis.common.language.util;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.RuntimeLanguageModelException;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.util.UHashing;

import java.security.NoSuchAlgorithmException;

/**
 * Provides utility methods for unique key generation.
 */
public class LangKeyGenUtil {

  private LangKeyGenUtil() {
  }

  /**
   * Used for unique key generation (hashing).
   *
   * @param keyToBeHashed key to be hashed
   * @return hashed string
   */
  public static String hashLanguageElement(String keyToBeHashed) {
    try {
      return UHashing.hashElement(keyToBeHashed);
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is wrapped in an unchecked one so callers of key generation need not
      // declare it.
      throw new RuntimeLanguageModelException(
          new LanguageModelException("Language hashing algorithm is not found.", e)); //$NON-NLS-1$
    }
  }

  /**
   * Used for unique array of ids key generation (hashing).
   *
   * @param aModelIds model ids array to be hashed
   * @return hashed string
   */
  public static <TModel extends IModelAtom>
      String hashLanguageElementsIdsArray(IModelId<TModel>[] aModelIds) {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    // A null array and an empty array both produce "{}" and therefore the same hash.
    if (aModelIds != null) {
      for (int i = 0; i < aModelIds.length; i++) {
        sb.append(aModelIds[i].getId());
        // Every id is followed by a comma, including the last, so two ids "a" and "b" give
        // "{a,b,}".
        sb.append(',');
      }
    }
    sb.append('}');
    return hashLanguageElement(sb.toString());
  }

  /**
   * Convert a boolean value to string key for hashing purpose.
   * @param booleanValue given boolean value
   * @return hashing key string represent the given boolean value
   */
  public static String booleanToKey(boolean booleanValue) {
    // Booleans become single digits so they can be concatenated into key strings before hashing.
    return booleanValue ? "1" : "0"; //$NON-NLS-1$//$NON-NLS-2$
  }

  /**
   * Convert a long value to string key for hashing purpose.
   * @param number given long value
   * @return hashing key string represent the given long value
   */
  public static String longToKey(long number) {
    return Long.valueOf(number).toString();
  }

  /**
   * Convert a integer value to string key for hashing purpose.
   * @param number given integer value
   * @return hashing key string represent the given integer value
   */
  public static String intToKey(int number) {
    return Integer.valueOf(number).toString();
  }
}
