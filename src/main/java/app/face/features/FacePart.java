/*
 * Named face regions, from the oval through eyebrows, eyes, lip and nose to the cheeks.
 */
package app.face.features;

public enum FacePart {
    OVAL,
    LEFT_EYEBROW,
    RIGHT_EYEBROW,
    LEFT_EYE,
    RIGHT_EYE,
    LIP,
    NOSE,
    LEFT_CHEEK,
    RIGHT_CHEEK
}
