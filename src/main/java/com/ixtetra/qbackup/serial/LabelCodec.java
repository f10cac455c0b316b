/*
 * Encodes a relative path as a three-element array of separator string, root string and a nested
 * array of name strings, and rebuilds it through RelativePath.of. read consumes what write
 * produces, plus any trailing values.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.RelativePath;

import java.util.ArrayList;
import java.util.List;

final class LabelCodec {

    static void write(RelativePath path, ValueWriter writer)
        throws FormatException {
        writer.writeArrayHeader(3);
        writer.writeString(path.getSeparator());
        writer.writeString(path.getRoot());
        writeStrings(path.getNames(), writer);
    }

    static RelativePath read(ValueReader reader)
        throws FormatException {
        // A header with fewer than three elements fails. Extra elements after the names are
        // skipped at the end.
        int count = reader.readArrayHeaderMin(3, false);
        String separator = reader.readString();
        String root = reader.readString();
        String[] names = readStrings(reader);
        reader.skipValues(count - 3);
        return RelativePath.of(separator, root, names);
    }

    private static void writeStrings(String[] strings, ValueWriter writer)
        throws FormatException {
        writer.writeArrayHeader(strings.length);
        for (String string : strings) {
            writer.writeString(string);
        }
    }

    private static String[] readStrings(ValueReader reader)
        throws FormatException {
        // The list grows as names arrive rather than being sized from the declared count, which
        // comes from the input.
        int size = reader.readArrayHeader();
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            strings.add(reader.readString());
        }
        return strings.toArray(new String[0]);
    }

}
