package com.dravenix.rtk.bridge;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Text conversions for the terminal views: hex dumps, hex input, caret notation of control
 * characters and printable-ASCII views of raw bytes.
 */
public final class TextUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private TextUtil() {
    }

    /** Upper-case hex bytes separated by single spaces, e.g. "B5 62 0D". */
    public static String toHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder(buf.length * 3);
        toHexString(sb, buf);
        return sb.toString();
    }

    /**
     * Appends the bytes as upper-case hex pairs, each separated from the text before it by one
     * space unless that text is empty or ends in a space or newline.
     */
    public static void toHexString(StringBuilder sb, byte[] buf) {
        for (byte b : buf) {
            int length = sb.length();
            if (length > 0 && sb.charAt(length - 1) != ' ' && sb.charAt(length - 1) != '\n') {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
    }

    /**
     * Reads the hex digits of the text in pairs; every other character is a separator. A lone
     * last digit becomes a byte of its own, so "ABC" gives AB 0C.
     */
    public static byte[] fromHexString(CharSequence s) {
        byte[] digits = new byte[s.length()];
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            int value = hexValue(s.charAt(i));
            if (value >= 0) {
                digits[count++] = (byte) value;
            }
        }
        byte[] out = new byte[(count + 1) / 2];
        for (int i = 0; i + 1 < count; i += 2) {
            out[i / 2] = (byte) ((digits[i] << 4) | digits[i + 1]);
        }
        if (count % 2 == 1) {
            out[out.length - 1] = digits[count - 1];
        }
        return out;
    }

    /** 0..15 for an ASCII hex digit, otherwise -1. */
    private static int hexValue(char c) {
        return c < 128 ? Character.digit(c, 16) : -1;
    }

    /**
     * Shows control characters in caret notation, e.g. CR as "^M" and DEL as "^?". With
     * keepNewline, '\n' stays a line break.
     */
    public static CharSequence toCaretString(CharSequence s, boolean keepNewline) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' && keepNewline) {
                sb.append(c);
            } else if (c < 32) {
                sb.append('^').append((char) (c + 64));
            } else if (c == 127) {
                sb.append("^?");
            } else {
                sb.append(c);
            }
        }
        return sb;
    }

    /** Printable ASCII, CR and LF as they are; every other byte as '.'. */
    public static String toAsciiDotString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = offset; i < offset + length; i++) {
            int c = data[i] & 0xFF;
            sb.append((c >= 32 && c < 127) || c == '\r' || c == '\n' ? (char) c : '.');
        }
        return sb.toString();
    }

    /**
     * While enabled, keeps the view's text as upper-case hex pairs separated by spaces, dropping
     * every other character as it is typed.
     */
    public static class HexWatcher implements TextWatcher {
        private final TextView view;
        private boolean enabled;
        private boolean formatting;

        public HexWatcher(TextView view) {
            this.view = view;
        }

        public void enable(boolean enable) {
            enabled = enable;
            if (enable) {
                afterTextChanged(view.getEditableText());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!enabled || formatting || s == null) {
                return;
            }
            StringBuilder sb = new StringBuilder(s.length());
            int digits = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = Character.toUpperCase(s.charAt(i));
                if (hexValue(c) < 0) {
                    continue;
                }
                if (digits > 0 && digits % 2 == 0) {
                    sb.append(' ');
                }
                sb.append(c);
                digits++;
            }
            if (!sb.toString().equals(s.toString())) {
                formatting = true;
                s.replace(0, s.length(), sb);
                formatting = false;
            }
        }
    }
}
