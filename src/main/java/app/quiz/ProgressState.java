/*
 * Holds the figures that AppDatabase.getStats reads: the bank's size and coverage, all attempts
 * with their correct count and average time, and today's distinct questions and attempts.
 */
package app.quiz;

public final class ProgressState {
    public int totalQuestions, attemptedQuestions, totalAttempts, correctAttempts, todayDistinct, todayAttempts;
    public long avgElapsed;
}
