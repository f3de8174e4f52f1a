/*
 * Plain JUnit tests for the static helpers of QuestionBankParser and Question; none of them touch
 * Android. The record and bank helpers build question-bank JSON as text, and parseQuestionBank
 * turns it into ImportStats, which validateImport then accepts or refuses. Each manifest test
 * starts from one valid manifest, changes a single field, and expects the same IOException
 * message.
 */
package app.quiz;

import static org.junit.Assert.*;

import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The bank parser, the import check, the update manifest's checks and the address checks. */
public class QuestionBankParserTest {
    /**
     * The extra text is appended as-is inside the object, so it must start with a comma.
     */
    static String record(String question, String options, Object answer, String extra) {
        return "{\"question\":\"" + question + "\",\"options\":" + options + ",\"answer\":" + answer + extra + "}";
    }

    /**
     * Records are laid out in index order. The first deleted records are marked deleted, the next
     * active ones are valid with answer 1, and the rest get answer 3, which is out of range for
     * three options. For example, bank(100, 20, 5) gives 5 deleted, 100 valid and 20 invalid
     * records.
     */
    static ImportStats bank(int active, int invalid, int deleted) throws JSONException {
        StringBuilder text = new StringBuilder("[");
        for (int index = 0; index < active + invalid + deleted; index++)
            text.append(index == 0 ? "" : ",").append(record("题" + index, "[\"甲\",\"乙\",\"丙\"]",
                    index < active + deleted ? "1" : "3", index < deleted ? ",\"deleted\":1" : ""));
        return QuestionBankParser.parseQuestionBank(text.append("]").toString());
    }

    @Test
    public void recordsAreCheckedAndTheNewestOfOneTextIsKept() throws Exception {
        // The second record trims to the same text as the first but has an older stamp, so it is
        // dropped without counting as invalid. The deleted record is kept even though its options
        // and answer are malformed, and a string TRUE is accepted as its deleted flag.
        ImportStats stats = QuestionBankParser.parseQuestionBank("["
                + record("好题", "[\"甲\",\"乙\",\"丙\"]", 2, ",\"type\":\"数学\",\"updated_at\":\"2024-01-02\"")
                + "," + record(" 好题 ", "[\"丁\",\"乙\",\"丙\"]", 0, ",\"updatedAt\":\"2024-01-01\"")
                + "," + record("小数答案", "[\"甲\",\"乙\",\"丙\"]", 1.5, "")
                + "," + record("答案越界", "[\"甲\",\"乙\",\"丙\"]", 3, "")
                + "," + record("两个选项", "[\"甲\",\"乙\"]", 0, "")
                + "," + record("重复选项", "[\"甲\",\"甲\",\"丙\"]", 0, "")
                + "," + record("空白选项", "[\"甲\",\" \",\"丙\"]", 0, "")
                + "," + record("今日打卡完成", "[\"甲\",\"乙\",\"丙\"]", 0, "")
                + "," + record("已删坏题", "[]", "\"x\"", ",\"deleted\":\"TRUE\"")
                + ",7]");
        // Seven records are counted invalid: the fractional answer, the out-of-range answer, the
        // two-option record, the duplicate options, the blank option, the 今日打卡完成 record and the
        // bare number 7.
        assertEquals(7, stats.invalidCount);
        assertEquals(2, stats.items.size());
        assertEquals(1, stats.deletedCount);
        Question kept = stats.items.get(0);
        assertEquals("好题", kept.text);
        assertEquals(2, kept.answer);
        // The type key of the newer record becomes the category.
        assertEquals("数学", kept.category);
        assertTrue(stats.items.get(1).deleted);
        // The first two strings carry no zone and are read eight hours ahead of UTC, so they match
        // the third, which is given in UTC. An impossible day yields 0.
        assertEquals(1704124800000L, Question.parseTimeMillis("2024-01-02"));
        assertEquals(1704135845000L, Question.parseTimeMillis("2024-1-2 3:4:5"));
        assertEquals(1704135845000L, Question.parseTimeMillis("2024-01-01T19:04:05Z"));
        assertEquals(0, Question.parseTimeMillis("2024-02-30"));

        // In the keyed form, the key is the question text and source_id fills source. The empty
        // key with an empty body counts as one invalid record.
        ImportStats keyed = QuestionBankParser.parseQuestionBank(
                "{\"键为题目\":{\"options\":[\"甲\",\"乙\",\"丙\",\"丁\"],\"answer\":3,\"source_id\":\"s1\"},\"\":{}}");
        assertEquals("键为题目", keyed.items.get(0).text);
        assertEquals("s1", keyed.items.get(0).source);
        assertEquals(1, keyed.invalidCount);

        // A JSON string that is neither an object nor an array is refused with a JSONException and
        // not treated as a bank.
        try {
            QuestionBankParser.parseQuestionBank("\"<html>\"");
            fail();
        } catch (JSONException expected) {
            assertEquals("预期题库JSON对象或数组，不是网页/清单", expected.getMessage());
        }
    }

