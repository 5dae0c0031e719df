/*
 * Matches an l-value when the whole of its name fits a regular expression. Named variables use
 * their own name and field accesses use the field's name. Array element accesses recurse into the
 * array expression, so a[i] matches when a does, and every other l-value kind never matches.
 */
package com.ellelia.flowanalysis.common.core.matcher;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueNameMatcher implements ILValueMatcher {

    private final Pattern _varNamesPattern;

    /**
     * Constructor.
     * @param varNamesPattern name of l-values that match this pattern will be selected.
     */
    public ValueNameMatcher(Pattern varNamesPattern) {
        _varNamesPattern = varNamesPattern;
    }

    private boolean nameMatchedPattern(String sName) {
        final Matcher mName = _varNamesPattern.matcher(sName);
        // matches() needs the entire name to fit: the pattern "buf" accepts "buf" but not
        // "buffer".
        return mName.matches();
    }
    
    @Override
    public boolean match(ILValue lvalue) {
        if (lvalue instanceof INamedVariable) {
            final String name = ((INamedVariable) lvalue).getName();
            return nameMatchedPattern(name);
        } else if (lvalue instanceof FieldAccess) {
            final FieldAccess fieldAccess = (FieldAccess) lvalue;
            final String sName = fieldAccess.getField().getName();
            return nameMatchedPattern(sName);
        } else if (lvalue instanceof ArrayElementAccess) {
            final ArrayElementAccess arrayElementAccess = (ArrayElementAccess) lvalue;
            // Nested accesses such as m[i][j] recurse until a named variable or a field is
            // reached.
            return this.match(arrayElementAccess.getArray());
        }

        return false;
    }

}
