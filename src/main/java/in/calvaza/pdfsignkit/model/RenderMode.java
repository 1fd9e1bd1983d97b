package in.calvaza.pdfsignkit.model;

/**
 * What to draw inside the signature widget.
 */
public enum RenderMode {
    /** Description text only. */
    DESCRIPTION,
    /** The image only. */
    IMAGE,
    /** The image beside the description text. */
    IMAGE_AND_DESCRIPTION,
    /** The image behind the description text. */
    BACKGROUND_IMAGE_AND_DESCRIPTION,
    /** The signer's name beside the description text. */
    NAME_AND_DESCRIPTION
}
