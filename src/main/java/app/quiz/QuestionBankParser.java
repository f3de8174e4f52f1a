/*
 * Parses and checks untrusted JSON for question banks, update manifests and share links, rejecting
 * bad input by exception or null. parseQuestionBank walks an object or array, passes each record
 * through addQuestion, and addQuestion collects them into a map keyed by question hash. That map
 * keeps one record per hash and feeds the ImportStats counters. validateImport then decides from
 * those counters whether a parsed bank may replace the current one. The manifest and URL helpers
 * share no state and can be called in any order.
 */
package app.quiz;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class QuestionBankParser {

    /**
     * Five groups of category names, a group per row.
     */
    public static final String[][] categories = {
            {"素问", "伦理", "sooon_ai", "ethics"},
            {"常识", "综合", "健康", "安全", "体育", "烹饪", "香水", "农业"},
            {"数学", "物理", "化学", "生物", "科学", "天文", "地理"},
            {"文学", "语言", "历史", "艺术", "文化", "经济", "法律", "哲学"},
            {"工业技术", "航空航天", "汽车", "计算机", "交通运输", "建筑", "军事"}
    };

    /**
     * Validates one raw question record and keeps it keyed by its hash; among records with the same
     * hash the one with the newest update time wins. Rejected records are counted as invalid.
     */
    public static void addQuestion(String q, Object rawQuestion, ImportStats stats, LinkedHashMap<String, Question> byHash) {
        // Question text must be non-blank and at most 4000 characters, and the record must be a
        // JSON object; anything else only bumps invalidCount.
        if (!(rawQuestion instanceof JSONObject) || q == null
                || q.trim().isEmpty() || q.length() > 4000) {
            stats.invalidCount++;
            return;
        }
        JSONObject object = (JSONObject) rawQuestion;
        Object raw = object.opt("deleted");
        // A record counts as deleted for a Boolean true, or for a value whose string form is "1"
        // or any casing of "true".
        boolean deleted = Boolean.TRUE.equals(raw) || "1".equals(String.valueOf(raw))
                || "true".equalsIgnoreCase(String.valueOf(raw));
        JSONArray arr = object.optJSONArray("options");
        ArrayList<String> opts = new ArrayList<>();
        Object answerValue = object.opt("answer");
        // The answer must be an integral Number: 2.5 gives intValue 2 but doubleValue 2.5, so the
        // equality fails; it must also index one of exactly 3 or 4 options.
        int ans = answerValue instanceof Number ? ((Number) answerValue).intValue() : -1;
        boolean ok = answerValue instanceof Number
                && ((Number) answerValue).doubleValue() == ans
                && arr != null
                && (arr.length() == 3 || arr.length() == 4)
                && ans >= 0 && ans < arr.length();
        // Each option must be a non-blank String of at most 2000 characters; a bad option clears
        // ok and is left out of opts.
        if (arr != null) for (int index = 0; index < arr.length(); index++) {
            Object option = arr.opt(index);
            if (!(option instanceof String) || ((String) option).trim().isEmpty()
                    || ((String) option).length() > 2000)
                ok = false;
            else opts.add((String) option);
        }
        // Duplicate option texts invalidate the record, since set size then falls below list size.
        if (new HashSet<>(opts).size() != opts.size())
            ok = false;
        // Deleted records are kept even when malformed, since their content is never shown.
        if (!deleted && (!ok || q.contains("打卡完成") || q.contains("导出解析")
                || q.contains("我有异议添加解析"))) {
            stats.invalidCount++;
            return;
        }
        // sourceId and updated_at fall back to source_id and updatedAt, then to the empty string.
        Question question = new Question(q, opts, ans,
                object.optString("type", ""),
                object.optString("sourceId", object.optString("source_id", "")),
                object.optString("updated_at", object.optString("updatedAt", "")),
                deleted);
        // When two records share a hash, the newer timestamp wins; on a tie the comparison is not
        // less-than, so the later record replaces the earlier one.
        Question current = byHash.get(question.hash);
        if (current != null && Question.parseTimeMillis(question.updated) < Question.parseTimeMillis(current.updated))
            return;
        // Replacing an existing key in a LinkedHashMap keeps that key's first insertion position,
        // so output order follows first appearance.
        byHash.put(question.hash, question);
    }

    /**
     * Only Integer or Long values pass, so 1.0 or "1" fails; the range is inclusive on both ends,
     * and a missing key makes get throw JSONException.
     */
    public static long readLongInRange(JSONObject object, String name, long min, long max) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw new IllegalArgumentException();
        long result = ((Number) value).longValue();
        if (result < min || result > max)
            throw new IllegalArgumentException();
        return result;
    }

    public static UpdateInfo parseUpdateManifest(String text) throws IOException {
        try {
            JSONObject object = new JSONObject(text);
            // schemaVersion must be exactly 1, and packageName must match the one fixed value.
            if (readLongInRange(object, "schemaVersion", 1, 1) != 1
                    || !"com.example.sooonpractice.lite".equals(object.get("packageName")))
                throw new IllegalArgumentException();
            int code = (int) readLongInRange(object, "versionCode", 1, Integer.MAX_VALUE);
            // minSdk must lie in 26..1000, and bytes must lie between 1 and 104857600 (100 MiB).
            int minimum = (int) readLongInRange(object, "minSdk", 26, 1000);
            long bytes = readLongInRange(object, "bytes", 1, 100L * 1024L * 1024L);
            Object nameObject = object.get("versionName");
            if (!(nameObject instanceof String))
                throw new IllegalArgumentException();
            String name = (String) nameObject;
            Object digestObject = object.get("sha256");
            if (!(digestObject instanceof String))
                throw new IllegalArgumentException();
            String digest = (String) digestObject;
            Object urlObject = object.get("apkUrl");
            if (!(urlObject instanceof String))
                throw new IllegalArgumentException();
            String url = (String) urlObject;
            // versionName needs three numeric parts with an optional hyphen suffix, such as
            // 1.2.3-beta.1, in at most 48 characters. The digest must be 64 lowercase hex
            // characters, and the URL must sit under the fixed prefix with the required file-name
            // pattern. The URL must also equal its normalized ASCII form, so dot segments or
            // non-ASCII characters fail.
            if (!name.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?")
                    || name.length() > 48 || !digest.matches("[a-f0-9]{64}")
                    || !url.startsWith("https://updates.example/beta/quiz-battle/lite/")
                    || !url.substring("https://updates.example/beta/quiz-battle/lite/".length())
                    .matches("sooon-practice-lite-[A-Za-z0-9.-]+-release\\.apk")
                    || !URI.create(url).normalize().toASCIIString().equals(url))
                throw new IllegalArgumentException();
            return new UpdateInfo(code, minimum, name, url, digest, bytes);
        } catch (Exception exception) {
            throw new IOException("更新清单无效，请稍后重试", exception);
        }
    }

    /** Parses a question bank given either as an object keyed by question text or as an array of records. */
    public static ImportStats parseQuestionBank(String text) throws JSONException {
        // nextValue reads only the first JSON value, and its type picks the branch below.
        Object root = new JSONTokener(text).nextValue();
        ImportStats stats = new ImportStats();
        LinkedHashMap<String, Question> byHash = new LinkedHashMap<>();
        if (root instanceof JSONObject) {
            JSONObject object = (JSONObject) root;
            Iterator<String> keys = object.keys();
            int processed = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // The object form counts keys as it iterates and fails on key 100001; the array
                // form checks its length before any record is processed.
                if (++processed > 100000)
                    throw new JSONException("题库超过条数上限");
                addQuestion(key, object.opt(key), stats, byHash);
            }
        } else if (root instanceof JSONArray) {
            JSONArray array = (JSONArray) root;
            if (array.length() > 100000)
                throw new JSONException("题库超过条数上限");
            for (int index = 0; index < array.length(); index++) {
                Object value = array.opt(index);
                // In array form the text comes from each record's question field; a non-object
                // element gets empty text and is counted invalid by addQuestion.
                String key = value instanceof JSONObject ? ((JSONObject) value).optString("question", "") : "";
                addQuestion(key, value, stats, byHash);
            }
        } else {
            throw new JSONException("预期题库JSON对象或数组，不是网页/清单");
        }
        stats.items.addAll(byHash.values());
        // deletedCount counts the deleted-flagged questions among the kept items, which
        // validateImport subtracts to get the active count.
        for (Question question : stats.items)
            if (question.deleted)
                stats.deletedCount++;
        return stats;
    }

    /** Turns a bare UUID into a base-62 share link; otherwise accepts only an https URL without user info. */
    public static String normalizeShareUrl(String value) {
        if (value == null)
            return null;
        value = value.trim();
        // The UUID is read as one hex number and written in base 62, least significant digit
        // first, then reversed. For example, 00000000-0000-0000-0000-00000000003e is 62, giving
        // remainder 0 then quotient 1, so the code is "10". The pattern ignores case and
        // BigInteger parses either case.
        if (value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            BigInteger number = new BigInteger(value.replace("-", ""), 16);
            BigInteger base = BigInteger.valueOf(62);
            StringBuilder code = new StringBuilder();
            do {
                BigInteger[] parts = number.divideAndRemainder(base);
                code.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                        .charAt(parts[1].intValue()));
                number = parts[0];
            } while (number.signum() > 0);
            return "https://sooon.ai/p/s/" + code.reverse();
        }
        try {
            // Any other input is accepted only as an https URL with a host and no user info; bad
            // syntax and other schemes both give null.
            URI uri = URI.create(value);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null)
                return uri.toString();
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Unlike normalizeShareUrl, this also rejects a fragment, and it throws rather than returning
     * null; URI.create throws IllegalArgumentException on bad syntax.
     */
    public static URI requireHttpsUrl(String url) {
        URI uri = URI.create(url.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("请提供无账号密码、无片段的 HTTPS qb.json 地址");
        return uri;
    }

    public static void validateImport(ImportStats stats) {
        // At least 100 non-deleted questions must remain after parsing, or the old bank is kept.
        int activeItems = stats.items.size() - stats.deletedCount;
        if (activeItems < 100)
            throw new IllegalArgumentException("有效题目不足100条，保留旧题库");
        // Invalid records may make up 5% of all records, but never fewer than 20 are allowed. For
        // example, 1000 kept and 60 invalid gives max(20, 1060/20) = 53, so the import is refused.
        int allowed = Math.max(20, (stats.items.size() + stats.invalidCount) / 20);
        if (stats.invalidCount > allowed)
            throw new IllegalArgumentException("异常题目比例超过5%，拒绝替换");
    }

}
