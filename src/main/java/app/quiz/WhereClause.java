/*
 * Pairs an SQL condition with its positional arguments, in the order of its placeholders.
 */
package app.quiz;

import java.util.ArrayList;

public final class WhereClause {
    public final String clause;
    public final String[] args;

    public WhereClause(String clause, ArrayList<String> argList) {
        this.clause = clause;
        this.args = argList.toArray(new String[0]);
    }
}
