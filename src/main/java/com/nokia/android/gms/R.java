package com.nokia.android.gms;

public final class R {

	public static final class attr {
        public static final int cameraBearing_Nokia = 0x7f0100aa;
        public static final int cameraTargetLat_Nokia = 0x7f0100ab;
        public static final int cameraTargetLng_Nokia = 0x7f0100ac;
        public static final int cameraTilt_Nokia = 0x7f0100ad;
        public static final int cameraZoom_Nokia = 0x7f0100ae;
        public static final int mapType_Nokia = 0x7f010029;
        public static final int uiCompass_Nokia = 0x7f0100af;
        public static final int uiRotateGestures_Nokia = 0x7f0100b0;
        public static final int uiScrollGestures_Nokia = 0x7f0100b1;
        public static final int uiTiltGestures_Nokia = 0x7f0100b2;
        public static final int uiZoomControls_Nokia = 0x7f0100b3;
        public static final int uiZoomGestures_Nokia = 0x7f0100b4;
        public static final int useViewLifecycle_Nokia = 0x7f0100b5;
        public static final int zOrderOnTop_Nokia = 0x7f0100b6;
    }

	public static final class color {
        public static final int ref_v2_venue_button_background = 0x7f0a0031;
        public static final int ref_v2_zoom_button_bg_color = 0x7f0a0032;
        public static final int ref_v2_zoom_button_bg_disabled_color = 0x7f0a0033;
        public static final int ref_v2_zoom_button_bg_pressed_color = 0x7f0a0034;
    }

	public static final class dimen {
        public static final int ref_v2_overlay_button_margin = 0x7f0b003f;
        public static final int ref_v2_zoom_button_corner_radius = 0x7f0b0040;
        public static final int ref_v2_zoom_button_divider_height = 0x7f0b0041;
        public static final int ref_v2_zoom_button_height = 0x7f0b0042;
    }

	public static final class drawable {
        public static final int ref_v2_compass_button = 0x7f0200e6;
        public static final int ref_v2_compass_day = 0x7f0200e7;
        public static final int ref_v2_compass_day_pressed = 0x7f0200e8;
        public static final int ref_v2_compass_indicator_states = 0x7f0200e9;
        public static final int ref_v2_down = 0x7f0200ea;
        public static final int ref_v2_icon_tracking_on = 0x7f0200eb;
        public static final int ref_v2_icon_tracking_on_pressed = 0x7f0200ec;
        public static final int ref_v2_my_location_button_states = 0x7f0200ed;
        public static final int ref_v2_up = 0x7f0200ee;
        public static final int ref_v2_zoom_in_button_bg = 0x7f0200ef;
        public static final int ref_v2_zoom_in_button_bg_disabled = 0x7f0200f0;
        public static final int ref_v2_zoom_in_button_bg_pressed = 0x7f0200f1;
        public static final int ref_v2_zoom_in_button_states = 0x7f0200f2;
        public static final int ref_v2_zoom_minus = 0x7f0200f3;
        public static final int ref_v2_zoom_out_button_bg = 0x7f0200f4;
        public static final int ref_v2_zoom_out_button_bg_disabled = 0x7f0200f5;
        public static final int ref_v2_zoom_out_button_bg_pressed = 0x7f0200f6;
        public static final int ref_v2_zoom_out_button_states = 0x7f0200f7;
        public static final int ref_v2_zoom_plus = 0x7f0200f8;
    }

	public static final class id {
        public static final int hybrid = 0x7f080003;
        public static final int normal = 0x7f080000;
        public static final int satellite = 0x7f080001;
        public static final int terrain = 0x7f080002;
    }

	public static final class styleable {
        public static final int[] mapAttrs_Nokia = new int[] {0x7f010029, 0x7f0100aa, 0x7f0100ab, 0x7f0100ac, 0x7f0100ad, 0x7f0100ae, 0x7f0100af, 0x7f0100b0, 0x7f0100b1, 0x7f0100b2, 0x7f0100b3, 0x7f0100b4, 0x7f0100b5, 0x7f0100b6};
        public static final int mapAttrs_Nokia_cameraBearing_Nokia = 1;
        public static final int mapAttrs_Nokia_cameraTargetLat_Nokia = 2;
        public static final int mapAttrs_Nokia_cameraTargetLng_Nokia = 3;
        public static final int mapAttrs_Nokia_cameraTilt_Nokia = 4;
        public static final int mapAttrs_Nokia_cameraZoom_Nokia = 5;
        public static final int mapAttrs_Nokia_mapType_Nokia = 0;
        public static final int mapAttrs_Nokia_uiCompass_Nokia = 6;
        public static final int mapAttrs_Nokia_uiRotateGestures_Nokia = 7;
        public static final int mapAttrs_Nokia_uiScrollGestures_Nokia = 8;
        public static final int mapAttrs_Nokia_uiTiltGestures_Nokia = 9;
        public static final int mapAttrs_Nokia_uiZoomControls_Nokia = 10;
        public static final int mapAttrs_Nokia_uiZoomGestures_Nokia = 11;
        public static final int mapAttrs_Nokia_useViewLifecycle_Nokia = 12;
        public static final int mapAttrs_Nokia_zOrderOnTop_Nokia = 13;
    }
}
