package com.syledex.enums;

/**
 * Enum representing predefined Syledex configuration templates.
 */
public enum SyledexConfigTemplate {
    /**
     * The lowercase string, not the constant's name(), is what getKey returns. Renaming a
     * constant leaves this value unchanged, but editing the string changes it.
     */
    ALL("all"),
    PDF_OPTIMIZED("pdf_optimized"),
    QR("qr"),
    RETAIL_1D("retail_1d"),
    INDUSTRIAL_1D("industrial_1d"),
    ALL_2D("all_2d"),
    DPM("dpm"),
    VIN("vin"),
    DOTCODE("dotcode"),
    ALL_1D("all_1d");

    private final String templateName;

    /**
     * Constructs a SyledexConfigTemplate with the specified template name.
     *
     * @param templateName The string name of the template.
     */
    SyledexConfigTemplate(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Returns the name of the Syledex configuration template.
     *
     * @return the template name as a string
     */
    public String getKey() {
        return templateName;
    }
}
