/*
 * Variable description that also carries an id and a parent id, which it writes to JSON and folds
 * into equality and hashing. getCompareKey is built from the id alone, while equals and hashCode
 * also require the inherited fields to match.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import com.ellelia.flowanalysis.common.precondition.io.vardescs.VariableDescription;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;

import java.io.IOException;
import java.io.Writer;

public class ParentableVariableDescription extends VariableDescription {

    private String _id;
    private String _parentId;

    public ParentableVariableDescription(String id, String parentId, String sName, String sKind, String sType,
        String signature) {
        super(sName, sKind, sType, signature);
        // Both ids are taken through the shared string pool rather than stored as passed.
        _id = GlobalObjectPools.INSTANCE.strings().get(id);
        _parentId = GlobalObjectPools.INSTANCE.strings().get(parentId);
    }

    @Override
    public void write(String indent, Writer writer, int arrayElementId) throws IOException {
        // Fields go out in a fixed order, id, parentId, name, sig, kind, type, one per line at the
        // next indent; each but the last ends with a comma so the object stays valid JSON.
        writeStartObj(indent, writer);
        String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.ID, _id) + ",\n"); //$NON-NLS-1$
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.PARENT_ID, _parentId) + ",\n"); //$NON-NLS-1$
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.NAME, _sName) + ",\n"); //$NON-NLS-1$
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.SIG, _sSig) + ",\n"); //$NON-NLS-1$
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.KIND, _sKind) + ",\n"); //$NON-NLS-1$
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.TYPE, _sType)); 
        writeEndObj(indent, writer);
    }
    
    @Override
    protected String getCompareKey() {
        // Drops the first two characters of the id and right-aligns the rest in ten columns, so
        // string comparison follows numeric order for up to ten digits: "v_7" gives "         7",
        // which sorts before "        42" from "v_42". An id shorter than two characters makes
        // substring throw.
        return String.format("%1$10s", _id.substring(2, _id.length())); //$NON-NLS-1$
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 37*result + _id.hashCode();
        result = 37*result + _parentId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParentableVariableDescription))
            return false;

        ParentableVariableDescription other = (ParentableVariableDescription)obj;
        // The superclass result is computed first but returned last, so a mismatch in either id
        // decides the answer before it; the same two ids also feed hashCode, keeping hashes of
        // equal objects equal.
        boolean result = super.equals(obj);
        if (!_id.equals(other._id))
            return false;
        if (!_parentId.equals(other._parentId))
            return false;
        return result;
    }
}
