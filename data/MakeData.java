import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources in src/main/resources from the readable sources in data/:
 * run `java data/MakeData.java` from the project root.
 * - every folder data/X/ becomes the pack /X.pak: entries are its files without ".txt";
 *   *.tbd.txt are tables, *.s.txt scripts, *.map.txt maps, other files go in as they are;
 *   the whole pack is zlib-deflated, as Inflater reads it;
 * - data/images.txt lists blank placeholder images (path width height [rgb [rgb of the right half]]);
 * - data/sprites.txt lists sprite names: each gets a .dat using the shared parts, regions and sheet;
 * - data/sounds.txt lists minimal MIDI files.
 */
public class MakeData {
    /**
     * Relative to the working directory, so the tool only finds data/ and writes to the right
     * place when run from the project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        // Only folders become packs. The list files such as images.txt sit beside them and are
        // read by name below.
        for (File dir : new File("data").listFiles()) {
            if (dir.isDirectory()) {
                pack(dir);
            }
        }
        for (String[] f : rows("data/images.txt")) {
            // Colours are hex. A missing or 0 colour leaves the image transparent (see image()). A
            // missing right colour repeats the first, so one colour fills the whole image.
            int rgb = f.length > 3 ? Integer.parseInt(f[3], 16) : 0;
            int right = f.length > 4 ? Integer.parseInt(f[4], 16) : rgb;
            image(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), rgb, right);
        }
        for (String[] f : rows("data/sprites.txt")) {
            sprite(f[0]);
        }
        for (String[] f : rows("data/sounds.txt")) {
            // Every listed sound gets the same bytes.
            write(f[0], midi());
        }
    }

    static List<String[]> rows(String path) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment. Fields are split on any run of
            // whitespace.
            if (!line.isBlank() && !line.startsWith("#")) {
                out.add(line.trim().split("\\s+"));
            }
        }
        return out;
    }

    static void pack(File dir) throws IOException {
        File[] files = dir.listFiles();
        // Sorted, so a pack's entry order, and with it the .pak bytes, stays the same from run to
        // run.
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(files.length);
        for (File f : files) {
            String name = f.getName();
            byte[] data = Files.readAllBytes(f.toPath());
            if (name.endsWith(".txt")) {
                // "a.tbd.txt" becomes "a.tbd", which picks the converter below. Files not ending
                // in .txt are stored byte for byte.
                name = name.substring(0, name.length() - 4);
                String text = new String(data, StandardCharsets.UTF_8);
                // Any other .txt file, whatever its name, is compiled as a script.
                data = name.endsWith(".tbd") ? table(text) : name.endsWith(".map") ? map(text) : script(text);
            }
            // The name gets a leading '/', so data/map/bandit.s.txt is looked up as "/bandit.s".
            out.writeUTF("/" + name);
            out.writeInt(data.length);
            out.write(data);
        }
        // A default Deflater writes the zlib header and Adler-32 that Inflater checks for.
        Deflater deflater = new Deflater();
        deflater.setInput(bytes.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loops until finished, since the output can be larger than one 4096-byte buffer.
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        write("/" + dir.getName() + ".pak", packed.toByteArray());
    }

    static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        // Splits on '\n' only, so a line from a CRLF file keeps its '\r'. A line of only spaces is
        // dropped too, so an all-empty map row cannot be written.
        for (String line : text.split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    /** A row is "c0|name|c1 c2 ... cN|text|text...": an int row count, then per row the short c0,
     *  the name, the shorts c1..cN and the texts, as the game's loadGameData reads them. */
    static byte[] table(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> rows = lines(text);
        out.writeInt(rows.size());
        for (String row : rows) {
            // The limit -1 keeps trailing empty fields, so "1|a|2||" writes two empty texts.
            String[] f = row.split("\\|", -1);
            out.writeShort(Integer.parseInt(f[0].trim()));
            out.writeUTF(f[1]);
            // No count comes before c1..cN or the texts, so every row must have exactly the fields
            // its reader expects. An empty third field makes parseInt throw.
            for (String n : f[2].trim().split("\\s+")) {
                out.writeShort(Integer.parseInt(n));
            }
            for (int i = 3; i < f.length; i++) {
                out.writeUTF(f[i]);
            }
        }
        return bytes.toByteArray();
    }

