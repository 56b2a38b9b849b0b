/*
 * Keeps one shared configuration object per workbook type (English, blank, math, Chinese) in
 * static fields, so every caller in the JVM sees the same instance. Each getOrCreate method
 * returns the cached value and calls its supplier only when the field is null. Set methods replace
 * the cached value, and clear methods null it so the next getOrCreate builds a fresh one from the
 * supplier. While a value is cached, any factory passed to getOrCreate is ignored.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.function.Supplier;

/**
 * 多模板配置共享状态（按工作簿类型缓存）。
 */
public final class TemplateConfigStateStore {

    /**
     * Null means "not yet created or cleared"; each getOrCreate method treats null as the signal
     * to call its factory, so these fields start empty and fill on first request.
     */
    private static EnglishConfig englishSharedConfig;
    private static BlankWorkbookConfig blankSharedConfig;
    private static ExerciseConfig mathSharedConfig;
    private static ChineseConfig chineseSharedConfig;

    /** 清空对应类型的缓存配置 */
    public static void clearEnglish() {
        System.out.println("[TemplateConfigStateStore] clearEnglish");
        englishSharedConfig = null;
    }

    public static void clearBlank() {
        System.out.println("[TemplateConfigStateStore] clearBlank");
        blankSharedConfig = null;
    }

    public static void clearMath() {
        System.out.println("[TemplateConfigStateStore] clearMath");
        mathSharedConfig = null;
    }

    public static void clearChinese() {
        System.out.println("[TemplateConfigStateStore] clearChinese");
        chineseSharedConfig = null;
    }

    private TemplateConfigStateStore() {}

    /**
     * The supplier runs at most once per cached lifetime: the first call stores its result, and
     * later calls return that same object even if a different supplier is passed, until
     * clearEnglish or setEnglishConfig(null) empties the field.
     */
    public static EnglishConfig getOrCreateEnglishConfig(Supplier<EnglishConfig> defaultFactory) {
        if (englishSharedConfig == null) {
            System.out.println("[TemplateConfigStateStore] init englishSharedConfig");
            englishSharedConfig = defaultFactory.get();
        }
        return englishSharedConfig;
    }

    /**
     * Passing null has the same effect as clearEnglish, except that nothing is printed; the next
     * getOrCreateEnglishConfig then calls its factory again.
     */
    public static void setEnglishConfig(EnglishConfig cfg) {
        englishSharedConfig = cfg;
    }

    public static BlankWorkbookConfig getOrCreateBlankConfig(Supplier<BlankWorkbookConfig> defaultFactory) {
        if (blankSharedConfig == null) {
            System.out.println("[TemplateConfigStateStore] init blankSharedConfig");
            blankSharedConfig = defaultFactory.get();
        }
        return blankSharedConfig;
    }

    public static void setBlankConfig(BlankWorkbookConfig cfg) {
        blankSharedConfig = cfg;
    }

    public static ExerciseConfig getOrCreateMathConfig(Supplier<ExerciseConfig> defaultFactory) {
        if (mathSharedConfig == null) {
            System.out.println("[TemplateConfigStateStore] init mathSharedConfig");
            mathSharedConfig = defaultFactory.get();
        }
        return mathSharedConfig;
    }

    public static void setMathConfig(ExerciseConfig cfg) {
        mathSharedConfig = cfg;
    }

    public static ChineseConfig getOrCreateChineseConfig(Supplier<ChineseConfig> defaultFactory) {
        if (chineseSharedConfig == null) {
            System.out.println("[TemplateConfigStateStore] init chineseSharedConfig");
            chineseSharedConfig = defaultFactory.get();
        }
        return chineseSharedConfig;
    }

    public static void setChineseConfig(ChineseConfig cfg) {
        chineseSharedConfig = cfg;
    }
}
