/*
 * Represents the line numbers in one source file, tied to the entry-point file of the analysis,
 * and writes them as a JSON object with a lines array and the file name. Elements from the
 * entry-point file sort first, and other files sort by name. Within one file, the line lists break
 * the tie.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.util.UList;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FileLinesElement implements IJSONWritable, Comparable<FileLinesElement> {
    private final String _sEntryPointFile;
    private final String _fileName;
    private final List<Integer> _lines;

    public boolean isPathInEntryPointFile() {
        return _fileName.equals(_sEntryPointFile);
    }

    public FileLinesElement(
            String sEntryPointFile,
            String sFileName,
            Set<Integer> lines) {

        _sEntryPointFile = sEntryPointFile;
        _fileName = sFileName;

        // Lines are copied from the set into a list, so their order is the set's iteration order,
        // and equals and compareTo both depend on that order.
        _lines = new ArrayList<>();
        _lines.addAll(lines);
    }

    @Override
    public void write(String indent, Writer writer, int arrayElementId) throws IOException {
        writeStartObj(indent, writer);
        String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
        writer.write(sNextIndent +
                UPreconditionJSONWriter.createIntArrayInLineField("lines", _lines) + ",\n");
        writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("fileName", _fileName));
        writeEndObj(indent, writer);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileLinesElement)) {
            return false;
        }

        FileLinesElement other = (FileLinesElement) obj;

        if (!_sEntryPointFile.equals(other._sEntryPointFile)) {
            return false;
        }

        if (!_fileName.equals(other._fileName)) {
            return false;
        }

        if (!_lines.equals(other._lines)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_fileName, _sEntryPointFile, _lines);
    }

    @Override
    public int compareTo(FileLinesElement other) {
        if (_fileName.compareTo(other._fileName) == 0) {
            return UList.compare(_lines, other._lines);
        }

        // Example with entry-point file A.java: A.java sorts before Z.java here. For B.java and
        // C.java, neither of which is the entry file, the name comparison below puts B.java first.
        if (isPathInEntryPointFile() && !other.isPathInEntryPointFile()) {
            return -1;
        }

        if (!isPathInEntryPointFile() && other.isPathInEntryPointFile()) {
            return 1;
        }

        return _fileName.compareTo(other._fileName);
    }
}
