package com.syledex;

public class HeaderEdgeHelper {
    /**
     * Static, so the value is shared by every view. Only the start index has a setter.
     */
    public static int headerEdgeStartIndex = 0;
    public static int headerEdgeEndIndex = 1;

    /**
     * Sets the start edge used for placing the labels in the header.
     * 
     * @param startIndex where the label should originate in the AR location box area
     */
    public static void setHeaderEdge(int startIndex) {
        headerEdgeStartIndex = startIndex;
    }

}
