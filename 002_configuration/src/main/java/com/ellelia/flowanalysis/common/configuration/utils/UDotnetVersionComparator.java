package com.ellelia.flowanalysis.common.configuration.utils;

import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * the data structures to store the version of .NET framework
 */
public class UDotnetVersionComparator
{
   /**
    * the possible results of comparing version
    */
   public enum VersionCompareResult
   {
      UNKNOWN,
      BIGGER,
      EQUAL,
      LOWER
   }

   /**
    * the data structure to store the mapping of modeled method and assembly
    */
   private Map<IModelMethod, String> _modelMethodToAssemblyPath = new HashMap<IModelMethod, String>();

   /**
    * the data structure to store the mapping of assembly and version of .NET framework
    */
   private Map<String, Map<String, String>> _assemblyPathToNetFrameworkVersions = new HashMap<String, Map<String, String>>();

   /**
    * the method to add the mapping of assembly and modeled method
    * @param sAssemblyPath the path of assembly
    * @param modelMethod the instance of modeled method
    */
   public void addModelMethod(String sAssemblyPath, IModelMethod modelMethod)
   {
      // A model method maps to only one assembly, so adding it again moves it to the new path.
      _modelMethodToAssemblyPath.put(modelMethod, sAssemblyPath);
   }

   /**
    * the method to add the mapping of assembly and version of .NET framework
    * @param sAssemblyPath the path of assembly
    * @param sNetFrameworkKind the type of .NET framework
    * @param sVersion the string format of version
    */
   public void addNetFrameworkVersions(String sAssemblyPath, String sNetFrameworkKind, String sVersion)
   {
      // An assembly keeps one version for each framework kind, and a later call for the same kind
      // replaces the earlier one.
      Map<String, String> frameworkTargets = _assemblyPathToNetFrameworkVersions.get(sAssemblyPath);
      if (frameworkTargets == null)
      {
         frameworkTargets = new HashMap<String, String>();
         _assemblyPathToNetFrameworkVersions.put(sAssemblyPath, frameworkTargets);
      }

      frameworkTargets.put(sNetFrameworkKind, sVersion);
   }

   /**
    * the method to compare the version of .NET framework
    * @param modelMethod the instance of modeled method
    * @param sName the type of .NET framework
    * @param sVersion the string format of version
    * @return the comparing result
    */
   public VersionCompareResult compareDotnetVersion(IModelMethod modelMethod, String sName, String sVersion)
   {
      // The versions are converted only to check them; a -1 means a missing or non-digit version.
      int versionToCompare = convertVersion(sVersion);

      String sActualVersion = getActualVersion(modelMethod, sName);
      int actualVersion = convertVersion(sActualVersion);

      // A missing assembly mapping, a missing framework kind or a non-digit version all give
      // UNKNOWN rather than a comparison.
      if (versionToCompare == -1 || actualVersion == -1)
      {
         return VersionCompareResult.UNKNOWN;
      }

      // The dotted parts are compared one by one as numbers, so "10.0" is bigger than "4.8".
      int iCompare = compareVersionParts(sActualVersion, sVersion);
      if (iCompare < 0)
      {
         return VersionCompareResult.LOWER;
      }
      else if (iCompare > 0)
      {
         return VersionCompareResult.BIGGER;
      }

      return VersionCompareResult.EQUAL;
   }

   /**
    * the method to compare two versions part by part, a missing or empty part counts as 0
    * @param sFirst the first version
    * @param sSecond the second version
    * @return negative, zero or positive as the first version is lower, equal or bigger
    */
   private int compareVersionParts(String sFirst, String sSecond)
   {
      String[] firstParts = sFirst.split("\\.");
      String[] secondParts = sSecond.split("\\.");
      for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++)
      {
         int iFirst = i < firstParts.length && !firstParts[i].isEmpty() ? Integer.parseInt(firstParts[i]) : 0;
         int iSecond = i < secondParts.length && !secondParts[i].isEmpty() ? Integer.parseInt(secondParts[i]) : 0;
         if (iFirst != iSecond)
         {
            return Integer.compare(iFirst, iSecond);
         }
      }
      return 0;
   }

   /**
    * the method to get the string format of .NET framework
    * @param modelMethod the instance of modeled method
    * @param sName the type of .NET framework
    * @return the string format of .NET framework
    */
   private String getActualVersion(IModelMethod modelMethod, String sName)
   {
      // Both lookups must succeed; a gap at either step returns null, and convertVersion turns
      // that into -1.
      String sAssemblyPath = _modelMethodToAssemblyPath.get(modelMethod);
      if (sAssemblyPath == null)
      {
         return null;
      }

      Map<String, String> frameworkTargets = _assemblyPathToNetFrameworkVersions.get(sAssemblyPath);
      if (frameworkTargets == null)
      {
         return null;
      }
      return frameworkTargets.get(sName);
   }

   /**
    * the method to convert the string format of .NET framework into int format
    * @param sVersion the string format of version
    * @return the int format of version, -1 stands for failure
    */
   private int convertVersion(String sVersion)
   {
      if (sVersion == null)
      {
         return -1;
      }

      // to remove the ".", and fill in the "0" in the tail
      sVersion = sVersion.replace(".", "");
      // Padding makes "4" give 400 and "4.5" give 450; longer strings are never shortened.
      while (sVersion.length() < 3)
      {
         sVersion = sVersion + "0";
      }

      // to check if there is the invalidate char (not digit)
      for (char c : sVersion.toCharArray())
      {
         if (!Character.isDigit(c))
         {
            return -1;
         }
      }

      // Every character has passed the digit check here, but a very long string still overflows
      // int and makes parseInt throw.
      return Integer.parseInt(sVersion);
   }

   /**
    * the method to clear the data structures
    */
   public void clear()
   {
      // Fresh maps are assigned instead of clearing the old ones, so any reference held to the old
      // maps keeps its contents.
      _modelMethodToAssemblyPath = new HashMap<IModelMethod, String>();
      _assemblyPathToNetFrameworkVersions = new HashMap<String, Map<String, String>>();
   }

   /**
    * the singleton
    */
   public static UDotnetVersionComparator INSTANCE = new UDotnetVersionComparator();
}
