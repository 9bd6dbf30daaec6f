package common;

public abstract class ProtoHelper {
    public static String concat(String first, String second) {
        return first + second;
    }
}
