package melvebex;

public final class DNParser {

    private static final String ERROR_PARSE_ERROR = "Failed to parse DN";

    private final char[] chars;
    private int pos;

    /**
     * Initializes the DNParser instance to the DN to parse.
     *
     * @param dn the dn to parse, non-null.
     */
    public DNParser(String dn) {
        chars = dn.toCharArray();
    }

    /**
     * Retrieves the DN attribute value for the given DN.
     *
     * @param attribute the attribute to find.
     * @return the value for the first occurrence of the given attribute or
     * null if the attribute was not found or the DN could not be parsed.
     */
    public String get(String attribute) {
        try {
            return find(attribute);
        } catch (Exception e) {
            return null;
        }
    }

    private String find(String attribute) throws Exception {
        if (null == attribute) {
            return null;
        }
        pos = 0;
        // Each pass reads one "type=value" pair and stops at the first type that matches exactly,
        // case included.
        while (true) {
            // skip leading whitespace
            while ((pos < chars.length) && (chars[pos] == ' ')) {
                ++pos;
            }
            // Empty or all-blank input, or trailing blanks after a separator, end here with null.
            if (pos >= chars.length) {
                return null;
            }

            // compare attribute type with provided attribute
            String attType = nextAT();
            // parse optional whitespaces
            while (pos < chars.length && (chars[pos] == ' ')) {
                ++pos;
            }
            // A type with "=" and nothing after it, as in "CN=", yields an empty string for a
            // match.
            if (pos >= chars.length) {
                if (attribute.equals(attType)) {
                    return "";
                }
                return null;
            }
            
            String attValue;
            if (chars[pos] == '"') {
                attValue = quotedAV();
            } else {
                attValue = escapedAV();
            }

            // The value is returned raw: quotes are stripped but backslash escapes stay in, and an
            // unquoted value keeps its trailing blanks.
            if (attribute.equals(attType)) {
                return attValue;
            }

            while ((pos < chars.length) && (chars[pos] == ' ')) {
                ++pos;
            }
            if (pos >= chars.length) { // no more attributes
                return null;
            }
            // Both comma and semicolon separate pairs; any other character after a quoted value
            // fails the parse.
            if ((chars[pos] == ',') || (chars[pos] == ';')) { // next
            } else {
                throw new Exception(ERROR_PARSE_ERROR);
            }
            ++pos;
        }
    }

    /*
     * Returns the parsed attribute type.
     */
    private String nextAT() throws Exception {
        // The type ends at "=" or a blank, and blanks may sit between the type and "=".
        int beg = pos;
        while ((pos < chars.length) && (chars[pos] != '=') && (chars[pos] != ' ')) {
            ++pos;
        }
        
        if (pos >= chars.length) {
            throw new Exception(ERROR_PARSE_ERROR);
        }
        
        int end = pos;
        // An empty type, as in "=x", is a parse error.
        if (end == beg) {
            throw new Exception(ERROR_PARSE_ERROR);
        }

        while (pos < chars.length && chars[pos] == ' '
               && chars[pos] != '=') {
            ++pos;
        }

        if (pos < chars.length && chars[pos] == '=') {
            ++pos;
        } else {
            throw new Exception(ERROR_PARSE_ERROR);
        }
        
        return new String(chars, beg, end - beg);
    }

    /*
     * Returns the parsed quoted attribute value.
     */
    private String quotedAV() throws Exception {
        // Steps past the opening quote; the returned text excludes both quotes.
        ++pos;
        int beg = pos;
        while (true) {
            if ((pos >= chars.length) || (chars[pos] == '"')) {
                break;
            }
            // A backslash skips the next character, so an escaped quote does not end the value.
            if (chars[pos] == '\\') {
                ++pos;
                if (pos >= chars.length) {
                    throw new Exception(ERROR_PARSE_ERROR);
                }
            }
            ++pos;
        }
        
        // A value with no closing quote is a parse error.
        if (pos >= chars.length) {
            throw new Exception(ERROR_PARSE_ERROR);
        }

        int end = pos;
        ++pos;
        return new String(chars, beg, end - beg);
    }

    /*
     * Returns the parsed escaped attribute value.
     */
    private String escapedAV() throws Exception {
        int beg = pos;
        while (true) {
            // Runs to the next unescaped comma or semicolon or the end; escaped separators stay
            // inside the value.
            if ((pos >= chars.length) || (chars[pos] == ',') || (chars[pos] == ';')) {
                break;
            }
            if (chars[pos] == '\\') {
                ++pos;
                if (pos >= chars.length) {
                    throw new Exception(ERROR_PARSE_ERROR);
                }
            }
            ++pos;
        }
        int end = pos;
        return new String(chars, beg, end - beg);
    }

}
