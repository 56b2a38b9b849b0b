/*
 * Builds lists of random arithmetic practice problems for a chosen operation and difficulty label.
 * generate turns the label into an ExerciseRange, asks it for operand bounds, then calls
 * generateOne once per problem with a shared Random. The injectable Random lets callers seed it
 * for repeatable output.
 */
package com.example.workbookgenerator.exercise;

import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExerciseGenerator {

    private final Random random;

    public ExerciseGenerator() {
        this(new Random());
    }

    public ExerciseGenerator(Random random) {
        this.random = random;
    }

    /**
     * Problems are numbered from 1 to count; a count of 0 gives an empty list, and a negative
     * count makes the ArrayList constructor throw.
     */
    public List<ExerciseProblem> generate(ExerciseConfig.Operation op, String rangeLabel, int count) {
        ExerciseRange range = ExerciseRange.fromLabel(rangeLabel);
        int[] bounds = ExerciseRange.boundsFor(op, range);

        int aMin = bounds[0];
        int aMax = bounds[1];
        int bMin = bounds[2];
        int bMax = bounds[3];

        List<ExerciseProblem> problems = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            problems.add(generateOne(i, op, aMin, aMax, bMin, bMax));
        }
        return problems;
    }

    private ExerciseProblem generateOne(int index, ExerciseConfig.Operation op, int aMin, int aMax, int bMin, int bMax) {
        if (op == null) {
            op = ExerciseConfig.Operation.ADD;
        }

        // Drawn before the operation branches, so every problem consumes exactly one boolean for
        // this flag.
        boolean blankIsLeft = random.nextBoolean();

        if (op == ExerciseConfig.Operation.MIXED) {
            boolean isAdd = random.nextBoolean();
            int a = randInt(aMin, aMax);
            int b = randInt(bMin, bMax);
            // Swapping the operands keeps subtraction results non-negative, e.g. 3 and 8 become 8
            // - 3 = 5.
            if (!isAdd) {
                if (a < b) {
                    int t = a; a = b; b = t;
                }
            }
            int result = isAdd ? a + b : a - b;
            return new ExerciseProblem(index, a, b, isAdd ? "+" : "-", result, blankIsLeft);
        }

        if (op == ExerciseConfig.Operation.DIVIDE) {
            // The dividend is built backwards from the divisor and the quotient, so the division
            // is always exact: divisor 7 and quotient 12 give 84 ÷ 7 = 12. The max(1, …) stops
            // either value from being 0.
            int b = Math.max(1, randInt(bMin, bMax));  // divisor/factor1
            int q = Math.max(1, randInt(aMin, aMax));  // quotient/factor2
            int a = b * q;                             // enforce exact
            return new ExerciseProblem(index, a, b, "÷", q, blankIsLeft);
        }

        int a = randInt(aMin, aMax);
        int b = randInt(bMin, bMax);

        ExerciseProblem p;
        switch (op) {
            case ADD -> p = new ExerciseProblem(index, a, b, "+", a + b, blankIsLeft);
            case SUBTRACT -> {
                if (a < b) {
                    int t = a;
                    a = b;
                    b = t;
                }
                p = new ExerciseProblem(index, a, b, "-", a - b, blankIsLeft);
            }
            case MULTIPLY -> p = new ExerciseProblem(index, a, b, "×", a * b, blankIsLeft);
            // Reached only for operations that none of the branches above handles, and treats them
            // as addition.
            default -> p = new ExerciseProblem(index, a, b, "+", a + b, blankIsLeft);
        }
        return p;
    }

    /**
     * Inclusive on both ends: (10, 99) returns 10 + nextInt(90), which is 10..99; when max ≤ min
     * it returns min without using the random source.
     */
    private int randInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }
}
