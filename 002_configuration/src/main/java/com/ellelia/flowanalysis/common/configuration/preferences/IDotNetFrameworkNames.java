/*
 * Names three .NET target-framework families as string constants, each beginning with a dot.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

public interface IDotNetFrameworkNames {
    final static String NET_FRAMEWORK = ".NETFramework";
    final static String NET_CORE_APP = ".NETCoreApp";
    final static String NET_STANDARD = ".NETStandard";
}
