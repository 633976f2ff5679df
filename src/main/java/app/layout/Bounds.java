package app.layout;

/**
 * Bound Class
 */
public final class Bounds {
    public int width;
    public int height;
    public int y;
    public int x;

    /**
     * Copy constructor
     * @param b Bounds object to copy
     */
    public Bounds(Bounds b) {
        // Copies all four fields; later changes to either object do not affect the other.
        y = b.y;
        x = b.x;
        width = b.width;
        height = b.height;
    }

    /**
     * Return a human-readable string with the core details of this Bounds object
     * @return String
     */
    public final String describe() {
        // Prints width x height, then y before x, matching the constructor's order.
        return width + "x" + height + "(" + y + "," + x + ")";
    }

    /**
     * Takes y before x.
     */
    public Bounds(int y, int x, int width, int height) {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Test if the passed in coordinates are within the scope of this Bounds
     * @param x rhs x coordinate
     * @param y rhs y coordinate
     * @return true if x,y are inside the bounds of this object.
     */
    public final boolean contains(float x, float y) {
        // Both edges are inclusive. With x=10 and width=100, both 10 and 110 are inside.
        return !(x < this.x) && !(x > this.x + width) && !(y < this.y) && !(y > this.y + height);
    }

    public final int getWidth() {
        return width;
    }
}
