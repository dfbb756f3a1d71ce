/*
 * Loads a packed archive from a classpath resource, inflates it as a whole and keeps its entries
 * as name-to-bytes pairs in a Hashtable. Entries are read back as inflated bytes or as images, and
 * getImage falls back to loading the name directly as a resource when the archive lacks it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PackFile {
   public PackFile(String path) {
      this.resources = new Hashtable();

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         byte[] data = ImageLoader.readAllBytes(in);
         in.close();
         data = Inflater.inflate(data);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream dataStream = new DataInputStream(byteStream);
         // After inflation the layout is an int entry count, then per entry a UTF name, an int
         // length and that many bytes. An IOException ends the loop with the entries read so far
         // kept, and a repeated name replaces the earlier entry.
         int count = dataStream.readInt();

         for(int i = 0; i < count; ++i) {
            String name = dataStream.readUTF();
            byte[] bytes = new byte[dataStream.readInt()];
            dataStream.read(bytes, 0, bytes.length);
            this.resources.put(name, bytes);
         }

         dataStream.close();
         byteStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final boolean hasResource(String name) {
      return this.resources.containsKey(name);
   }

   public final byte[] getResourceBytes(String name) {
      System.out.println("getBytes(), resName:" + name);
      if (this.resources.containsKey(name)) {
         byte[] bytes = (byte[])this.resources.get(name);

         try {
            // Each entry is inflated again on every call; if that throws IOException the stored
            // bytes are returned unchanged.
            return Inflater.inflate(bytes);
         } catch (IOException e) {
            return bytes;
         }
      } else {
         return null;
      }
   }

   public final Image getImage(String name) {
      if (this.resources.containsKey(name)) {
         byte[] bytes = (byte[])this.resources.get(name);
         // Images are built from the stored bytes without inflating them.
         return Image.createImage(bytes, 0, bytes.length);
      } else {
         try {
            return Image.createImage(name);
         } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
         }
      }
   }

   private Hashtable resources;
}
