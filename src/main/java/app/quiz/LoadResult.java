/*
 * Carries one loaded question, its progress summary and three flags back to the UI.
 */
package app.quiz;

public final class LoadResult {
    public PracticeRound row;
    public ProgressState summary;
    public boolean behindFrontier;
    public boolean hasPrevious;
    public boolean favorite;
}
