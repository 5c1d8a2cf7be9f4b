package com.syledex;

/**
 * The {@code SyledexVersion} class provides access to the current library version number.
 *
 * <p>
 * <div class="card">
 *   <h1>Example</h1>
 *   <h3>Retrieve the current version:</h3>
 *   <pre class="prettyprint lang-java">
 *     {@code String version = SyledexVersion.VERSION;}
 *   </pre>
 * </div>
 * </p>
 *
 */
public final class SyledexVersion {
    /** Current library version number. */
    public static final String VERSION = "1.1.7";
}
