/*
 * Evaluates a one-line arithmetic expression by recursive descent and returns a double, or throws
 * IllegalArgumentException with a message for the user. evaluate builds a parser that normalizes
 * the text. expression handles + and -, product handles * and /, unary handles signs and
 * right-associative ^, and primary reads numbers, constants, parentheses and function calls, which
 * function computes. All methods share one cursor, pos, and the nesting counter depth, so each
 * parser instance serves one evaluation, and finite turns any infinite or NaN step into an error.
 */
package cn.syletia.reader;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

final class Science {

    /**
     * Maximum length of the raw expression, checked before any parsing.
     */
    static final int LIMIT = 178;

    private final String input;
    private final boolean degrees;
    /**
     * Index of the next unread character of input; it only moves forward and is the position that
     * issue reports.
     */
    private int pos;
    private int depth;

    private Science(String expression, boolean degreeMode) {
        // Lower-cases the text and maps the multiplication and division signs, the minus sign,
        // full-width parentheses and the ideographic full stop to ASCII, so later checks compare
        // only ASCII symbols. Each replacement is one char for one char, so reported positions
        // still match the original text.
        input = expression.toLowerCase(Locale.ROOT).replace('\u00d7', '*').replace('\u00f7', '/')
                .replace('\u2212', '-').replace('\uff08', '(').replace('\uff09', ')').replace('\u3002', '.');
        degrees = degreeMode;
    }

