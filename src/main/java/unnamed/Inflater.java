package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Inflates a whole zlib stream (RFC 1950: 2-byte header, deflate data, Adler-32) in one call.
 * Bytes that are not such a stream throw IOException, so PackFile returns a stored entry (a PNG,
 * say) unchanged. Uses the JDK's java.util.zip, which MicroEmulator provides at run time.
 */
final class Inflater {

   static byte[] inflate(byte[] in) throws IOException {
      // CMF/FLG check: compression method 8 (deflate), window up to 32K, header a multiple of 31.
      if (in == null || in.length < 2 || (in[0] & 0x0f) != 8 || (in[0] & 0xff) >>> 4 > 7
            || ((in[0] & 0xff) * 256 + (in[1] & 0xff)) % 31 != 0) {
         throw new IOException("not a zlib stream");
      }

      java.util.zip.Inflater inflater = new java.util.zip.Inflater();
      try {
         inflater.setInput(in);
         // The initial size is a guess of four times the input; the buffer grows past it as
         // needed.
         ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 4);
         byte[] buffer = new byte[4096];

         while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            // With no output and more input or a preset dictionary wanted, the stream is cut
            // short. Without this check the loop would never end.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
               throw new IOException("incomplete zlib stream");
            }
            out.write(buffer, 0, n);
         }

         return out.toByteArray();
      } catch (java.util.zip.DataFormatException e) {
         throw new IOException("bad zlib stream: " + e.getMessage());
      } finally {
         // Releases the native inflater on every path, errors included.
         inflater.end();
      }
   }
}
