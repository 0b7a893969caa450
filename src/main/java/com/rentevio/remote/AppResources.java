/*
 * Copies the library's generated R ids into nested holder classes, one per resource kind, so
 * callers name a resource by its kind and its name. Each field is assigned from R when its holder
 * class initializes. Because each field refers to its R entry, renaming or removing a resource
 * breaks compilation here, which keeps this list in step with the resources.
 */
package com.rentevio.remote;

/**
 * The remote library's resource ids (com.rentevio.remote.R), grouped by kind under the names the
 * code uses.
 */
public final class AppResources {
    /**
     * There are no instances; the class only groups its nested holders.
     */
    private AppResources() {
    }

    /**
     * Layout resource ids, used when inflating a view or setting an activity's content.
     */
    public static final class Layouts {
        public static final int fragment_control_panel = R.layout.fragment_control_panel;
        public static final int fragment_control_panel_android = R.layout.fragment_control_panel_android;
        public static final int fragment_inputmethod = R.layout.fragment_inputmethod;
        public static final int activity_text_editor = R.layout.activity_text_editor;
        public static final int fragment_media_controller = R.layout.fragment_media_controller;
        public static final int fragment_media_record = R.layout.fragment_media_record;
        public static final int fragment_ppt_controller = R.layout.fragment_ppt_controller;
        public static final int item_ppt_thumbnail = R.layout.item_ppt_thumbnail;
        public static final int fragment_palette = R.layout.fragment_palette;
        public static final int notification_content = R.layout.notification_content;
        public static final int view_global_tools = R.layout.view_global_tools;
        public static final int view_drawing = R.layout.view_drawing;
        public static final int view_brush_config = R.layout.view_brush_config;
        public static final int dialog_settings = R.layout.dialog_settings;
        public static final int dialog_find_server = R.layout.dialog_find_server;
        public static final int list_item_text1 = R.layout.list_item_text1;
        public static final int item_file_info = R.layout.item_file_info;
        public static final int item_file_info2 = R.layout.item_file_info2;
        public static final int dialog_task = R.layout.dialog_task;
    }

    /**
     * View ids within those layouts, used for view lookup; one id such as title or icon can appear
     * in several layouts.
     */
    public static final class Ids {
        public static final int keyboard = R.id.keyboard;
        public static final int fullscreen = R.id.fullscreen;
        public static final int back = R.id.back;
        public static final int home = R.id.home;
        public static final int recent = R.id.recent;
        public static final int volume = R.id.volume;
        public static final int editText = R.id.editText;
        public static final int toolbar = R.id.toolbar;
        public static final int action_complete = R.id.action_complete;
        public static final int time = R.id.time;
        public static final int play = R.id.play;
        public static final int pauseAndResume = R.id.pauseAndResume;
        public static final int record = R.id.record;
        public static final int audioSource = R.id.audioSource;
        public static final int selfie = R.id.selfie;
        public static final int recyclerView = R.id.recyclerView;
        public static final int image = R.id.image;
        public static final int name = R.id.name;
        public static final int action0 = R.id.action0;
        public static final int icon = R.id.icon;
        public static final int title = R.id.title;
        public static final int text = R.id.text;
        public static final int close = R.id.close;
        public static final int palette = R.id.palette;
        public static final int clear = R.id.clear;
        public static final int drawingView = R.id.drawingView;
        public static final int seekBar = R.id.seekBar;
        public static final int presetColors = R.id.presetColors;
        public static final int miracast = R.id.miracast;
        public static final int brush = R.id.brush;
        public static final int floatingView = R.id.floatingView;
        public static final int listView = R.id.listView;
        public static final int refresh = R.id.refresh;
        public static final int scanCode = R.id.scanCode;
        public static final int checkbox = R.id.checkbox;
        public static final int favourite = R.id.favourite;
        public static final int info = R.id.info;
        public static final int progress = R.id.progress;
    }

