/*
 * Gives each dialog box a random kind from 0 to 3 drawn from a shared Random, and loads the shared
 * leaf image from /leaf.png on the first construction.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class DialogBox {

    private int kind;
    public static Image leafImage;
    static DialogBox current;
    private static Random random = new Random();

    public DialogBox() {
        if (leafImage == null) {
            try {
                leafImage = Image.createImage("/leaf.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int value;

        if ((value = (random.nextInt() >>> 1) % 2) == 0) {
            random.nextInt();
        } else {
            random.nextInt();
        }

        random.nextInt();
        random.nextInt();
        // Shifting right unsigned by 1 clears the sign bit, so the remainder stays in 0..3.
        value = (random.nextInt() >>> 1) % 4;
        this.kind = value;
    }
}
