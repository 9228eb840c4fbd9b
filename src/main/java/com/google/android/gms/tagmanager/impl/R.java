package com.google.android.gms.tagmanager.impl;

/**
 * 资源类
 *
 */
public final class R {

    private R() { }

    public static final class string {

        private string() { }

        public static final int tagmanager_preview_dialog_button;
        public static final int tagmanager_preview_dialog_message;
        public static final int tagmanager_preview_dialog_title;

        static {
            tagmanager_preview_dialog_button = 0x7f1101e6;
            tagmanager_preview_dialog_message = 0x7f1101e7;
            tagmanager_preview_dialog_title = 0x7f1101e8;
        }
    }

}