    @Test
    public void importNeedsHundredActiveQuestionsAndFewInvalidOnes() throws Exception {
        // Deleted records do not count towards the hundred, which is why bank(99, 0, 5) fails. At
        // 100 active, 20 invalid records pass and 21 fail; at 600 active, 31 pass and 33 fail.
        QuestionBankParser.validateImport(bank(100, 20, 5));
        QuestionBankParser.validateImport(bank(600, 31, 0));
        for (ImportStats refused : new ImportStats[] {bank(99, 0, 5), bank(100, 21, 0), bank(600, 33, 0)})
            try {
                QuestionBankParser.validateImport(refused);
                fail();
            } catch (IllegalArgumentException expected) {
                // Only the 99/0/5 case has fewer than 110 items and no invalid records (104 items,
                // 0 invalid), so only it expects the shortage message. The other two expect the
                // ratio message.
                assertTrue(expected.getMessage().startsWith(refused.items.size() < 110 && refused.invalidCount == 0
                        ? "有效题目不足100条" : "异常题目比例超过5%"));
            }
    }

    @Test
    public void updateManifestFieldsAreChecked() throws Exception {
        JSONObject good = new JSONObject().put("schemaVersion", 1).put("packageName", "com.example.sooonpractice.lite")
                .put("versionCode", 10).put("versionName", "0.2.8-beta.1").put("minSdk", 26).put("bytes", 1024)
                .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .put("apkUrl", "https://updates.example/beta/quiz-battle/lite/sooon-practice-lite-0.2.8-release.apk");
        UpdateInfo info = QuestionBankParser.parseUpdateManifest(good.toString());
        assertEquals(10, info.versionCode);
        assertEquals("0.2.8-beta.1", info.versionName);
        // Each row breaks one field. The versionCode is given as a string, the minSdk of 25 is
        // below the valid 26, and the byte count is one over 104857600 (100 × 1024 × 1024). The
        // sha256 is too short and uppercase, one apkUrl names another file, and the other contains
        // a parent-directory segment.
        Object[][] bad = {{"schemaVersion", 2}, {"packageName", "other"}, {"versionCode", "10"}, {"minSdk", 25},
                {"bytes", 104857601L}, {"versionName", "0.2"}, {"sha256", "ABC"},
                {"apkUrl", "https://updates.example/beta/quiz-battle/lite/other.apk"},
                {"apkUrl", "https://updates.example/beta/quiz-battle/lite/../lite/sooon-practice-lite-1-release.apk"}};
        for (Object[] field : bad)
            try {
                // A fresh copy of the good manifest is made for each row, so only one field
                // differs at a time.
                QuestionBankParser.parseUpdateManifest(new JSONObject(good.toString()).put((String) field[0], field[1]).toString());
                fail(field[0] + " " + field[1]);
            } catch (IOException expected) {
                assertEquals("更新清单无效，请稍后重试", expected.getMessage());
            }
    }

    @Test
    public void shareAndBankAddressesMustBeHttpsWithoutUserInfo() {
        // A padded identifier is trimmed and turned into a share link, while an https link keeps
        // its fragment. Plain http and links with user info give null rather than an exception.
        assertEquals("https://sooon.ai/p/s/10", QuestionBankParser.normalizeShareUrl(" 00000000-0000-0000-0000-00000000003E "));
        assertEquals("https://a.example/x#y", QuestionBankParser.normalizeShareUrl("https://a.example/x#y"));
        assertNull(QuestionBankParser.normalizeShareUrl("http://a.example/x"));
        assertNull(QuestionBankParser.normalizeShareUrl("https://u:p@a.example/x"));
        // Surrounding spaces are trimmed before the check. Unlike share links, bank addresses may
        // not carry a fragment.
        assertEquals("a.example", QuestionBankParser.requireHttpsUrl(" https://a.example/qb.json ").getHost());
        for (String refused : new String[] {"https://a.example/qb.json#top", "ftp://a.example/qb.json", "https://u@a.example/"})
            try {
                QuestionBankParser.requireHttpsUrl(refused);
                fail(refused);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("请提供无账号密码"));
            }
    }
}
