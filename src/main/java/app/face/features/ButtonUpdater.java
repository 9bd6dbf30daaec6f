package app.face.features;

/**
 * Told by the edit view when the selection or the mode changes, so the screen's buttons follow.
 */
public interface ButtonUpdater {
    void updateButtonStates();
}
