/*
 * Rewrites backslash escapes as the characters they stand for in one pass, copying all other
 * characters unchanged.
 */
package textutil;

/**
 * Turns the escapes of JSON and resource strings back into characters: \n, \t, \", \', \\ and
 * \\uXXXX.
 */
public class Unescaper {

    public static String unescape(String text) {
        // Null, or text with no backslash, is returned as the same object.
        if (text == null || text.indexOf('\\') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    // Needs four characters after the u; if they are missing or do not parse as
                    // hex, the backslash and u are kept literally.
                    if (i + 4 < text.length()) {
                        try {
                            sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    sb.append("\\u");
                    break;
                // Any other escaped character is kept without its backslash, so \" gives a quote
                // and \\ gives one backslash.
                default:
                    sb.append(next);
            }
        }
        return sb.toString();
    }
}
