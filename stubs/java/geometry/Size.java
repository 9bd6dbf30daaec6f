// Stand-in for the GMS common.images.Size the camera files use (under geometry.Size and app.geometry.Size).
package geometry;

public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
