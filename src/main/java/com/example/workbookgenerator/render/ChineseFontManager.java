/*
 * Resolves a FontFace to a JavaFX font-family name for previews, loading bundled font files from
 * the classpath the first time they are needed. loadAndGetFamily is the only entry point. Its
 * static concurrent cache maps each successfully loaded face to its family, so repeated calls skip
 * the load.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.text.Font;

/**
 * 中文字体统一管理：根据 ChineseConfig.FontFace 提供 JavaFX 可用的字体 family。
 * 字体列表在此统一维护，修改只需改本类映射。
 */
public final class ChineseFontManager {

    private ChineseFontManager() {}

    // ---------- JavaFX：预览用的 font-family 名（Canvas / Text） ----------
    /** 缓存已 load 过的字体 family，key 为 FontFace，避免重复 load。 */
    private static final Map<ChineseConfig.FontFace, String> FAMILY_CACHE = new ConcurrentHashMap<>();

    /**
     * 从 classpath 的 /fonts/ 下加载指定字体并返回 font-family 名称。
     * 加载失败时返回系统默认字体。
     * 结果会缓存，同一 FontFace 只 load 一次。
     */
    public static String loadAndGetFamily(ChineseConfig.FontFace face) {
        // Logs only on a cache miss, so FANG_ZHENG_KAI, which is never cached, logs on every call.
        if (face != null && FAMILY_CACHE.get(face) == null) {
            System.out.println("[ChineseFontManager] loadAndGetFamily: face=" + face.name());
        }
        if (face == null) {
            return Font.getDefault().getFamily();
        }
        // 方正楷体：不加载自定义字体，直接使用系统默认字体
        if (face == ChineseConfig.FontFace.FANG_ZHENG_KAI) {
            return Font.getDefault().getFamily();
        }
        // Only successful loads are cached; a missing resource, a null from loadFont or an
        // exception returns the default family uncached, so the next call tries again.
        String cached = FAMILY_CACHE.get(face);
        if (cached != null) {
            return cached;
        }
        // This switch has no default, so adding a FontFace requires a path case here.
        String path = switch (face) {
            case YING_KAI -> "/fonts/硬笔楷书.ttf";      // 硬笔楷书
            case YING_XING -> "/fonts/硬笔行书.ttf";   // 硬笔行书
            case WEN_DING_ZHONG_KAI -> "/fonts/文鼎中楷.ttf"; // 文鼎中楷
            case FANG_ZHENG_KAI -> "";                 // 方正楷体：使用系统字体，上面已直接 return
        };
        if (path == null || path.isBlank()) {
            return Font.getDefault().getFamily();
        }
        try (InputStream is = ChineseFontManager.class.getResourceAsStream(path)) {
            if (is == null) {
                return Font.getDefault().getFamily();
            }
            // Font.loadFont registers the font with JavaFX, making its family name usable in later
            // Font or CSS lookups; the size 16 affects only the returned instance.
            Font loaded = Font.loadFont(is, 16);
            System.out.println("[ChineseFontManager] loadFont: path=" + path + ", loaded=" + (loaded == null ? "null" : loaded.getFamily()));
            if (loaded == null) {
                return Font.getDefault().getFamily();
            }
            String family = loaded.getFamily();
            FAMILY_CACHE.put(face, family);
            return family;
        } catch (Exception ignored) {
            return Font.getDefault().getFamily();
        }
    }

}
