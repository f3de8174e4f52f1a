/*
 * Carries one loaded question, its progress summary and three flags back to the UI.
 */
package app.quiz;

public final class LoadResult {
    public PracticeRound question;
    public ProgressState summary;
    public boolean locked;
    public boolean answered;
    public boolean favorite;
}
