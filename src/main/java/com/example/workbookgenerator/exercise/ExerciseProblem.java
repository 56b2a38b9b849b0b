package com.example.workbookgenerator.exercise;

/**
 * Immutable result of one generated problem: index, operands, operator symbol, answer and
 * blankLeft flag.
 */
public record ExerciseProblem(int index, int a, int b, String operator, int result, boolean blankLeft) {
}
