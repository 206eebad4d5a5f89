package com.google.android.gms.maps;

public final class R {

    private R() {}

    public static final class attr {
        public static final int ambientEnabled = 2130968625;
        public static final int backgroundColor = 2130968649;
        public static final int cameraBearing = 2130968732;
        public static final int cameraMaxZoomPreference = 2130968733;
        public static final int cameraMinZoomPreference = 2130968734;
        public static final int cameraTargetLat = 2130968735;
        public static final int cameraTargetLng = 2130968736;
        public static final int cameraTilt = 2130968737;
        public static final int cameraZoom = 2130968738;
        public static final int latLngBoundsNorthEastLatitude = 2130969209;
        public static final int latLngBoundsNorthEastLongitude = 2130969210;
        public static final int latLngBoundsSouthWestLatitude = 2130969211;
        public static final int latLngBoundsSouthWestLongitude = 2130969212;
        public static final int liteMode = 2130969308;
        public static final int mapColorScheme = 2130969313;
        public static final int mapId = 2130969314;
        public static final int mapType = 2130969315;
        public static final int uiCompass = 2130969814;
        public static final int uiMapToolbar = 2130969815;
        public static final int uiRotateGestures = 2130969816;
        public static final int uiScrollGestures = 2130969817;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969818;
        public static final int uiTiltGestures = 2130969819;
        public static final int uiZoomControls = 2130969820;
        public static final int uiZoomGestures = 2130969821;
        public static final int useViewLifecycle = 2130969826;
        public static final int zOrderOnTop = 2130969857;

        private attr() {}
    }

    public static final class id {
        public static final int dark = 2131296466;
        public static final int follow_system = 2131296592;
        public static final int hybrid = 2131296614;
        public static final int light = 2131296646;
        public static final int none = 2131296736;
        public static final int normal = 2131296737;
        public static final int satellite = 2131296818;
        public static final int terrain = 2131296937;

        private id() {}
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapColorScheme = 14;
        public static final int MapAttrs_mapId = 15;
        public static final int MapAttrs_mapType = 16;
        public static final int MapAttrs_uiCompass = 17;
        public static final int MapAttrs_uiMapToolbar = 18;
        public static final int MapAttrs_uiRotateGestures = 19;
        public static final int MapAttrs_uiScrollGestures = 20;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
        public static final int MapAttrs_uiTiltGestures = 22;
        public static final int MapAttrs_uiZoomControls = 23;
        public static final int MapAttrs_uiZoomGestures = 24;
        public static final int MapAttrs_useViewLifecycle = 25;
        public static final int MapAttrs_zOrderOnTop = 26;
        public static final int[] MapAttrs = new int[]{2130968625, 2130968649, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130969209, 2130969210, 2130969211, 2130969212, 2130969308, 2130969313, 2130969314, 2130969315, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969826, 2130969857};

        private styleable() {}
    }
}
