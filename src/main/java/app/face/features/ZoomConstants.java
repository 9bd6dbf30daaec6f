/*
 * Holds one shared, mutable static MorphDocument instance, named defaults.
 */
package app.face.features;

public abstract class ZoomConstants {

    public static MorphDocument defaults = new MorphDocument();

}