    /** A line is "N rest": the opcode N as one char, then the rest; a line ending in ':' is a label. */
    static byte[] script(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : lines(text)) {
            line = line.trim();
            // A label is written as it stands, colon included.
            if (!line.endsWith(":")) {
                int sp = line.indexOf(' ');
                String op = sp < 0 ? line : line.substring(0, sp);
                // "8 s=1" becomes (char) 8 + "s=1". The opcode must fit in a char (0..65535), and
                // a line with no space is the opcode alone.
                line = (char) Integer.parseInt(op) + (sp < 0 ? "" : line.substring(sp + 1));
            }
            out.writeUTF(line);
        }
        return bytes.toByteArray();
    }

    /** "tiles a.png ...", "size tileW tileH", "back rgb", "label col row script", then the grid:
     *  '.' floor, 'X' blocked, ' ' empty; mode 0, written column by column. */
    static byte[] map(String text) throws IOException {
        List<String> tiles = new ArrayList<>(), labels = new ArrayList<>(), grid = new ArrayList<>();
        int tileW = 16, tileH = 16, back = 0;
        for (String line : lines(text)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("tiles")) {
                tiles.addAll(Arrays.asList(f).subList(1, f.length));
            } else if (f[0].equals("size")) {
                tileW = Integer.parseInt(f[1]);
                tileH = Integer.parseInt(f[2]);
            } else if (f[0].equals("back")) {
                back = Integer.parseInt(f[1], 16);
            } else if (f[0].equals("label")) {
                labels.add(line.trim());
            } else {
                // Any other line is a grid row. It is kept untrimmed so leading ' ' cells stay in
                // their columns.
                grid.add(line);
            }
        }
        // The width comes from the first row: a shorter later row throws in charAt, and extra
        // cells of a longer one are dropped. A map with no grid throws here.
        int rows = grid.size(), cols = grid.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // One byte, so at most 255 tile names. The label count below has the same limit.
        out.writeByte(tiles.size());
        for (String t : tiles) {
            out.writeUTF(t);
        }
        out.writeShort(tileW);
        out.writeShort(tileH);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeInt(back);
        // Column-major: cell (c, r) is entry c * rows + r.
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                char ch = grid.get(r).charAt(c);
                // Each cell is short 0, the tile (0 for ' ', 2 for 'X', 1 for any other char),
                // short 0, then a flag byte of 8 on 'X'.
                out.writeShort(0);
                out.writeShort(ch == ' ' ? 0 : ch == 'X' ? 2 : 1);
                out.writeShort(0);
                out.writeByte(ch == 'X' ? 8 : 0);
            }
        }
        out.writeByte(labels.size());
        for (String l : labels) {
            String[] f = l.split("\\s+");
            // Label positions are row-major, unlike the cells: col 3, row 2 on a 10-column map is
            // 23.
            out.writeInt(Integer.parseInt(f[2]) * cols + Integer.parseInt(f[1]));
            out.writeUTF(f[3]);
        }
        return bytes.toByteArray();
    }

    /** A blank image, or one filled with a colour (its right half with a second one, as tiles). */
    static void image(String path, int w, int h, int rgb, int right) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Color(int) ignores the top byte, so a fill is always opaque.
        if (rgb != 0) {
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(right));
            // The right half takes the odd pixel: a width of 15 gets 7 px of the first colour and
            // 8 of the second.
            g.fillRect(w / 2, 0, w - w / 2, h);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        write(path, bytes.toByteArray());
    }

    /** Sprite files as SpriteAnimation reads them: little-endian 16-bit string lengths and 32-bit ints. */
    static void sprite(String name) throws IOException {
        LittleEndian dat = new LittleEndian();
        // Every sprite names the same sp.bin and sr.bin, which are rewritten with identical bytes
        // for each sprite.
        dat.string("sp.bin");
        dat.string("sr.bin");
        // Eight rows of 27 zeros.
        int[] row = new int[9 * 3];
        dat.table(8, row);
        write("/" + name + ".dat", dat.toByteArray());
        LittleEndian parts = new LittleEndian();
        parts.table(1, new int[] {1, 0, 0, 1, 0, 0, 0});
        write("/sp.bin", parts.toByteArray());
        LittleEndian regions = new LittleEndian();
        regions.string("ss.png");
        regions.table(1, new int[] {16, 16, 0, 0});
        write("/sr.bin", regions.toByteArray());
    }

    static class LittleEndian extends ByteArrayOutputStream {
        void int16(int v) {
            write(v & 0xff);
            // Only the low 16 bits are written, so a string over 65535 UTF-8 bytes gets a wrong
            // length.
            write(v >> 8 & 0xff);
        }

        void int32(int v) {
            int16(v & 0xffff);
            // Uses >>> so negative values split right: -1 gives ff ff ff ff.
            int16(v >>> 16);
        }

        void string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int16(b.length);
            write(b, 0, b.length);
        }

        void table(int rows, int[] row) {
            int32(rows);
            for (int r = 0; r < rows; r++) {
                // Each row carries its own length.
                int32(row.length);
                for (int v : row) {
                    int32(v);
                }
            }
        }
    }

    /** Format 0, one track: one short note, then the end of the track. */
    static byte[] midi() {
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The track's
        // 12 bytes are: note 60 on at velocity 64, off 96 ticks later, then end of track.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64,
                0, (byte) 0xff, 0x2f, 0};
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(OUT, path);
        // A path starting with '/' still resolves under OUT.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
