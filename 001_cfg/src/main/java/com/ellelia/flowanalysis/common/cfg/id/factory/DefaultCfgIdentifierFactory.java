/*
 * Builds graph identifiers, made of a method identifier, a CFG version and an element count,
 * either from a method graph or from raw values. Each new identifier is passed through
 * UCfgIdentifier.getCached, and whatever that returns is handed to the caller. Equality and
 * hashing use only the method identifier and the version. Two identifiers that differ only in
 * element count therefore match each other. The factory has no state and is used through INSTANCE.
 */
package com.ellelia.flowanalysis.common.cfg.id.factory;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.language.UMethods;
import com.ellelia.flowanalysis.common.util.text.UString;

/** Default implementation of {@link ICfgIdentifierFactory} */
public class DefaultCfgIdentifierFactory implements ICfgIdentifierFactory {
  /**
   * Default implementation of {@link ICfgIdentifier}
   */
  private static final class CfgIdentifier implements ICfgIdentifier {
    private static final long serialVersionUID = 1L;

    private final String _methodIdentifier;
    private final String _sGraphVersion;
    private final int _numElements;

    CfgIdentifier(IMethodCfg graph) {
      // The method part is the repository identifier of the graph's method.
      _methodIdentifier = UMethods.getRepositoryIdentifier(graph.getMethod());
      _sGraphVersion = graph.getCfgVersion();
      // The count is captured once, as the length of the element array at creation time, and is
      // not refreshed if the graph changes.
      _numElements = graph.getElements().length;
    }

    CfgIdentifier(String methodIdentifier, String version, int numOfElements) {
      _methodIdentifier = methodIdentifier;
      _sGraphVersion = version;
      _numElements = numOfElements;
    }

    @Override
    public String getMethodIdentifier() {
      return _methodIdentifier;
    }

    @Override
    public String getVersion() {
      return _sGraphVersion;
    }

    @Override
    public int getNumOfElements() {
      return _numElements;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof CfgIdentifier)) {
        return false;
      }
      final CfgIdentifier other = (CfgIdentifier) obj;
      // _methodIdentifier must be non-null here or equals throws. The version goes through
      // UString.equals, and the element count is not compared.
      return _methodIdentifier.equals(other._methodIdentifier)
          && UString.equals(_sGraphVersion, other._sGraphVersion);
    }

    @Override
    public int hashCode() {
      // A null version contributes 0, so the hash then equals the method identifier's hash alone.
      return _methodIdentifier.hashCode() ^ (_sGraphVersion == null ? 0 : _sGraphVersion.hashCode());
    }

    @Override
    public String toString() {
      // The result is "method:version", for example "m:null" when the version is null.
      return _methodIdentifier + ':' + _sGraphVersion;
    }
  }

  /** Default instance */
  public static final DefaultCfgIdentifierFactory INSTANCE = new DefaultCfgIdentifierFactory();

  private DefaultCfgIdentifierFactory() {
    // does nothing
  }

  @Override
  public ICfgIdentifier create(IMethodCfg graph) {
    final CfgIdentifier identifier = new CfgIdentifier(graph);
    // A fresh identifier is always built first; only the cache decides which instance the caller
    // receives.
    return UCfgIdentifier.getCached(identifier);
  }

  @Override
  public ICfgIdentifier create(String methodIdentifier, String version, int numOfElements) {
    final CfgIdentifier identifier = new CfgIdentifier(methodIdentifier, version, numOfElements);
    return UCfgIdentifier.getCached(identifier);
  }
}
