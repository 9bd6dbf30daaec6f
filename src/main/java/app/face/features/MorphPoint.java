package app.face.features;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A feature point saved in doc.dat. PointF is not Serializable, so x and y are written by hand.
 */
public class MorphPoint extends PointF implements Serializable {
    private static final long serialVersionUID = 1L;

    public MorphPoint() {
    }

    public MorphPoint(float x, float y) {
        super(x, y);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        x = in.readFloat();
        y = in.readFloat();
    }
}