    /**
     * String resource ids, resolved with getString or passed straight to views and toasts.
     */
    public static final class Strings {
        public static final int record_pause = R.string.record_pause;
        public static final int record_resume = R.string.record_resume;
        public static final int playback = R.string.playback;
        public static final int client_mic = R.string.client_mic;
        public static final int server_mic = R.string.server_mic;
        public static final int toast_record_fail = R.string.toast_record_fail;
        public static final int connect_fail = R.string.connect_fail;
        public static final int notification_title = R.string.notification_title;
        public static final int notification_content = R.string.notification_content;
        public static final int screen_projection_not_available = R.string.screen_projection_not_available;
        public static final int remote_service_disconnected = R.string.remote_service_disconnected;
        public static final int settings = R.string.settings;
        public static final int connect = R.string.connect;
        public static final int useable_servers = R.string.useable_servers;
        public static final int scan_qrcode_prompt = R.string.scan_qrcode_prompt;
        public static final int toast_qr_code_error = R.string.toast_qr_code_error;
        public static final int downloading = R.string.downloading;
        public static final int uploading = R.string.uploading;
        public static final int toast_cannot_open = R.string.toast_cannot_open;
    }

    /**
     * Drawable ids, like those in Drawables; both groups come from R.drawable, and the split
     * between them is only by this grouping.
     */
    public static final class Icons {
        public static final int ic_keyboard = R.drawable.ic_keyboard;
        public static final int ic_close = R.drawable.ic_close;
        public static final int ic_volume_open = R.drawable.ic_volume_open;
        public static final int ic_volume_close = R.drawable.ic_volume_close;
        public static final int ic_media_route_activated = R.drawable.ic_media_route_activated;
        public static final int ic_media_route_gray = R.drawable.ic_media_route_gray;
        public static final int ic_circle_miracast = R.drawable.ic_circle_miracast;
        public static final int ic_circle_miracast_activated = R.drawable.ic_circle_miracast_activated;
        public static final int ic_list_check = R.drawable.ic_list_check;
        public static final int icon_folder = R.drawable.icon_folder;
        public static final int icon_default = R.drawable.icon_default;
        public static final int icon_apk = R.drawable.icon_apk;
        public static final int icon_ppt = R.drawable.icon_ppt;
        public static final int icon_doc = R.drawable.icon_doc;
        public static final int icon_pdf = R.drawable.icon_pdf;
        public static final int icon_txt = R.drawable.icon_txt;
        public static final int icon_mp3 = R.drawable.icon_mp3;
        public static final int icon_audio = R.drawable.icon_audio;
        public static final int icon_mp4 = R.drawable.icon_mp4;
        public static final int icon_video = R.drawable.icon_video;
        public static final int icon_image = R.drawable.icon_image;
        public static final int icon_document = R.drawable.icon_document;
    }

    /**
     * More R.drawable ids, kept apart from Icons.
     */
    public static final class Drawables {
        public static final int ripple = R.drawable.ripple;
        public static final int btn_play = R.drawable.btn_play;
        public static final int btn_pause = R.drawable.btn_pause;
        public static final int btn_record = R.drawable.btn_record;
        public static final int btn_record_stop = R.drawable.btn_record_stop;
        public static final int btn_record_pause = R.drawable.btn_record_pause;
        public static final int btn_record_resume = R.drawable.btn_record_resume;
        public static final int btn_playback = R.drawable.btn_playback;
        public static final int btn_client_mic = R.drawable.btn_client_mic;
        public static final int btn_server_mic = R.drawable.btn_server_mic;
        public static final int ic_load_image_default = R.drawable.ic_load_image_default;
        public static final int ic_load_image_error = R.drawable.ic_load_image_error;
        public static final int bg_palette = R.drawable.bg_palette;
    }

    /**
     * A color resource id, resolved to an ARGB value through the resources.
     */
    public static final class Colors {
        public static final int colorAccent = R.color.colorAccent;
    }

    /**
     * Dimension resource ids, which the resources convert to pixels for the current density.
     */
    public static final class Dimens {
        public static final int menu_button_size = R.dimen.menu_button_size;
        public static final int circle_button_size = R.dimen.circle_button_size;
    }

    /**
     * An array resource id, read as a whole array from the resources.
     */
    public static final class Arrays {
        public static final int brush_preset = R.array.brush_preset;
    }

    /**
     * A menu resource id, for inflating an options menu.
     */
    public static final class Menus {
        public static final int menu_text_editor = R.menu.menu_text_editor;
    }

    /**
     * XML resource ids from R.xml.
     */
    public static final class Xmls {
        public static final int pref_library = R.xml.pref_library;
        public static final int pref_default_online = R.xml.pref_default_online;
        public static final int pref_default_offline = R.xml.pref_default_offline;
    }

    /**
     * A raw resource id, read as an unparsed byte stream.
     */
    public static final class Raw {
        public static final int spspps = R.raw.spspps;
    }
}
