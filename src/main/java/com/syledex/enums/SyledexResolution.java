package com.syledex.enums;

/**
 * Enum representing the available camera resolution settings for the Syledex scanner.
 *
 * <p>Defines supported resolution options in pixels for width and height.</p>
 *
 * <ul>
 *     <li>{@link #NORMAL} - Standard HD resolution (1280x720).</li>
 *     <li>{@link #HIGH} - Full HD resolution (1920x1080).</li>
 * </ul>
 */
public enum SyledexResolution {
    /**
     * Both sizes are 16:9 with width larger than height: 1280/720 = 1920/1080 ≈ 1.78.
     */
    NORMAL("HD", 1280, 720),
    HIGH("Full HD", 1920, 1080);

    /** The names used since SDK 1.6: aliases of NORMAL and HIGH, so == holds across generations. */
    public static final SyledexResolution HD = NORMAL;
    public static final SyledexResolution FHD = HIGH;

    private final String label;
    private final int width;
    private final int height;

    /**
     * Constructs a resolution enum with a label and resolution dimensions.
     *
     * @param label  Human-readable label for the resolution.
     * @param width  The width in pixels.
     * @param height The height in pixels.
     */
    SyledexResolution(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the width of the selected resolution.
     *
     * @return The width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the selected resolution.
     *
     * @return The height in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the display label for this resolution.
     *
     * @return The string label (e.g. "HD", "Full HD").
     */
    @Override
    public String toString() {
        // This returns the label rather than name(), so valueOf(toString()) throws
        // IllegalArgumentException. Use name() to round-trip a constant.
        return label;
    }
}
