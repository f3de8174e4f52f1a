/*
 * An immutable question model whose hash is the SHA-256 of its normalized text, with helpers for
 * hashing, parsing update times and shuffling option order. The constructor trims the text and
 * applies NFKC before hashing, so texts that differ only in outer spacing or compatibility forms
 * share a hash. A null category, source or updated value becomes an empty string.
 */
package app.quiz;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class Question {
    public final String hash, text, category, source, updated;
    public final List<String> options; public final int answer; public final boolean deleted;

    public Question(String rawText, ArrayList<String> optionList, int answerIndex, String categoryText, String sourceText, String updatedText, boolean isDeleted) {
        text = Normalizer.normalize(rawText.trim(), Normalizer.Form.NFKC);
        hash = sha256Hex(text);
        // The list is copied and then wrapped, so later changes to optionList don't reach the
        // question.
        options = Collections.unmodifiableList(new ArrayList<>(optionList));
        answer = answerIndex; category = categoryText == null ? "" : categoryText.trim();
        source = sourceText == null ? "" : sourceText; updated = updatedText == null ? "" : updatedText; deleted = isDeleted;
    }

    /**
     * Trims and normalizes the text again, then returns 64 lowercase hex digits, two per digest
     * byte with the high nibble first.
     */
    public static String sha256Hex(String t) {
        try {
            String n = Normalizer.normalize(t.trim(), Normalizer.Form.NFKC);
            byte[] dg = MessageDigest.getInstance("SHA-256").digest(n.getBytes(StandardCharsets.UTF_8));
            char[] h = "0123456789abcdef".toCharArray(); char[] r = new char[dg.length * 2];
            for (int i = 0; i < dg.length; i++) {
                int v = dg[i] & 0xFF; r[i * 2] = h[v >>> 4]; r[i * 2 + 1] = h[v & 0xF];
            }
            return new String(r);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Tries an ISO instant, then an ISO date-time with offset, then three local patterns parsed
     * strictly in the Asia/Shanghai zone, where a date alone means its start of day. Null, empty
     * or unparsable text gives 0.
     */
    public static long parseTimeMillis(String v) {
        if (v == null || v.isEmpty()) return 0;
        try { return Instant.parse(v).toEpochMilli(); } catch (Exception ignored) { }
        try { return OffsetDateTime.parse(v).toInstant().toEpochMilli(); } catch (Exception ignored) { }
        for (String p : new String[]{"uuuu-M-d H:m:s", "uuuu-M-d HH:mm:ss", "uuuu-M-d"}) try {
            DateTimeFormatter f = DateTimeFormatter.ofPattern(p).withResolverStyle(ResolverStyle.STRICT);
            if (p.contains("H")) return LocalDateTime.parse(v, f).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
            return LocalDate.parse(v, f).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Returns a permutation of 0 to options.size()-1 shuffled with r; a question with no options
     * gives an empty array.
     */
    public final int[] shuffledOrder(Random r) {
        ArrayList<Integer> x = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) x.add(i); Collections.shuffle(x, r);
        return x.stream().mapToInt(Integer::intValue).toArray();
    }

}
