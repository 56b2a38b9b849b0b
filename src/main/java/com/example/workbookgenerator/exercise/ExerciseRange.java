/*
 * Maps the difficulty labels shown to users onto numeric operand bounds. fromLabel resolves a
 * label string to a constant, and boundsFor turns an operation plus a constant into {aMin, aMax,
 * bMin, bMax}, which ExerciseGenerator consumes. Each group of constants belongs to one operation,
 * but boundsFor picks its branch by the operation first, so a range from another group falls
 * through to that branch's default.
 */
package com.example.workbookgenerator.exercise;

import com.example.workbookgenerator.view.config.ExerciseConfig;

public enum ExerciseRange {

    // ADD / SUBTRACT / MIXED
    ADD_SUB_MIX_10("10以内"),
    ADD_SUB_MIX_20("20以内"),
    ADD_SUB_MIX_50("50以内"),
    ADD_SUB_MIX_100("100以内"),
    ADD_SUB_MIX_1000("1000以内"),

    // MULTIPLY
    MUL_1X1("1位数×1位数"),
    MUL_1X2("1位数×2位数"),
    MUL_1X3("1位数×3位数"),
    MUL_2X2("2位数×2位数"),
    MUL_2X3("2位数×3位数"),

    // DIVIDE
    DIV_2D_1D("2位数÷1位数"),
    DIV_3D_1D("3位数÷1位数"),
    DIV_3D_2D("3位数÷2位数"),
    DIV_4D_1D("4位数÷1位数"),
    DIV_4D_2D("4位数÷2位数"),
    DIV_4D_3D("4位数÷3位数");

    private final String label;

    ExerciseRange(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Exact string match against the labels, with no trimming; null or an unknown label falls back
     * to ADD_SUB_MIX_10.
     */
    public static ExerciseRange fromLabel(String label) {
        if (label == null) {
            return ADD_SUB_MIX_10;
        }

        for (ExerciseRange r : values()) {
            if (r.label.equals(label)) {
                return r;
            }
        }

        return ADD_SUB_MIX_10;
    }

    /**
     * bounds = {aMin, aMax, bMin, bMax}
     * - ADD/SUB/MIXED: a,b in [0..max]
     * - DIV: 前两项为商 q 的范围，后两项为除数 b 的范围：
     *   * 保证为“整除”，并由生成器按 (q, b) 反向构造被除数 a=b*q
     *   * b 不能为 1
     *   * 0 也不能作为被除数
     */
    public static int[] boundsFor(ExerciseConfig.Operation op, ExerciseRange range) {
        // A null range is treated as ADD_SUB_MIX_10. Any operation other than MULTIPLY or DIVIDE,
        // including null, uses the add/subtract table.
        if (range == null) {
            range = ADD_SUB_MIX_10;
        }

        if (op == ExerciseConfig.Operation.MULTIPLY) {
            return switch (range) {
                case MUL_1X1 -> new int[]{0, 9, 0, 9};
                case MUL_1X2 -> new int[]{0, 9, 10, 99};
                case MUL_1X3 -> new int[]{0, 9, 100, 999};
                case MUL_2X2 -> new int[]{10, 99, 10, 99};
                case MUL_2X3 -> new int[]{10, 99, 100, 999};
                default -> new int[]{0, 9, 0, 9};
            };
        }

        if (op == ExerciseConfig.Operation.DIVIDE) {
            // {商最小, 商最大, 除数最小, 除数最大}
            return switch (range) {
                // 2位数 ÷ 1位数
                case DIV_2D_1D -> new int[]{2, 9, 2, 9};

                // 3位数 ÷ 1位数
                case DIV_3D_1D -> new int[]{10, 99, 2, 9};

                // 3位数 ÷ 2位数
                case DIV_3D_2D -> new int[]{2, 9, 10, 99};

                // 4位数 ÷ 1位数
                case DIV_4D_1D -> new int[]{100, 999, 2, 9};

                // 4位数 ÷ 2位数
                case DIV_4D_2D -> new int[]{10, 99, 10, 99};

                // 4位数 ÷ 3位数
                case DIV_4D_3D -> new int[]{2, 9, 100, 999};

                // With quotient and divisor both 2..9 here, dividends run from 4 to 81; for
                // DIV_4D_1D the same product rule gives 200 to 8991.
                default -> new int[]{2, 9, 2, 9};
            };
        }

        // ADD / SUBTRACT / MIXED
        return switch (range) {
            // Both operand maxima are inclusive, so under ADD_SUB_MIX_10 an addition can reach 10
            // + 10 = 20.
            case ADD_SUB_MIX_10 -> new int[]{0, 10, 0, 10};
            case ADD_SUB_MIX_20 -> new int[]{0, 20, 0, 20};
            case ADD_SUB_MIX_50 -> new int[]{0, 50, 0, 50};
            case ADD_SUB_MIX_100 -> new int[]{0, 100, 0, 100};
            case ADD_SUB_MIX_1000 -> new int[]{0, 1000, 0, 1000};
            default -> new int[]{0, 10, 0, 10};
        };
    }
}
