package com.syledex.enums;

/**
 * Landscape pixel sizes for the preview; toString() gives the label, so NORMAL prints "HD".
 */
public enum SyledexResolution {
    NORMAL("HD", 1280, 720),
    HIGH("Full HD", 1920, 1080);

    private final String label;
    private final int width;
    private final int height;

    SyledexResolution(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return label;
    }
}
