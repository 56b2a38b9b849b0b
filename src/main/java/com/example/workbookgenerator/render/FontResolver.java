/*
 * Maps each logical font style to an installed family name by searching the JVM's family list for
 * keywords. resolve wraps resolveFamily and builds a Font at the requested size. resolveFamily
 * tries the style's keywords in order, then a fixed list of common names matched exactly, and
 * finally falls back to the default font's family. The family list is read once, deduplicated and
 * cached for all later calls using double-checked locking.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javafx.scene.text.Font;

/**
 * 按字体风格（硬笔楷 / 硬笔行 / 方正楷 / 文鼎中楷）在系统字体中匹配可用 family，再用于 {@link javafx.scene.text.Font#font(String, double)}。
 * <p>
 * 检测逻辑不绑定电脑用户名或固定路径：通过 {@link Font#getFamilies()} 扫描 JVM 实际能看到的字体族名，
 * 再在族名中做关键词匹配，换电脑后仍按「本机已安装的字体」工作。
 */
public final class FontResolver {

    /**
     * Volatile, so that the unsynchronised fast path in getFamilies sees a fully built list once
     * another thread has published it inside the synchronized block.
     */
    private static volatile List<String> cachedFamilies;

    private FontResolver() {
    }

    /**
     * 解析为 Font（指定字号）。
     */
    public static Font resolve(ChineseConfig.FontFace face, double size) {
        String family = resolveFamily(face);
        return Font.font(family, size);
    }

    /**
     * 将逻辑字体字段映射到本机已安装的字体族名称；匹配不到时返回 {@link Font#getDefault()} 的 family。
     */
    public static String resolveFamily(ChineseConfig.FontFace face) {
        List<String> families = getFamilies();
        // Switching on a null face throws NullPointerException. As a switch expression it must
        // cover every FontFace constant, so it has no default branch.
        List<String> keywords = switch (face) {
            // Order matters: the first keyword contained in any family name wins, so the pen-style
            // keyword, which names its script, is tried before the generic ones.
            case YING_KAI -> List.of("硬笔楷", "楷", "楷体", "Kai", "Kaiti", "KaiTi", "SimKai", "STKaiti");
            case YING_XING -> List.of("硬笔行", "行", "行书", "Xing", "Xingkai", "XingKai", "行楷");
            case FANG_ZHENG_KAI -> List.of("方正", "楷", "楷体", "FZ", "FangZheng");
            case WEN_DING_ZHONG_KAI -> List.of("文鼎", "中楷", "楷", "UD", "WenDing");
        };

        String hit = bestMatch(families, keywords);
        if (hit != null) {
            return hit;
        }
        // Reached only when no family contains any keyword. These names must equal a family
        // exactly, ignoring case, and the first one installed wins.
        for (String fallback : List.of("KaiTi", "STKaiti", "SimKai", "SimSun", "Microsoft YaHei")) {
            String exact = findExactIgnoreCase(families, fallback);
            if (exact != null) {
                return exact;
            }
        }
        return Font.getDefault().getFamily();
    }

    /**
     * 按优先级遍历 keywords，在每项里做「族名包含关键词」的忽略大小写匹配；都不中再对全族名打分取最佳。
     */
    private static String bestMatch(List<String> families, List<String> keywords) {
        for (String kw : keywords) {
            String hit = findContainsIgnoreCase(families, kw);
            if (hit != null) {
                return hit;
            }
        }
        // A family can come out of this pass only if at least two of the keywords occur in its
        // name.
        int bestScore = 0;
        String best = null;
        for (String fam : families) {
            String low = fam.toLowerCase(Locale.ROOT);
            int score = 0;
            for (String kw : keywords) {
                if (low.contains(kw.toLowerCase(Locale.ROOT))) {
                    score++;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = fam;
            }
        }
        return bestScore >= 2 ? best : null;
    }

    /**
     * 在已枚举的族名中查找与目标字符串忽略大小写完全相等的项（如 KaiTi）。
     */
    private static String findExactIgnoreCase(List<String> families, String target) {
        for (String fam : families) {
            if (fam.equalsIgnoreCase(target)) {
                return fam;
            }
        }
        return null;
    }

    /**
     * 族名是否包含关键词（忽略大小写）；用于楷/行等粗粒度映射。
     */
    private static String findContainsIgnoreCase(List<String> families, String token) {
        // Lowering with Locale.ROOT keeps the comparison independent of the default locale, such
        // as Turkish dotted and dotless i; CJK keywords are unchanged by lowering.
        String t = token.toLowerCase(Locale.ROOT);
        for (String fam : families) {
            if (fam.toLowerCase(Locale.ROOT).contains(t)) {
                return fam;
            }
        }
        return null;
    }

    private static List<String> getFamilies() {
        // Reading the volatile once into a local avoids a second read on the fast path.
        List<String> c = cachedFamilies;
        if (c != null) {
            return c;
        }
        synchronized (FontResolver.class) {
            if (cachedFamilies == null) {
                List<String> fonts = Font.getFamilies();
                // 去重
                cachedFamilies = new ArrayList<>(new HashSet<>(fonts));
            }
            return cachedFamilies;
        }
    }
}
