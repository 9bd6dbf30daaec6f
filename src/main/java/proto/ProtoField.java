package proto;

/**
 * Slot for the last presentation time of an MP4 export (lastPtsMicro).
 */
public class ProtoField {
}
