/*
 * Abstract view over a region of a ByteBuffer; creating any Table sets the shared TextCodec
 * instance on first use. readShort returns 0 for offsets at or beyond limit.
 */
package table;

import java.nio.ByteBuffer;

import text.TextCodec;

public abstract class Table {
    public int position;
    public int limit;
    public int rootOffset;
    public ByteBuffer buffer;

    public Table() {
        if (TextCodec.instance == null) {
            TextCodec.instance = new TextCodec();
        }
    }

    public final int readShort(int offset) {
        return offset < this.limit ? this.buffer.getShort(this.position + offset) : 0;
    }
}
