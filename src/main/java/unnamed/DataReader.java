/*
 * Reads values one after another from a byte array, and each read advances position by the bytes
 * it consumed, so fields must be read in their stored order.
 */
package unnamed;

final class DataReader{

    public DataReader(SpriteAnimation animation, byte[] data){
        this.data = null;
        position = 0;
        this.data = data;
    }

    // little-endian 16-bit value
    public final int readShort(){
        // The high byte is not masked, so the result is signed: bytes 0x01, 0xFF give -255 rather
        // than 65281.
        int result = data[position] & 0xff | data[position + 1] << 8;
        position += 2;
        return result;
    }

    // little-endian 32-bit value
    public final int readInt(){
        int result = data[position] & 0xff | (data[position + 1] & 0xff) << 8
                | (data[position + 2] & 0xff) << 16 | data[position + 3] << 24;
        position += 4;
        return result;
    }

    public final String readString(){
        int len = readShort();
        String text = null;
        try{
            text = new String(data, position, len, "UTF-8");
        } catch(Exception e){
            e.printStackTrace();
        }
        // Position advances by len even when decoding fails and null is returned, so later reads
        // stay aligned.
        position += len;
        return text;
    }

    private byte data[];
    private int position;
}
