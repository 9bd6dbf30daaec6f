/*
 * Bundles a morph source, mesh and encode settings, each cast from the matching TypedArrayHolder
 * field.
 */
package app.morph;

import app.model.TypedArrayHolder;

public final class MorphRequest {
    public final MorphSource source;
    public final MorphMesh mesh;
    public final EncodeSettings settings;

    public MorphRequest(TypedArrayHolder builder) {
        this.source = (MorphSource) builder.source;
        this.mesh = (MorphMesh) builder.mesh;
        this.settings = (EncodeSettings) builder.settings;
    }
}
