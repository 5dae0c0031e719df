/*
 * Gives each distinct pair of rule id and rule parameters a small numeric identifier that stays
 * the same between runs. The pairs and their numbers are held in a map that is read from a file
 * named "rules" when the provider is built and written back by close, which may use another
 * directory. Lookups go through a cache keyed by enforcer, whose create method finds or assigns
 * the number for the enforcer's pair. getRuleIdentifiers turns an enforcer array into the set of
 * numbers for the enforcers and their sub-enforcers.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.util.USerialization;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.parallel.ConcurrentCache;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class RuleIdentifiersProvider {

  /**
   * Target of close; it can differ from the file the identifiers were loaded from.
   */
  private final File _saveTo;
  private final EnforcerIdentifiersCache _cache;

  /**
   * The last array passed to getRuleIdentifiers, compared by reference to reuse _ruleIdentifiers.
   */
  private IRuleEnforcer[] _enforcers = null;
  private Set<Short> _ruleIdentifiers = null;

  private static final String _FILE_NAME = "rules";

  /**
   * Reads and writes the same "rules" file in one directory.
   */
  RuleIdentifiersProvider(final File dir) {
    this(dir, dir);
  }

  RuleIdentifiersProvider(final File readDir, final File writeDir) {
    // The map is loaded here, so identifiers already in the read file keep their numbers in this
    // session.
    final File readFrom = new File(readDir, _FILE_NAME);
    _saveTo = new File(writeDir, _FILE_NAME);
    _cache = new EnforcerIdentifiersCache(readFrom);
  }

  RuleIdentifiersProvider(final JcsRepositoryGroup readGroup, final JcsRepositoryGroup writeGroup) {
    this(readGroup.getDirectory(), writeGroup.getDirectory());
  }

  /**
   * Identifiers assigned since loading are only persisted by this call; write failures are logged,
   * not thrown.
   */
  void close() {
    _cache.writeTo(_saveTo);
  }

  public synchronized Short getRuleIdentifier(final IRuleEnforcer enforcer) {
    return _cache.get(enforcer);
  }

  // Get map with all Rule Ids and Parameters keys
  public Map<RuleParametersKey, Short> getAllRuleParametersKeysMap() {
    return _cache._ruleParametersIdentifiersMap;
  }

  synchronized Set<Short> getRuleIdentifiers(final IRuleEnforcer[] enforcers) {
    // The check is by reference, so a different array with the same enforcers is recomputed, while
    // the same array passed again returns the earlier set.
    if (_enforcers != enforcers) {
      // Insertion order keeps each enforcer's id before its sub-enforcers' ids, and enforcers that
      // share rule id and parameters add one id only.
      _ruleIdentifiers = new LinkedHashSet<>();
      for (int i = 0; i < enforcers.length; ++i) {
        _ruleIdentifiers.add(getRuleIdentifier(enforcers[i]));
        for (final IRuleEnforcer subEnforcer : enforcers[i].getSubEnforcers()) {
          _ruleIdentifiers.add(getRuleIdentifier(subEnforcer));
        }
      }
      _enforcers = enforcers;
    }
    return _ruleIdentifiers;
  }

  private static final class EnforcerIdentifiersCache extends ConcurrentCache<IRuleEnforcer, Short> {

    private final HashMap<RuleParametersKey, Short> _ruleParametersIdentifiersMap;

    EnforcerIdentifiersCache(final File readFrom) {
      _ruleParametersIdentifiersMap = readFrom(readFrom);
    }

    /**
     * Computes the identifier the cache holds for an enforcer, keyed by rule id plus the parameter
     * map, so separate enforcer instances with equal rule and parameters get the same number.
     */
    @Override
    protected Short create(final IRuleEnforcer enforcer) {
      final RuleParametersKey ruleParametersKey = new RuleParametersKey(enforcer.getDescriptor().getRuleDescription()
          .getRuleId(), enforcer.getRuleParameters().getMap());
      // Locks the map so two new keys cannot both read the same maximum and receive the same id.
      synchronized (_ruleParametersIdentifiersMap) {
        Short id = _ruleParametersIdentifiersMap.get(ruleParametersKey);
        if (id == null) {
          // The first key ever gets 0; after that a new key gets one more than the largest stored
          // value, e.g. stored values 0, 1 and 4 give 5.
          if (_ruleParametersIdentifiersMap.isEmpty()) {
            id = 0;
          } else {
            id = (short) (Collections.max(_ruleParametersIdentifiersMap.values()) + 1);
          }
          _ruleParametersIdentifiersMap.put(ruleParametersKey, id);
        }
        return id;
      }
    }

    void writeTo(final File file) {
      writeTo(_ruleParametersIdentifiersMap, file);
    }

    /**
     * A missing file, or one that fails to read or deserialize, yields an empty map, and numbering
     * restarts from 0.
     */
    private static HashMap<RuleParametersKey, Short> readFrom(final File file) {
      if (file.exists()) {
        try {
          ObjectInputStream ois = null;
          final byte[] bytes = IOUtil.readFileToByteArray(file);
          try {
            ois = USerialization.createDeserializationStream(bytes);
            return (HashMap<RuleParametersKey, Short>) ois.readObject();
          } finally {
            if (ois != null) {
              ois.close();
            }
          }
        } catch (final IOException e) {
          Logger.INSTANCE.warn(e);
        } catch (final ClassNotFoundException e) {
          Logger.INSTANCE.warn(e);
        }
      }
      return new HashMap<>();
    }

    private static void writeTo(final HashMap<RuleParametersKey, Short> rulesMap, final File file) {
      try {
        final byte[] bytes = USerialization.serialize(rulesMap);
        IOUtil.writeByteArrayToFile(file, bytes);
      } catch (final IOException e) {
        Logger.INSTANCE.warn(e);
      }
    }
  }

  /**
   * Serializable so the whole map can be saved to and restored from the "rules" file.
   */
  public static final class RuleParametersKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String _ruleId;
    private final Map<String, Object> _parameters;

    RuleParametersKey(final String ruleId, final Map<String, Object> parameters) {
      _ruleId = ruleId;
      _parameters = parameters;
    }

    public String getRuleId() {
      return _ruleId;
    }

    public Map<String, Object> getParameters() {
      return _parameters;
    }

    @Override
    public boolean equals(final Object obj) {
      // Requires the exact same class, not a subclass, before comparing fields.
      if (obj == null || obj.getClass() != getClass()) {
        return false;
      }
      final RuleParametersKey other = (RuleParametersKey) obj;
      // Parameters are compared with Map.equals, so maps holding the same entries are equal
      // whatever their map type.
      return _ruleId.equals(other._ruleId) && _parameters.equals(other._parameters);
    }

    @Override
    public int hashCode() {
      return _ruleId.hashCode() ^ _parameters.hashCode();
    }
  }
}
