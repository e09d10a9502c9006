/*
 * Converts between JSON text and Java maps, lists, strings, numbers, booleans and null. parse runs
 * Parser, a recursive-descent reader whose methods share one position: value picks object, array,
 * string, a literal or number from the next character, each of those consumes exactly its own
 * token, and space skips whitespace between tokens. stringify walks a value with write, recursing
 * into maps and iterables and escaping text with quote. obj, arr, str, bool, integer and lng read
 * parsed values and return an empty or fallback value instead of throwing when the type does not
 * match.
 */
package ralnerex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer. Objects parse to LinkedHashMap, arrays to ArrayList, integral
 * numbers to Long (Double when they exceed 64 bits or carry a fraction or exponent). Output is
 * compact, and non-ASCII text is written as is.
 */
public final class Json {
    private Json() {}

    /** Malformed input throws IllegalArgumentException. */
    public static Object parse(String text) {
        Parser parser = new Parser(text);
        parser.space();
        Object value = parser.value();
        parser.space();
        // Whitespace may surround the value but nothing else may follow: "1 2" throws at position
        // 2.
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing text");
        return value;
    }

    public static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /** The same map when value is one, otherwise a new empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object value) {
        // The map is returned as is, not copied, so changes to it change the parsed value.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** The same list when value is one, otherwise a new empty list. */
    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    public static String str(Object value) { return str(value, null); }

    /** Numbers and booleans give their text; anything else that is not a string gives fallback. */
    public static String str(Object value, String fallback) {
        if (value instanceof String s) return s;
        // For example Long 5 gives "5" and true gives "true"; maps, lists and null give fallback.
        return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : fallback;
    }

    public static boolean bool(Object value, boolean fallback) { return value instanceof Boolean b ? b : fallback; }

    /**
     * intValue narrows: a Double 2.9 gives 2, and a Long outside the int range keeps only its low
     * 32 bits.
     */
    public static int integer(Object value, int fallback) { return value instanceof Number n ? n.intValue() : fallback; }

    public static long lng(Object value, long fallback) { return value instanceof Number n ? n.longValue() : fallback; }

    private static void write(StringBuilder out, Object value) {
        if (value == null) out.append("null");
        else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys of any type are written through String.valueOf, so a null key becomes
                // "null".
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Integral values of magnitude below 1e15 are written without a decimal point; NaN and infinity
            // have no JSON form, so they are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
            else out.append(d);
        } else if (value instanceof Number || value instanceof Boolean) out.append(value);
        else quote(out, value.toString());
    }

    /** Escapes quote, backslash and control characters only. */
    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            // Null text fails with the same exception type as malformed text.
            if (s == null) throw new IllegalArgumentException("No JSON text");
            this.s = s;
        }

        IllegalArgumentException error(String message) {
            // The position is the index reached when the error was found.
            return new IllegalArgumentException(message + " at position " + pos);
        }

        void space() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        char next() {
            // Consumes one character; running out of text is an error rather than a sentinel.
            if (pos >= s.length()) throw error("Unexpected end of JSON");
            return s.charAt(pos++);
        }

        void expect(String word) {
            // Matches the whole word at pos, so "tru" or "nul" fails; pos only moves on success.
            if (!s.startsWith(word, pos)) throw error("Invalid JSON value");
            pos += word.length();
        }

        Object value() {
            if (pos >= s.length()) throw error("Unexpected end of JSON");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                // Anything else is tried as a number, so a stray letter fails there with Invalid
                // number.
                default: return number();
            }
        }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            space();
            // Only an immediate '}' gives an empty object; after a comma the loop needs a key, so
            // {"a":1,} fails.
            if (pos < s.length() && s.charAt(pos) == '}') { pos++; return map; }
            while (true) {
                space();
                if (pos >= s.length() || s.charAt(pos) != '"') throw error("Expected a property name");
                String key = string();
                space();
                if (next() != ':') throw error("Expected ':'");
                space();
                // A repeated key keeps its first position in the map but takes the last value.
                map.put(key, value());
                space();
                char c = next();
                if (c == '}') return map;
                if (c != ',') throw error("Expected ',' or '}'");
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            space();
            // After a comma value() must succeed, so [1,] fails as an invalid number.
            if (pos < s.length() && s.charAt(pos) == ']') { pos++; return list; }
            while (true) {
                space();
                list.add(value());
                space();
                char c = next();
                if (c == ']') return list;
                if (c != ',') throw error("Expected ',' or ']'");
            }
        }

        String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return out.toString();
                // Raw control characters must be escaped inside strings.
                if (c < 0x20) throw error("Control character in string");
                if (c != '\\') { out.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("Bad unicode escape");
                        // Four hex digits give one UTF-16 unit; a surrogate pair written as two
                        // escapes joins up in the builder.
                        try { out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); }
                        catch (NumberFormatException bad) { throw error("Bad unicode escape"); }
                        pos += 4;
                    }
                    default -> throw error("Bad escape");
                }
            }
        }

        boolean digit() { return pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9'; }

        Number number() {
            int start = pos;
            if (pos < s.length() && s.charAt(pos) == '-') pos++;
            int digits = pos;
            while (digit()) pos++;
            // No digits, as in "-", or a leading zero followed by more digits, as in "01", is
            // rejected; "0" and "-0" pass.
            if (pos == digits || s.charAt(digits) == '0' && pos - digits > 1) throw error("Invalid number");
            boolean integral = true;
            if (pos < s.length() && s.charAt(pos) == '.') {
                integral = false;
                int fraction = ++pos;
                while (digit()) pos++;
                // A dot needs at least one digit after it, so "1." is rejected.
                if (pos == fraction) throw error("Invalid number");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                integral = false;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                int exponent = pos;
                while (digit()) pos++;
                // An exponent needs digits after the optional sign, so "1e" and "1e+" are
                // rejected.
                if (pos == exponent) throw error("Invalid number");
            }
            String text = s.substring(start, pos);
            // Integers that overflow a long, such as 9223372036854775808, fall through to Double.
            if (integral) try { return Long.parseLong(text); } catch (NumberFormatException tooLarge) {}
            return Double.parseDouble(text);
        }
    }
}
