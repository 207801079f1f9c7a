package com.baidu.mgame.onesdk.model;

/**
 * EventBus event of the anti-addiction timers and the H5 bridge. Types: start_polling,
 * show_time_toast, show_quit_dialog, start_net_game, start_single_game, heart_running,
 * js_transfer (customMsg = age).
 */
public class MessageEvent {

    public String type;
    /**
     * Null when built with the type alone.
     */
    public String customMsg;

    public MessageEvent(String type) {
        this.type = type;
    }

    public MessageEvent(String type, String customMsg) {
        this.type = type;
        this.customMsg = customMsg;
    }

    public String getCustomMsg() {
        return customMsg;
    }
}
