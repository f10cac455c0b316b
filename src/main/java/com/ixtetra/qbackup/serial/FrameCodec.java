/*
 * Encodes an entry status as a two-element array: the result kind's code byte, then its chunk
 * range as a nested digest-pair array. Decoding reads them back in that order.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.ResultKind;
import com.ixtetra.qbackup.storage.ChunkRange;

final class FrameCodec {

    static void writeFrame(EntryStatus entry, ValueWriter writer)
        throws FormatException {
        ResultKind kind = entry.getKind();
        byte resultKind = kind.getCode();
        ChunkRange detail = entry.getDetail();
        writer.writeArrayHeader(2);
        writer.writeByte(resultKind);
        HashPairCodec.writeHashPair(detail, writer);
    }

    static EntryStatus readFrame(ValueReader reader)
        throws FormatException {
        // Arrays longer than two are accepted. The surplus values are skipped after the pair and
        // before the code is mapped to a kind.
        int count = reader.readArrayHeaderMin(2, false);
        byte resultKind = reader.readByte();
        ChunkRange detail = HashPairCodec.readHashPair(reader);
        reader.skipValues(count - 2);
        ResultKind kind = ResultKind.fromCode(resultKind);
        return new EntryStatus(kind, detail);
    }

}
