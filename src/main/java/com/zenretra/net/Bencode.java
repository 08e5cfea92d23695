/*
 * Decodes bencoded bytes into Java objects and encodes such objects back: Long for integers,
 * byte[] for strings, List for lists, and a LinkedHashMap with UTF-8 String keys for dictionaries.
 * Decoding is a recursive descent over one buffer with a shared cursor. value() looks at the byte
 * under the cursor and dispatches, and each reader moves the cursor just past what it consumed.
 * parse wraps any failure in one RuntimeException. encode walks a value recursively, also accepts
 * String and Integer, and writes dictionary entries in the map's own order.
 */
package com.zenretra.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal bencode decoder: dict, list, int, string (byte[]). */
public final class Bencode {
    private byte[] buf;
    /**
     * Index of the next unread byte; every reader leaves it just past its own token.
     */
    private int pos;

    private Bencode(byte[] b) { this.buf = b; }

    public static Object parse(byte[] data) {
        Bencode p = new Bencode(data);
        try { return p.value(); } catch (Exception e) { throw new RuntimeException("bencode parse error", e); }
    }

    private Object value() {
        if (pos >= buf.length) throw new IllegalStateException("eof");
        // The mask maps the signed byte into 0..255 before the character tests.
        char c = (char)(buf[pos] & 0xFF);
        if (c == 'i') return number();
        if (c == 'l') return list();
        if (c == 'd') return dict();
        if (c >= '0' && c <= '9') return bytes();
        throw new IllegalStateException("bad token " + c + " @" + pos);
    }

    private Object number() {
        // For "i42e" at pos, e is pos+3, so the text between is "42"; an empty or non-numeric body
        // makes Long.parseLong throw.
        int e = indexOf('e', pos);
        String s = new String(buf, pos + 1, e - pos - 1, StandardCharsets.US_ASCII);
        pos = e + 1;
        return Long.parseLong(s);
    }

    private byte[] bytes() {
        int colon = indexOf(':', pos);
        // For "4:spam" at pos, colon is pos+1, len is 4, start is pos+2, and pos ends at pos+6.
        int len = Integer.parseInt(new String(buf, pos, colon - pos, StandardCharsets.US_ASCII));
        int start = colon + 1;
        // A length past the end of the data is refused before anything is allocated.
        if (len < 0 || len > buf.length - start) throw new IllegalStateException("bad length " + len);
        pos = start + len;
        byte[] out = new byte[len];
        System.arraycopy(buf, start, out, 0, len);
        return out;
    }

    private List<Object> list() {
        pos++; // 'l'
        List<Object> out = new ArrayList<>();
        while (pos < buf.length && buf[pos] != 'e') out.add(value());
        // Steps over the closing 'e'.
        pos++;
        return out;
    }

    private Map<String, Object> dict() {
        pos++; // 'd'
        Map<String, Object> out = new LinkedHashMap<>();
        while (pos < buf.length && buf[pos] != 'e') {
            // Keys are read as strings directly, so a key in any other form fails when its length
            // prefix is parsed.
            byte[] k = bytes();
            String key = new String(k, StandardCharsets.UTF_8);
            // If a key repeats, the later value replaces the earlier one.
            out.put(key, value());
        }
        pos++;
        return out;
    }

    private int indexOf(char ch, int from) {
        // Compares raw bytes from the given index onward; reaching the end without a match throws.
        for (int i = from; i < buf.length; i++) if (buf[i] == (byte) ch) return i;
        throw new IllegalStateException("missing " + ch);
    }

    /** Encode a value back to bencode bytes. */
    public static byte[] encode(Object o) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        write(o, bo);
        return bo.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object o, ByteArrayOutputStream bo) {
        try {
            if (o instanceof Long) {
                bo.write('i');
                // Written in decimal with a leading minus for negatives, so -3 becomes "i-3e".
                bo.write(String.valueOf(o).getBytes(StandardCharsets.US_ASCII));
                bo.write('e');
            } else if (o instanceof byte[]) {
                byte[] b = (byte[]) o;
                bo.write(String.valueOf(b.length).getBytes(StandardCharsets.US_ASCII));
                bo.write(':');
                bo.write(b);
            } else if (o instanceof String) {
                // The length prefix counts UTF-8 bytes, not chars: "é" is written as "2:" followed
                // by two bytes.
                byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
                bo.write(String.valueOf(b.length).getBytes(StandardCharsets.US_ASCII));
                bo.write(':');
                bo.write(b);
            } else if (o instanceof List) {
                bo.write('l');
                for (Object x : (List<?>) o) write(x, bo);
                bo.write('e');
            } else if (o instanceof Map) {
                bo.write('d');
                // Entries go out in the map's iteration order without sorting, so a map from parse
                // keeps its input order.
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    write(e.getKey(), bo);
                    write(e.getValue(), bo);
                }
                bo.write('e');
            } else if (o instanceof Integer) {
                // Widened to long and written exactly as a Long.
                write((long)(Integer) o, bo);
            } else {
                // A null value throws NullPointerException here instead, from getClass.
                throw new IllegalArgumentException("unsupported " + o.getClass());
            }
        } catch (IOException e) { throw new RuntimeException(e); }
    }
}
