/*
 * Holds one practice queue entry, together with its display state.
 */
package app.quiz;

public final class PracticeRound {
    public Question question;
    public int[] order;
    public int choice;
    public long seq;
    public String token;
}
