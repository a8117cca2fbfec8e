package com.aldatra.app;

/**
 * Base64 файла со страницы: точная длина, лимит по памяти и декодирование
 * прямо из строки, без её копии.
 */
final class Base64Data {
    private Base64Data() {
    }

    /** Значение символа base64 (и URL-safe -, _), -1 — не base64. */
    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+' || c == '-') return 62;
        if (c == '/' || c == '_') return 63;
        return -1;
    }

    private static boolean space(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * Сколько байт даст текст с позиции start; пробелы и переводы строк
     * пропускаются, "=" — только в конце и не больше двух. -1 — не base64.
     */
    static long decodedLength(String text, int start) {
        long digits = 0;
        int padding = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (space(c)) continue;
            if (c == '=') {
                padding++;
            } else if (padding > 0 || value(c) < 0) {
                return -1;
            } else {
                digits++;
            }
        }
        if (padding > 2 || digits % 4 == 1) return -1;
        if (padding > 0 && (digits + padding) % 4 != 0) return -1;
        return digits / 4 * 3 + (digits % 4 == 0 ? 0 : digits % 4 - 1);
    }

    /** Сколько можно раскодировать при свободной куче freeHeap: половину, не больше cap. */
    static long limit(long freeHeap, long cap) {
        return Math.max(0, Math.min(cap, freeHeap / 2));
    }

    /** Ровно length байт с позиции start (текст проверен decodedLength). */
    static byte[] decode(String text, int start, int length) {
        byte[] out = new byte[length];
        int bits = 0;
        int count = 0;
        int at = 0;
        for (int i = start; i < text.length() && at < length; i++) {
            int v = value(text.charAt(i));
            if (v < 0) continue;
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[at++] = (byte) (bits >> count);
            }
        }
        return out;
    }
}