    static double evaluate(String expression, boolean degreeMode) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("\u8bf7\u5148\u8f93\u5165\u7b97\u5f0f\u3002");
        }
        if (expression.length() > LIMIT) {
            throw new IllegalArgumentException("\u7b97\u5f0f\u8fc7\u957f\uff0c\u5efa\u8bae\u5206\u6b65\u8ba1\u7b97\u3002");
        }
        Science parser = new Science(expression, degreeMode);
        double value = parser.expression();
        // Trailing whitespace is skipped; anything still unread, as in "2 3" or a stray ")", means
        // parsing stopped early, and the error points at it.
        parser.blanks();
        if (parser.pos != parser.input.length()) {
            throw parser.issue("\u6b64\u5904\u9700\u8981\u8fd0\u7b97\u7b26\u6216\u62ec\u53f7\u3002\u4e58\u6cd5\u8bf7\u5199 \u00d7\u3002");
        }
        return finite(value);
    }

    static String format(double value) {
        if (value == 0D) return "0";
        // Rounds to 12 significant digits, so 0.1+0.2 prints as 0.3. Zero, including -0.0, returns
        // early because it would otherwise take the scientific-notation branch for magnitudes
        // below 1e-7.
        BigDecimal number = BigDecimal.valueOf(finite(value))
                .round(new MathContext(12, RoundingMode.HALF_EVEN))
                .stripTrailingZeros();
        return Math.abs(value) >= 1e12 || Math.abs(value) < 1e-7 ? number.toString() : number.toPlainString();
    }

    private IllegalArgumentException issue(String message) {
        // Positions are one-based, so a cursor at 0 is reported as 1.
        return new IllegalArgumentException("\u7b2c " + (pos + 1) + " \u4f4d  " + message);
    }

    private static double finite(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("\u7ed3\u679c\u8d85\u51fa\u53ef\u8868\u793a\u7684\u5b9e\u6570\u8303\u56f4\u3002");
        }
        return value;
    }

    private char peek() {
        // Char 0 past the end matches no operator, digit, letter or whitespace, so every scanning
        // loop stops at end of input.
        return pos < input.length() ? input.charAt(pos) : 0;
    }

    private void blanks() {
        while (Character.isWhitespace(peek())) pos++;
    }

    /**
     * Skips whitespace first, which allows spaces around any operator or parenthesis; the symbol
     * is consumed only on a match.
     */
    private boolean take(char symbol) {
        blanks();
        if (peek() != symbol) return false;
        pos++;
        return true;
    }

    private double expression() {
        double result = product();
        for (;;) {
            // Left-associative: 10-2-3 folds as (10-2)-3 = 5.
            if (take('+')) result = finite(result + product());
            else if (take('-')) result = finite(result - product());
            else return result;
        }
    }

    private double product() {
        double result = unary();
        for (;;) {
            if (take('*')) result = finite(result * unary());
            else if (take('/')) {
                // The divisor is a unary, so 8/2^3 divides by 8 and 8/-2 parses; zero is rejected
                // instead of producing infinity.
                double divisor = unary();
                if (divisor == 0D) throw new IllegalArgumentException("\u9664\u6570\u4e0d\u80fd\u4e3a 0\u3002");
                result = finite(result / divisor);
            } else return result;
        }
    }

    private double unary() {
        // Limits recursion depth for deeply nested input
        if (++depth > 34) throw issue("\u5d4c\u5957\u5c42\u6b21\u592a\u591a\uff0c\u5efa\u8bae\u5206\u6b65\u8ba1\u7b97\u3002");
        try {
            // A leading sign covers the whole power: -2^2 recurses into unary, reads 2^2 and gives
            // -4.
            if (take('+')) return unary();
            if (take('-')) return -unary();
            double base = primary();
            if (take('^')) {
                // Parsing the exponent with unary makes ^ right-associative: 2^3^2 = 2^9 = 512,
                // and 2^-1 parses.
                double exponent = unary();
                if (base == 0D && exponent <= 0D) {
                    throw new IllegalArgumentException("0 \u7684\u6307\u6570\u5e94\u4e3a\u6b63\u6570\u3002");
                }
                // Only whole exponents are allowed for a negative base, so (-8)^2 = 64 while
                // (-8)^0.5 is rejected before Math.pow could return NaN.
                if (base < 0D && exponent != Math.rint(exponent)) {
                    throw new IllegalArgumentException("\u6b64\u8ba1\u7b97\u5668\u4ec5\u652f\u6301\u8d1f\u5e95\u6570\u7684\u6574\u6570\u6b21\u5e42\u3002");
                }
                return finite(Math.pow(base, exponent));
            }
            return base;
        } finally {
            depth--;
        }
    }

    /**
     * Called after "(" has been consumed, so a full expression of any precedence may appear
     * inside.
     */
    private double parenthesized() {
        double inner = expression();
        if (!take(')')) throw issue("\u7f3a\u5c11\u53f3\u62ec\u53f7\u3002");
        return inner;
    }

    private static boolean digit(char symbol) {
        return symbol >= '0' && symbol <= '9';
    }

    private boolean digits() {
        int start = pos;
        while (digit(peek())) pos++;
        return pos > start;
    }

    private double primary() {
        if (take('(')) {
            return parenthesized();
        }
        if (take('\u03c0')) return Math.PI;
        // The root sign needs parentheses: √(9) works and √9 is an error.
        if (take('\u221a')) {
            if (!take('(')) {
                throw issue("\u8bf7\u628a\u6839\u53f7\u5185\u7684\u7b97\u5f0f\u653e\u5165\u62ec\u53f7\u3002");
            }
            return function("sqrt", parenthesized());
        }

        int start = pos;
        // Input that starts with neither a digit nor "." is read as a run of ASCII letters. "pi"
        // and "e" are constants, and any other name needs "(" and is resolved by function only
        // after its argument is evaluated.
        if (!digit(peek()) && peek() != '.') {
            while (peek() >= 'a' && peek() <= 'z') pos++;
            if (pos == start) throw issue("\u8bf7\u8865\u5168\u6570\u5b57\u6216\u51fd\u6570\u3002");
            String name = input.substring(start, pos);
            if (name.equals("pi")) return Math.PI;
            if (name.equals("e")) return Math.E;
            if (!take('(')) throw issue("\u51fd\u6570\u540d\u540e\u9700\u8981\u5de6\u62ec\u53f7\u3002");
            return function(name, parenthesized());
        }

        // Accepts 12, 12., .5 and 1.5e-3; a lone "." has digits on neither side and fails.
        boolean sawDigits = digits();
        if (peek() == '.') {
            pos++;
            sawDigits = digits() || sawDigits;
        }
        if (!sawDigits) {
            throw issue("\u5c0f\u6570\u70b9\u65c1\u9700\u8981\u6570\u5b57\u3002");
        }
        // An "e" directly after a number always starts an exponent, so "2e" is an error and not 2
        // times e.
        if (peek() == 'e') {
            pos++;
            if (peek() == '+' || peek() == '-') pos++;
            if (!digits()) {
                throw issue("\u79d1\u5b66\u8bb0\u6570\u6cd5\u7f3a\u5c11\u6307\u6570\u3002\u4e58\u4ee5 e \u8bf7\u5199 \u00d7e\u3002");
            }
        }
        try {
            // Huge exponents such as 1e400 parse to infinity, which finite rejects.
            return finite(Double.parseDouble(input.substring(start, pos)));
        } catch (NumberFormatException ignored) {
            throw issue("\u6570\u5b57\u683c\u5f0f\u4e0d\u6b63\u786e\u3002");
        }
    }

    private double angle(double value) {
        return degrees ? Math.toDegrees(value) : value;
    }

    private double function(String name, double argument) {
        // A full turn and a quarter turn in the current unit: 360 and 90 in degrees, 2π and π/2 in
        // radians.
        double full = degrees ? 360D : Math.PI * 2D;
        double quarter = full / 4D;
        double scaled = argument / quarter;
        // Exact multiples of a quarter turn are reduced exactly so that sin, cos and tan hit exact values
        double reduced = scaled != 0D && Math.abs(scaled) <= 1_000_000D
                && Math.abs(scaled - Math.rint(scaled)) <= Math.ulp(scaled)
                ? Math.IEEEremainder(Math.rint(scaled), 4D) * quarter
                : degrees ? Math.IEEEremainder(argument, full) : argument;
        double radians = degrees ? Math.toRadians(reduced) : reduced;
        switch (name) {
            case "sin":
                return reduced == 0D || Math.abs(reduced) == full / 2D ? 0D : Math.sin(radians);
            case "cos":
                return Math.abs(reduced) == quarter ? 0D : Math.cos(radians);
            case "tan":
                // Also rejects angles whose cosine is below 1e-15 in magnitude, where tan would be
                // huge and meaningless.
                if (Math.abs(reduced) == quarter || Math.abs(Math.cos(radians)) < 1e-15D) {
                    throw new IllegalArgumentException("\u6b64\u89d2\u7684\u6b63\u5207\u65e0\u5b9a\u4e49\uff0c\u6216\u89d2\u5ea6\u8fc7\u4e8e\u63a5\u8fd1\u95f4\u65ad\u70b9\u3002");
                }
                return reduced == 0D || Math.abs(reduced) == full / 2D ? 0D : finite(Math.tan(radians));
            case "asin":
            case "acos":
                // The domain is checked on the raw argument; angle converts only the result.
                if (Math.abs(argument) > 1D) {
                    throw new IllegalArgumentException("\u53cd\u6b63\u5f26\u548c\u53cd\u4f59\u5f26\u7684\u8f93\u5165\u9700\u5728 \u22121 \u81f3 1 \u4e4b\u95f4\u3002");
                }
                return angle(name.equals("asin") ? Math.asin(argument) : Math.acos(argument));
            case "atan":
                return angle(Math.atan(argument));
            case "sqrt":
                if (argument < 0D) {
                    throw new IllegalArgumentException("\u5b9e\u6570\u5e73\u65b9\u6839\u8981\u6c42\u88ab\u5f00\u65b9\u6570\u975e\u8d1f\u3002");
                }
                return Math.sqrt(argument);
            case "abs":
                return Math.abs(argument);
            case "ln":
            case "log":
                // ln is the natural logarithm and log is base 10; both reject zero and negatives.
                if (argument <= 0D) throw new IllegalArgumentException("\u5bf9\u6570\u7684\u771f\u6570\u5fc5\u987b\u5927\u4e8e 0\u3002");
                return name.equals("ln") ? Math.log(argument) : Math.log10(argument);
            case "exp":
                return finite(Math.exp(argument));
            default:
                throw new IllegalArgumentException("\u6682\u4e0d\u652f\u6301\u6b64\u51fd\u6570\uff0c\u8bf7\u67e5\u770b\u4e0b\u65b9\u7684\u8f93\u5165\u8bf4\u660e\u3002");
        }
    }
}
