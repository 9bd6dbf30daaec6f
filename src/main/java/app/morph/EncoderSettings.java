package app.morph;

/**
 * Process-wide mutable statics. intValues starts as null and the strings start empty.
 */
public abstract class EncoderSettings {
   public static int[] intValues = null;
   public static String stringValueB = "";
   public static String stringValueC = "";
   public static int intValueD = 0;
}
