package app.morph;

/**
 * Process-wide mutable statics. triangles starts as null and the strings start empty.
 */
public abstract class EncoderSettings {
   public static int[] triangles = null;
   public static String firstPath = "";
   public static String secondPath = "";
   public static int frameSize = 0;
}
