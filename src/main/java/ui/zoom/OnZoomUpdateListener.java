package ui.zoom;

/**
 * The attacher's optional listener slot (ImageZoomAttacher.listener); DismissListener checks it
 * when the slide back ends.
 */
public interface OnZoomUpdateListener {
}
