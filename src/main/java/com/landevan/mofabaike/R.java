package com.landevan.mofabaike;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class style {
        /**  Base application theme.
         */
        public static final int BaseUnityTheme=0x7f040000;
        /**  Application theme.
         */
        public static final int UnityThemeSelector=0x7f040001;
        /**  Application transparent theme.
         */
        public static final int UnityThemeSelector_Translucent=0x7f040002;
    }
    public static final class string {
        public static final int FreeformWindowOrientation_landscape=0x7f030000;
        public static final int FreeformWindowOrientation_portrait=0x7f030001;
        public static final int FreeformWindowSize_maximize=0x7f030002;
        public static final int FreeformWindowSize_phone=0x7f030003;
        public static final int FreeformWindowSize_tablet=0x7f030004;
        public static final int app_name=0x7f030005;
        /** 
         * The content description (accessibility text) for the Unity game view
         * Used by screen readers and other accessibility systems
         */
        public static final int game_view_content_description=0x7f030006;
    }
    public static final class mipmap {
        public static final int app_icon=    0x7f020000;
        public static final int app_icon_round=           0x7f020001;
    }

    public static final class id {
        /** View of the UnityPlayer.
         */
        public static final int unitySurfaceView=0x7f010000;
    }
    public static final class color {
        public static final int staticSplashScreenBackgroundColor=0x7f050000;
    }

}
