/*
 * Lists the sheet templates, each tied to the display name used for lookup.
 */
package com.example.workbookgenerator.view.config;

public enum ChineseTemplate {
    BASIC("汉字描红字帖"),
    PINYIN("汉字描红拼音字帖"),
    STROKE_ORDER("汉字描红笔顺字帖"),
    PINYIN_STROKE_ORDER("汉字描红拼音笔顺字帖"),
    TEXT("汉字描红拼音笔顺字帖");

    private final String displayName;

    ChineseTemplate(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Matches the display name exactly and falls back to BASIC for null or an unknown name. TEXT
     * shares PINYIN_STROKE_ORDER's name and comes later in values(), so this lookup never returns
     * TEXT.
     */
    public static ChineseTemplate fromTemplateName(String templateName) {
        if (templateName == null) return BASIC;
        for (ChineseTemplate t : values()) {
            if (t.displayName.equals(templateName)) return t;
        }
        return BASIC;
    }
}
