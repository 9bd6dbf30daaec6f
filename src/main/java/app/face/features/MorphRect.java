package app.face.features;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A face rectangle saved in doc.dat. RectF is not Serializable, so its edges are written by hand.
 */
public class MorphRect extends RectF implements Serializable {
    private static final long serialVersionUID = 1L;

    public MorphRect() {
    }

    public MorphRect(Rect r) {
        super(r);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
    }
}
