/*
 * Rewrites a compiled binary manifest template by replacing three placeholder strings in its
 * leading string pool with the package name, launcher activity and label. The template is checked
 * against a fixed header layout. The pool is then re-encoded as length-prefixed UTF-16LE strings
 * with fresh offsets. Everything after the pool is copied unchanged, with the total and chunk
 * sizes rewritten to the new lengths.
 */
package com.melritix.spindle.builder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class ApkManifest {
    static byte[] render(
            byte[] template, String packageName, String activityName,
            String label) throws IOException {
        ByteBuffer original = littleEndian(template);
        // The string chunk starts right after the 8-byte file header, and its fields are read at
        // fixed offsets from that point.
        int strings = 8;
        int chunkSize = original.getInt(strings + 4);
        int count = original.getInt(strings + 8);
        int flags = original.getInt(strings + 16);
        int poolOffset = original.getInt(strings + 20);
        // Besides the fixed header values, count must fall in 3..100 and the offset table must end
        // exactly where the pool begins (count 3 gives poolOffset 40). The chunk must also fit
        // inside the template, so the length of the tail copy is never negative.
        if (original.getInt(0) != 0x00080003
                || original.getInt(strings) != 0x001c0001
                || original.getInt(strings + 12) != 0 || (flags & 0x100) != 0
                || count < 3 || count > 100
                || poolOffset != 28 + count * 4 || chunkSize < poolOffset
                || chunkSize > template.length - strings) {
            throw new IOException("Unsupported APK manifest template.");
        }
        int[] offsets = new int[count];
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        // Bit mask of the placeholders seen; 7 means all three were found, and a repeated
        // placeholder just sets the same bit again.
        int replaced = 0;
        for (int index = 0; index < count; index++) {
            int stringOffset = strings + poolOffset
                    + original.getInt(strings + 28 + index * 4);
            int length = original.getShort(stringOffset) & 0xffff;
            String value = new String(template, stringOffset + 2,
                    length * 2, StandardCharsets.UTF_16LE);
            if (value.equals("com.example.spindleplaceholder")) {
                value = packageName;
                replaced |= 1;
            } else if (value.equals(
                    "com.example.spindleplaceholder.LauncherActivity")) {
                value = activityName;
                replaced |= 2;
            } else if (value.equals("Spindle Placeholder Label")) {
                value = label;
                replaced |= 4;
            }
            // Each entry is a 16-bit char count, then the UTF-16LE chars, then a two-byte
            // terminator, so "abc" takes 2 + 6 + 2 = 10 bytes.
            offsets[index] = pool.size();
            pool.write(value.length() & 0xff);
            pool.write(value.length() >> 8);
            byte[] encoded = value.getBytes(StandardCharsets.UTF_16LE);
            pool.write(encoded, 0, encoded.length);
            pool.write(0);
            pool.write(0);
        }
        if (replaced != 7) {
            throw new IOException("Missing APK manifest template values.");
        }
        // Pads the pool to a 4-byte boundary; a 30-byte pool becomes 32.
        while (pool.size() % 4 != 0) {
            pool.write(0);
        }
        int newChunkSize = poolOffset + pool.size();
        // The output grows or shrinks by the change in chunk size: with newChunkSize 72 and an old
        // chunkSize of 80, the result is 8 bytes shorter than the template.
        byte[] rendered = new byte[template.length + newChunkSize - chunkSize];
        // Writes, in order, the file type, the new total length, the chunk type, the new chunk
        // size, the count, zero, the flags with bit 0 cleared, the pool offset and zero, followed
        // by the offset table.
        ByteBuffer output = littleEndian(rendered)
                .putInt(original.getInt(0))
                .putInt(rendered.length)
                .putInt(original.getInt(strings))
                .putInt(newChunkSize)
                .putInt(count)
                .putInt(0)
                .putInt(flags & ~0x1)
                .putInt(poolOffset)
                .putInt(0);
        for (int offset : offsets) {
            output.putInt(offset);
        }
        output.put(pool.toByteArray());
        output.put(template, strings + chunkSize,
                template.length - strings - chunkSize);
        return output.array();
    }

    private static ByteBuffer littleEndian(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
