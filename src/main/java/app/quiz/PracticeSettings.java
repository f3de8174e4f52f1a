/*
 * Holds the practice filter and sort choices, and reads and writes them as JSON with every field
 * clamped to a fixed range. buildWhere turns the filters into an SQL condition plus arguments. The
 * condition refers to the aliases q for questions and s for stats, so the caller's query must join
 * those tables under these names.
 */
package app.quiz;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeSettings {
    public static final String[] STATES = {"全部", "未做", "做过", "错题"};
    public static final String[] ORDERS = {"随机", "最新优先", "最久未练", "错误较多", "用时较长"};

    public String state = "全部", order = "随机", keyword = "";
    public final ArrayList<String> categories = new ArrayList<>();
    public boolean favorite;
    public int days = 0, accuracy = -1;

    /**
     * Unknown state or order values keep their defaults. If the JSON fails to parse, the fields
     * set so far are kept and the rest stay at their defaults.
     */
    public static PracticeSettings fromJson(String text) {
        PracticeSettings s = new PracticeSettings();
        try {
            JSONObject o = new JSONObject(text);
            if (Arrays.asList(STATES).contains(o.optString("state"))) s.state = o.getString("state");
            if (Arrays.asList(ORDERS).contains(o.optString("order"))) s.order = o.getString("order");
            s.keyword = o.optString("keyword", "");
            if (s.keyword.length() > 512) s.keyword = s.keyword.substring(0, 512);
            s.favorite = o.optBoolean("favorite");
            // For example, 5000 days becomes 3650 and -3 becomes 0. An accuracy of -7 becomes -1,
            // which disables that filter.
            s.days = Math.max(0, Math.min(3650, o.optInt("days")));
            s.accuracy = Math.max(-1, Math.min(100, o.optInt("accuracy", -1)));
            JSONArray a = o.optJSONArray("categories");
            // At most the first 200 entries are read. Names longer than 120 characters are
            // dropped, and so are duplicates.
            if (a != null) for (int i = 0; i < Math.min(200, a.length()); i++) {
                String name = a.optString(i);
                if (name.length() <= 120 && !s.categories.contains(name)) s.categories.add(name);
            }
        } catch (JSONException ignored) {
        }
        return s;
    }

    public String toJson() {
        try {
            ArrayList<String> sorted = new ArrayList<>(categories);
            // Sorting means the same set of categories always produces the same JSON text.
            Collections.sort(sorted);
            return new JSONObject().put("state", state).put("order", order).put("keyword", keyword).put("favorite", favorite).put("days", days).put("accuracy", accuracy).put("categories", new JSONArray(sorted)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public WhereClause buildWhere() {
        StringBuilder q = new StringBuilder("q.deleted=0");
        ArrayList<String> a = new ArrayList<>();
        // coalesce lets questions without any stats row count as not attempted.
        if (state.equals("未做")) q.append(" AND coalesce(s.attempts,0)=0");
        if (state.equals("做过")) q.append(" AND s.attempts>0");
        if (state.equals("错题")) q.append(" AND s.wrong>0");
        if (favorite) q.append(" AND s.favorite=1");
        if (!categories.isEmpty()) {
            q.append(" AND q.category IN (");
            for (int i = 0; i < categories.size(); i++) {
                if (i > 0) q.append(',');
                q.append('?');
                a.add(categories.get(i));
            }
            q.append(')');
        }
        if (!keyword.isEmpty()) {
            q.append(" AND instr(q.text,?)>0");
            a.add(keyword);
        }
        if (days > 0) {
            q.append(" AND q.updated_ms>=?");
            // The cut-off is local midnight (days-1) days ago, so 1 means since the start of today
            // and 7 covers today plus the six days before it.
            a.add(Long.toString(LocalDate.now().minusDays(days - 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        }
        if (accuracy >= 0) {
            // Questions that were never attempted are excluded. For example, 3 correct of 4 gives
            // 75, which passes an accuracy filter of 80.
            q.append(" AND s.attempts>0 AND (100.0*s.correct/s.attempts)<=CAST(? AS INTEGER)");
            a.add(Integer.toString(accuracy));
        }
        return new WhereClause(q.toString(), a);
    }
}
