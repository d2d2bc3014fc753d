/**
 * A whole resource held in memory, read one byte at a time from pos.
 */
public final class DataReader {

    public byte[] data;
    public int pos;
    public int length;

    public final byte readByte() {
        return data[pos++];
    }

    public final int readUnsignedByte() {
        return data[pos++] & 0xff;
    }
}
