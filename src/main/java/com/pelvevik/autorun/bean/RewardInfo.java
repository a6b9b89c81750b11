/*
 * Holds a server-sent reward popup: head image, title, content, picture, option text, buttons and
 * responseUrl; the has* checks treat null and "" alike as absent, and the getters return "" or 0
 * instead of null so views can bind them without null checks.
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * 服务器下发的奖励弹窗：标题、内容、图片、勾选项和按钮，按钮结果上报到 responseUrl
 */
public class RewardInfo {

    public String id;
    public String headImg;
    public String title;
    public String content;
    public String pic;
    public String option;
    public String responseUrl;
    public List<ButtonInfo> buttons;

    /**
     * One button as an id and text pair, both stored exactly as passed, null included.
     */
    public static class ButtonInfo {
        public String id;
        public String text;

        public ButtonInfo(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public boolean hasHeadImage() {
        return !TextUtils.isEmpty(headImg);
    }

    public boolean hasPic() {
        return !TextUtils.isEmpty(pic);
    }

    public boolean hasOption() {
        return !TextUtils.isEmpty(option);
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public int getButtonCount() {
        return buttons == null ? 0 : buttons.size();
    }
}
