import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one cell of a sheet: a region of a shared Image, drawn with its top-left corner
 * at the given point.
 */
public final class Sprite {
    public int width;
    public int height;
    private Image image;
    private int cellX;
    private int cellY;

    /**
     * Reads the named PNG entry from the resource pack that is open at this moment.
     */
    public Sprite(String name) {
        this(GameCanvas2.readResource(name));
    }

    public Sprite(byte[] data) {
        this(Image.createImage(data, 0, data.length));
    }

    public Sprite(Image image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    private Sprite(Image image, int cellX, int cellY, int width, int height) {
        this.image = image;
        this.cellX = cellX;
        this.cellY = cellY;
        this.width = width;
        this.height = height;
    }

    /**
     * Cuts the image into cells of w×h, left to right, then top to bottom.
     */
    public Sprite[] split(int w, int h) {
        int columns = width / w;
        Sprite[] cells = new Sprite[columns * (height / h)];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Sprite(image, cellX + i % columns * w, cellY + i / columns * h, w, h);
        }
        return cells;
    }

    public void draw(Graphics g, int x, int y) {
        g.drawRegion(image, cellX, cellY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
