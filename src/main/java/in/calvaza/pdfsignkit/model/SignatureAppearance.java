package in.calvaza.pdfsignkit.model;

/**
 * Fully configurable visual appearance for a signature field.
 *
 * <p>Configure via the {@link Builder}:
 * <pre>{@code
 * SignatureAppearance appearance = SignatureAppearance.builder()
 *     .renderMode(RenderMode.NAME_AND_DESCRIPTION)
 *     .signerName("Sample Signer")
 *     .showTimestamp(true)
 *     .imageBytes(myPngBytes)
 *     .imageToTextRatio(0.35f)
 *     .build();
 * }</pre>
 *
 * @param renderMode          what to draw inside the signature widget
 * @param imageBytes          image bytes embedded as the visual signature image (may be null)
 * @param signerName          displayed signer name
 * @param signerNameDisplay   controls how the signer name is shown
 * @param showTimestamp       whether to include the signing date
 * @param showValidityIcon    whether to include a validity icon
 * @param additionalText      extra text for the signature block
 * @param imageToTextRatio    horizontal split between image and text. Default 0.3.
 * @param layer2FontSize      Layer-2 text font size in PDF points. Default 0; must not be negative.
 */
public final class SignatureAppearance {

    private final RenderMode renderMode;
    private final byte[] imageBytes;
    private final String signerName;
    private final SignerNameDisplay signerNameDisplay;
    private final boolean showTimestamp;
    private final boolean showValidityIcon;
    private final String additionalText;
    private final float imageToTextRatio;
    private final float layer2FontSize;

    private SignatureAppearance(Builder builder) {
        this.renderMode = builder.renderMode;
        this.imageBytes = builder.imageBytes != null ? builder.imageBytes.clone() : null;
        this.signerName = builder.signerName;
        this.signerNameDisplay = builder.signerNameDisplay;
        this.showTimestamp = builder.showTimestamp;
        this.showValidityIcon = builder.showValidityIcon;
        this.additionalText = builder.additionalText;
        this.imageToTextRatio = builder.imageToTextRatio;
        this.layer2FontSize = builder.layer2FontSize;
    }

    public RenderMode renderMode() { return renderMode; }
    public byte[] imageBytes() { return imageBytes != null ? imageBytes.clone() : null; }
    public String signerName() { return signerName; }
    public SignerNameDisplay signerNameDisplay() { return signerNameDisplay; }
    public boolean showTimestamp() { return showTimestamp; }
    public boolean showValidityIcon() { return showValidityIcon; }
    public String additionalText() { return additionalText; }
    public float imageToTextRatio() { return imageToTextRatio; }

    /** Layer-2 text font size in PDF points. */
    public float layer2FontSize() { return layer2FontSize; }

    /** Returns a new builder. */
    public static Builder builder() { return new Builder(); }

    /** Appearance with defaults: {@link RenderMode#DESCRIPTION}, timestamp on. */
    public static SignatureAppearance defaultAppearance() {
        return builder().build();
    }

    // ─── Builder ────────────────────────────────────────────────────────────

    public static final class Builder {
        private RenderMode renderMode = RenderMode.DESCRIPTION;
        private byte[] imageBytes;
        private String signerName;
        private SignerNameDisplay signerNameDisplay = SignerNameDisplay.SIGNED_BY_WITH_NAME;
        private boolean showTimestamp = true;
        private boolean showValidityIcon = false;
        private String additionalText;
        private float imageToTextRatio = 0.30f;
        /** Default: 0. */
        private float layer2FontSize = 0f;

        private Builder() {
        }

        public Builder renderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public Builder imageBytes(byte[] imageBytes) {
            this.imageBytes = imageBytes;
            return this;
        }

        public Builder signerName(String signerName) {
            this.signerName = signerName;
            return this;
        }

        public Builder signerNameDisplay(SignerNameDisplay signerNameDisplay) {
            this.signerNameDisplay = signerNameDisplay;
            return this;
        }

        public Builder showTimestamp(boolean showTimestamp) {
            this.showTimestamp = showTimestamp;
            return this;
        }

        public Builder showValidityIcon(boolean showValidityIcon) {
            this.showValidityIcon = showValidityIcon;
            return this;
        }

        public Builder additionalText(String additionalText) {
            this.additionalText = additionalText;
            return this;
        }

        /**
         * Set the horizontal layout ratio.
         *
         * @param imageToTextRatio image-to-text split, default 0.3
         */
        public Builder imageToTextRatio(float imageToTextRatio) {
            this.imageToTextRatio = imageToTextRatio;
            return this;
        }

        /**
         * Set the Layer-2 text font size in points.
         *
         * @param layer2FontSize Layer-2 font size in points; default 0, must not be negative
         */
        public Builder layer2FontSize(float layer2FontSize) {
            this.layer2FontSize = layer2FontSize;
            return this;
        }

        /** Build the immutable appearance configuration. */
        public SignatureAppearance build() {
            if (renderMode == null) {
                throw new IllegalArgumentException("Render mode must not be null");
            }
            if (layer2FontSize < 0f) {
                throw new IllegalArgumentException("Layer 2 font size must be zero or greater");
            }
            return new SignatureAppearance(this);
        }
    }
}
