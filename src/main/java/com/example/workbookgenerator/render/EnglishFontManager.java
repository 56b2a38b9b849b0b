package com.example.workbookgenerator.render;

import java.io.InputStream;

import javafx.scene.text.Font;

/**
 * Loads bundled English display fonts from classpath resources.
 * These fonts are intended for English exercises; Chinese remains resolved by FontResolver from system fonts.
 */
public final class EnglishFontManager {

    private EnglishFontManager() {}

    public enum EnglishFont {
        /**
         * DEFAULT has an empty path and is never loaded; it is handled before the resource lookup.
         */
        DEFAULT("") ,
        BRAWLER("/englishfonts/Brawler-main/fonts/TTF/Brawler-Regular.ttf"),
        INVOLVE("/englishfonts/Involve-main/fonts/TTF/Involve-Regular.ttf"),
        WINKY_SANS("/englishfonts/winkysans-main/fonts/ttf/WinkySans-Regular.ttf");

        private final String resourcePath;

        EnglishFont(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        public String resourcePath() {
            return resourcePath;
        }
    }

    /**
     * Load a bundled English font and return its family name.
     * Falls back to the default font family when the font is missing or cannot be loaded.
     */
    public static String loadAndGetFamily(EnglishFont font) {
        // Every failure returns the default family instead of throwing, so callers always get a
        // usable name.
        if (font == null) {
            return Font.getDefault().getFamily();
        }
        if (font == EnglishFont.DEFAULT) {
            return Font.getDefault().getFamily();
        }
        // try-with-resources closes the stream on every path, including the early return.
        try (InputStream inputStream = EnglishFontManager.class.getResourceAsStream(font.resourcePath())) {
            if (inputStream == null) {
                return Font.getDefault().getFamily();
            }
            // Size 16 applies only to this load. Callers get the family name and choose their own
            // size.
            Font loaded = Font.loadFont(inputStream, 16);
            if (loaded == null) {
                return Font.getDefault().getFamily();
            }
            return loaded.getFamily();
        } catch (Exception ignored) {
            return Font.getDefault().getFamily();
        }
    }
}
