package morph;

/**
 * What the video parameters dialog tells once the user confirms new parameters.
 */
public interface VideoParamsTarget {
    void paramsChanged();
}
