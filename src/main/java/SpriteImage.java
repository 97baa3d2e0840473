/*
 * Holds one image with its cached width and height. load returns 0 on success and -1 on an
 * IOException, in which case the image field keeps its old value. clear empties the holder so it
 * can be reused.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

class SpriteImage {
    public Image image;
    int width;
    int height;

    SpriteImage() {
        image = null;
        width = 0;
        height = 0;
    }

    SpriteImage(String name) {
        image = null;
        width = 0;
        height = 0;
        load(name);
    }

    public int load(String imageName) {
        try {
            image = Image.createImage(imageName);
            width = image.getWidth();
            height = image.getHeight();
            return 0;
        } catch (IOException ioException) {
        }
        return -1;
    }

    public void clear() {
        image = null;
        height = 0;
        width = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
