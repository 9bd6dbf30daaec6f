/*
 * Holds encode settings as final fields, each copied from an EncodeSettingsBuilder and cast to its
 * field type.
 */
package app.morph;

import app.settings.EncodeSettingsBuilder;

public final class EncodeSettings {
    public final Integer width;
    public final Integer height;
    public final Integer rotation;
    public final Integer quality;
    public final Long startTimeUs;
    public final SourceInfo sourceInfo;
    public final FrameInfo frameInfo;

    /**
     * A builder value of another type throws ClassCastException; a null value is copied as null.
     */
    public EncodeSettings(EncodeSettingsBuilder builder) {
        this.startTimeUs = (Long) builder.startTimeUs;
        this.sourceInfo = (SourceInfo) builder.sourceInfo;
        this.frameInfo = (FrameInfo) builder.frameInfo;
        this.width = (Integer) builder.width;
        this.height = (Integer) builder.height;
        this.rotation = (Integer) builder.rotation;
        this.quality = (Integer) builder.quality;
    }
}
