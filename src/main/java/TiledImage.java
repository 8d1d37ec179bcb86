/*
 * Splits an image into equal cells, side by side or stacked, and draws a non-negative number as a
 * row of those cells, one per digit, using cell d for digit d.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage {
    public int height;
    public int tileWidth;
    private Image image;
    public boolean horizontal = true;

    public TiledImage(Image image, int numTiles) throws NullPointerException {
        // This constructor always splits horizontally, dividing the width among numTiles cells.
        this.height = image.getHeight();
        this.tileWidth = image.getWidth() / numTiles;
        this.image = image;
    }

    public TiledImage(Image image, int numTiles, boolean horizontal) throws NullPointerException {
        this.horizontal = horizontal;
        this.image = image;
        this.height = image.getHeight();
        this.tileWidth = image.getWidth();
        if (horizontal) {
            this.tileWidth /= numTiles;
        } else {
            this.height /= numTiles;
        }

    }

    public void draw(Graphics g, int x, int y, int numDigits, int value, int base) { // renders numDigits digits of value using base to find them
        // Starts at the rightmost digit's cell and steps left, drawing the numDigits least
        // significant digits, leading zeros included; negative values draw nothing. Example: value
        // 407, 4 digits, base 10, cell width 8 at x 0 draws 7 at 24, 0 at 16, 4 at 8 and 0 at 0.
        x += this.tileWidth * --numDigits;
        int ch = g.getClipHeight();
        int cw = g.getClipWidth();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int i;
        int k;
        if (value >= 0) {
            if (this.horizontal) { // cut out digits from image horizontally
                for (i = numDigits; i >= 0; x -= this.tileWidth) {
                    k = value % base * this.tileWidth; // digit offset
                    // Clipping to one cell and shifting the image by digit times the cell size
                    // makes only that digit's cell visible.
                    g.setClip(x, y, this.tileWidth, this.height);
                    g.drawImage(this.image, x - k, y, 0);
                    value /= base;
                    --i;
                }
            } else { // vertical
                for (i = numDigits; i >= 0; x -= this.tileWidth) {
                    k = value % base * this.height;
                    g.setClip(x, y, this.tileWidth, this.height);
                    g.drawImage(this.image, x, y - k, 0);
                    value /= base;
                    --i;
                }
            }
        }

        // Restores the clip that was set on entry.
        g.setClip(cx, cy, cw, ch);
    }
}
