package com.syledex;

public final class R {
    private R() {}

    public static final class styleable {
        private styleable() {}
        public static int[] SyledexView = new int[] {};
        public static int SyledexView_zoomFactor = 2;
        public static int SyledexView_flashEnabled = 0;
        public static int SyledexView_forceLegacyCameraEnabled = 1;
    }

    public static final class attr {
        private attr() {}
        public static int zoomFactor = 0;
        public static int flashEnabled = 0;
        public static int forceLegacyCameraEnabled = 0;
    }

    public static final class raw {
        private raw() {}
        public static int templates = 0;
    }
    
    public static final class string {
        private string() {}
        public static int bkd_camera_permission_rationale_title = 0;
        public static int bkd_btn_close = 0;
        public static int bkd_camera_permission_warning = 0;
    }
}
