/**
 * Two-dimensional point with long coordinates, moved in place by add, subtract and set. scale
 * multiplies both coordinates through GameData.multiply, and distanceTo takes GameData.sqrt of the
 * summed GameData.square of the coordinate differences.
 */
public class LongPoint {
    public long xPos;
    public long yPos;

    public LongPoint(long x, long y) {
        set(x, y);
    }

    public LongPoint() {
    }

    public void add(long deltaX, long deltaY) {
        xPos += deltaX;
        yPos += deltaY;
    }

    public void subtract(long deltaX, long deltaY) {
        xPos -= deltaX;
        yPos -= deltaY;
    }

    public void scale(long factor) {
        xPos = GameData.multiply(xPos, factor);
        yPos = GameData.multiply(yPos, factor);
    }

    public void set(long x, long y) {
        xPos = x;
        yPos = y;
    }

    public void copyFrom( LongPoint other) {
        xPos = other.xPos;
        yPos = other.yPos;
    }

    public int distanceTo(int x, int y) {
        return GameData.sqrt(GameData.square(xPos - x) + GameData.square(yPos - y));
    }
}
