package com.syledex.enums;

/**
 * Each template maps to a fixed lowercase key, returned by getValue().
 */
public enum SyledexConfigTemplate {
    ALL("all"),
    PDF_OPTIMIZED("pdf_optimized"),
    QR("qr"),

    RETAIL_1D("retail_1d"),

    INDUSTRIAL_1D("industrial_1d"),

    ALL_2D("all_2d");

    private final String value;

    SyledexConfigTemplate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
