/*
 * Computes formulas for calculated fields. executeExpression fills in user, device and purchase
 * tags and looks the filled text up in a shared cache keyed with the data type; on a miss it runs
 * Parser and writes the result through format. Parser reads the expression in one
 * recursive-descent pass and computes as it goes, with values that are BigDecimal, String or
 * Boolean, converted between by toNumber, toBoolean and toText. Any error is a FormulaException,
 * which executeExpression logs and turns into empty text. The valueToString methods and
 * valuesArrayToString write field and control values as the literals that callers put into the
 * tags before calling executeExpression.
 */
package com.solrafen.snappii.formulas;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Computes the formulas of the app's calculated fields, keeping the results of those it computed.
 * <p>
 * A formula names values by tags, {@code <Name>} (see {@link #variablesPattern}); the caller puts
 * each value in as a literal ({@link #valueToString}): numbers as they are, text in double quotes,
 * booleans as true or false. What is left is an expression of
 * <ul>
 * <li>numbers, "text" or 'text', true and false;</li>
 * <li>arithmetic: + - * / % and brackets, * / % before + and -; empty text counts as 0, other
 * text as the number it spells; + joins the two sides as text when either is no number;</li>
 * <li>& joining text;</li>
 * <li>comparisons = <> < <= > >= (numbers by value, other values as text), then NOT, AND and OR,
 * which read their right side only when the left doesn't decide;</li>
 * <li>the functions IF(condition, then, else) and ROUND(number, digits).</li>
 * </ul>
 * The user's and the device's values ({@link UserLoginInfo#USER_VALUES},
 * {@link Utils#DEVICE_VALUES}) are put in here, and {@code <purchased.ITEM_ID>} as whether the user
 * owns that item of the store. The result is written as the data type asks;
 * a formula that can't be computed gives empty text.
 */
public class FormulasEngine {
    /**
     * Shared across threads; maps the data type plus the substituted expression to the written
     * result, and formulas that failed are kept too, as empty text, so they are not parsed again.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    /**
     * A value's tag, {@code <Name>} or {@code <Name.field>}: group 1 is the name. A tag starts and
     * ends with other than a space, so that comparisons set apart by spaces aren't tags.
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>\\s](?:[^<>]*[^<>\\s])?)>");

    /**
     * How dates are written in formulas and their results, in the device's time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * How a tag that asks whether the user owns a store item begins.
     */
    public static final String PURCHASED_TAG = "<purchased.";

    /**
     * Drops every cached result, so the next executeExpression for any expression parses and
     * computes again.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * The expression's result written for the data type; "" when it can't be computed.
     */
    public static String executeExpression(String expression, DataType dataType) {
        // Blank input, null included, gives empty text without reading or filling the cache.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        // Substitution comes before the lookup, so the key carries the current user, device and
        // purchase values; other tags stay in the text as they are and reach the Parser unchanged.
        String filled = putUserAndDeviceValues(expression);
        // The data type is part of the key because one expression is written differently per type,
        // for example a result of 2.5 gives 2.5 as NUMBER but 2.50 as CURRENCY.
        String key = dataType + ":" + filled;
        Object cached = CACHE.get(key);
        if (cached != null) {
            // Only Strings are ever stored, so the cast holds.
            return (String) cached;
        }
        String result;
        try {
            // The Parser yields a BigDecimal, String or Boolean, and format may still fail on it,
            // for example when a text result is asked for as a number; both failures land in the
            // catch below.
            result = format(new Parser(filled).parse(), dataType);
        } catch (FormulaException e) {
            // The warning names the filled expression and the reason; the empty result is then
            // cached like any other.
            Timber.w("Formula " + filled + ": " + e.getMessage());
            result = "";
        }
        CACHE.put(key, result);
        return result;
    }

    /**
     * The control's value as a literal of a formula, by the kind of value the control holds.
     */
    public static String valueToString(Control control, SValue value) {
        // TEXT is the fallback. Control kinds are checked before value kinds, so a CalculatedField
        // or TextInput takes its declared type even when the value is boolean or numeric.
        DataType type = DataType.TEXT;
        if (control instanceof CalculatedField) {
            type = ((CalculatedField) control).getFieldType();
        } else if (control instanceof TextInput) {
            type = ((TextInput) control).getDataType();
        } else if (control instanceof BooleanInput || value instanceof SBooleanValue) {
            type = DataType.BOOLEAN;
        } else if (control instanceof DatetimeInput || value instanceof SCalendarValue) {
            type = DataType.DATETIME;
        } else if (value instanceof SNumericValue) {
            type = DataType.NUMBER;
        }
        return literal(type, value);
    }

    /**
     * A data source field's value as a literal of a formula, by the field's type.
     */
    public static String valueToString(DataField field, SValue value) {
        // A null field, or a field type that no case matches, counts as TEXT.
        return literal(typeOf(field), value);
    }

    /**
     * Several values of one field as one literal: their sum for a number or currency, otherwise
     * their texts joined by ", ".
     */
    public static String valuesArrayToString(DataField field, Iterable<SValue> values, DataType targetType) {
        // Example: values "2", "3.50" and "x" give 5.5, since 2 + 3.50 is 5.50 and plain strips
        // the zero; text that is no number is left out, and no values at all give 0.
        if (targetType == DataType.NUMBER || targetType == DataType.CURRENCY) {
            BigDecimal sum = BigDecimal.ZERO;
            for (SValue value : values) {
                BigDecimal number = toNumberOrNull(textOf(value));
                if (number != null) {
                    sum = sum.add(number);
                }
            }
            return plain(sum);
        }
        // Each value is written as a literal for the field's type and unquoted, so dates come out
        // in DATE_PATTERN and booleans as true or false; empty texts are skipped, so "a", "" and
        // "b" give the quoted text a, b.
        List<String> texts = new ArrayList<>();
        for (SValue value : values) {
            String text = unquote(literal(typeOf(field), value));
            if (StringUtils.isNotEmpty(text)) {
                texts.add(text);
            }
        }
        return quote(StringUtils.join(texts, ", "));
    }

    /**
     * Maps the data source's type names: numeric and boolean by name, date kinds through
     * DateTimeUtils, anything else, a missing field or type included, to TEXT.
     */
    private static DataType typeOf(DataField field) {
        String fieldType = field != null ? field.getFieldType() : null;
        if ("numeric".equals(fieldType)) {
            return DataType.NUMBER;
        }
        if ("boolean".equals(fieldType)) {
            return DataType.BOOLEAN;
        }
        if (fieldType != null && DateTimeUtils.isDateDataField(fieldType)) {
            return DateTimeUtils.convertDataFieldTypeToDateType(fieldType);
        }
        return DataType.TEXT;
    }

    /**
     * Numbers go in bare so arithmetic reads them as numbers; everything else that isn't a boolean
     * is quoted so the Parser reads it as text.
     */
    private static String literal(DataType type, SValue value) {
        String text = textOf(value);
        switch (type != null ? type : DataType.TEXT) {
            case NUMBER:
            case CURRENCY:
                // Blank numbers become empty text, which + and - take as 0; " 007 " becomes 7,
                // while text that is no number, such as abc, stays quoted text.
                if (StringUtils.isBlank(text)) {
                    return quote("");
                }
                BigDecimal number = toNumberOrNull(text);
                return number != null ? plain(number) : quote(text);
            case BOOLEAN:
                // Checked when the text is true in any case or 1, or equals the SBooleanValue's
                // own yes value exactly; anything else, empty included, gives false.
                String yes = value instanceof SBooleanValue ? ((SBooleanValue) value).getYesValue() : null;
                boolean checked = "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim())
                        || (yes != null && yes.equals(text));
                return String.valueOf(checked);
            case DATE:
            case TIME:
            case DATETIME:
            case FULL_TIME:
                // A calendar is written in DATE_PATTERN in the device's zone; without one the raw
                // text is quoted.
                if (value instanceof SCalendarValue && ((SCalendarValue) value).getCalendar() != null) {
                    return quote(new SimpleDateFormat(DATE_PATTERN, Locale.US).format(((SCalendarValue) value).getCalendar().getTime()));
                }
                return quote(text);
            default:
                return quote(text);
        }
    }

    /**
     * Prefers the value's text and falls back to its toString when the text is null or empty.
     */
    private static String textOf(SValue value) {
        if (value == null) {
            return "";
        }
        String text = value.getTextValue();
        return StringUtils.isNotEmpty(text) ? text : value.toString();
    }

    /**
     * The quick check skips the regex when there is no '<'. quoteReplacement keeps any '$' or
     * backslash in a value from being read as a group reference, and a tag with no user, device or
     * purchase value is put back as it was.
     */
    private static String putUserAndDeviceValues(String expression) {
        if (expression.indexOf('<') < 0) {
            return expression;
        }
        Matcher matcher = variablesPattern.matcher(expression);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String value = userOrDeviceValue(matcher.group(0));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value : matcher.group(0)));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    /**
     * The literal that a user's, device's or purchase tag stands for; null for another tag.
     */
    private static String userOrDeviceValue(String tag) {
        // Example: <purchased.gold> looks up gold among the owned ids, the substring cutting off
        // the closing '>', and gives true or false bare so it reads as a boolean; no purchase info
        // counts as not owned.
        if (tag.startsWith(PURCHASED_TAG)) {
            PurchasesInfo purchases = SnappiiApplication.getInstance().getPurchasesInfo();
            return String.valueOf(purchases != null
                    && purchases.getOwnedIds().contains(tag.substring(PURCHASED_TAG.length(), tag.length() - 1)));
        }
        // The first device tag gives the device id as quoted text.
        if (tag.equals(Utils.DEVICE_VALUES[0])) {
            return quote(Utils.getDeviceId());
        }
        // The second and third device tags both give the current time in DATE_PATTERN; for the
        // second it is cut back to midnight of today in the device's zone.
        if (tag.equals(Utils.DEVICE_VALUES[1]) || tag.equals(Utils.DEVICE_VALUES[2])) {
            Calendar now = Calendar.getInstance();
            if (tag.equals(Utils.DEVICE_VALUES[1])) {
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
            }
            return quote(new SimpleDateFormat(DATE_PATTERN, Locale.US).format(now.getTime()));
        }
        // User tags are told apart by their position in USER_VALUES: 0 name, 1 email, 2 the id
        // written bare as a number, 3 user type, any later position the company.
        int user = Arrays.asList(UserLoginInfo.USER_VALUES).indexOf(tag);
        if (user < 0) {
            return null;
        }
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        switch (user) {
            case 0:
                return quote(info.getName());
            case 1:
                return quote(info.getEmail());
            case 2:
                return String.valueOf(info.getID());
            case 3:
                return quote(info.getUserType());
            default:
                return quote(info.getCompany());
        }
    }

    /**
     * The value written as the data type asks.
     */
    private static String format(Object value, DataType dataType) {
        // A null type counts as TEXT. NUMBER and CURRENCY turn blank text into empty text rather
        // than 0; CURRENCY rounds half up to two places, so 2.345 gives 2.35 and 2 gives 2.00.
        switch (dataType != null ? dataType : DataType.TEXT) {
            case NUMBER:
                return value instanceof String && ((String) value).trim().isEmpty() ? "" : plain(toNumber(value));
            case CURRENCY:
                return value instanceof String && ((String) value).trim().isEmpty() ? "" : toNumber(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
            case BOOLEAN:
                // Numbers are true unless zero; text must be true, false or blank, otherwise the
                // formula fails.
                return String.valueOf(toBoolean(value));
            case DATE:
            case TIME:
            case DATETIME:
            case FULL_TIME:
                // A date result is parsed by DateTimeUtils and rewritten in DATE_PATTERN; one that
                // can't be parsed fails the formula.
                String text = toText(value);
                if (text.isEmpty()) {
                    return "";
                }
                try {
                    Date date = DateTimeUtils.parseUTCStringDateForFormulas(text);
                    return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
                } catch (ParseException e) {
                    throw new FormulaException("not a date: " + text);
                }
            default:
                return toText(value);
        }
    }

    /**
     * Zero is checked first, so 0.00 gives 0; others lose trailing zeros and any exponent, so 2.50
     * gives 2.5 and 1E+2 gives 100.
     */
    private static String plain(BigDecimal number) {
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }

    /**
     * Backslashes are escaped before quotes, so the Parser's string reading gives back the text
     * unchanged: a"b becomes "a\"b"; null becomes an empty quoted text.
     */
    static String quote(String text) {
        return "\"" + (text != null ? text : "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Takes off the quotes and escapes of a double-quoted literal; a bare number or boolean is
     * returned as it is.
     */
    private static String unquote(String literal) {
        if (literal.length() >= 2 && literal.startsWith("\"") && literal.endsWith("\"")) {
            return literal.substring(1, literal.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return literal;
    }

    /**
     * Surrounding spaces are ignored; null, or text that BigDecimal can't read such as 1,5, gives
     * null.
     */
    private static BigDecimal toNumberOrNull(String text) {
        try {
            return text != null ? new BigDecimal(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Blank text counts as 0; a Boolean, or text that is no number, fails the formula.
     */
    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            if (((String) value).trim().isEmpty()) {
                return BigDecimal.ZERO;
            }
            BigDecimal number = toNumberOrNull((String) value);
            if (number != null) {
                return number;
            }
        }
        throw new FormulaException("not a number: " + value);
    }

    /**
     * Used by NOT, AND, OR and IF as well as by format; a non-text value other than a Boolean or
     * BigDecimal isn't produced by the Parser.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        String text = ((String) value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || text.isEmpty()) {
            return false;
        }
        throw new FormulaException("not a boolean: " + value);
    }

    /**
     * Numbers are written through plain; Strings and Booleans by String.valueOf, so true becomes
     * the text true.
     */
    private static String toText(Object value) {
        return value instanceof BigDecimal ? plain((BigDecimal) value) : String.valueOf(value);
    }

    /**
     * A value that can be read as a number: a number, or text spelling one.
     */
    private static boolean isNumeric(Object value) {
        // Empty text is not numeric here, although toNumber reads it as 0.
        return value instanceof BigDecimal || value instanceof String && toNumberOrNull((String) value) != null;
    }

    /**
     * When both sides read as numbers they compare by value, so "10" is greater than 9 and 1.0
     * equals 1; otherwise their texts compare by character code, so "10" is less than "9a" and
     * true equals "true".
     */
    private static int compare(Object left, Object right) {
        if (isNumeric(left) && isNumeric(right)) {
            return toNumber(left).compareTo(toNumber(right));
        }
        return toText(left).compareTo(toText(right));
    }

    /**
     * A formula that can't be computed.
     */
    private static class FormulaException extends RuntimeException {
        FormulaException(String message) {
            super(message);
        }
    }

    /**
     * Reads and computes an expression in one pass; a part that IF doesn't take is read without
     * being computed (its value is null).
     */
    private static class Parser {
        /**
         * The expression and the read position; each reading method moves pos past what it
         * consumed.
         */
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Starts at OR, the lowest precedence; anything but spaces left after the value fails the
         * formula, as in 1 2.
         */
        Object parse() {
            Object value = or(false);
            skipSpaces();
            if (pos < text.length()) {
                throw new FormulaException("unexpected '" + text.substring(pos) + "'");
            }
            return value;
        }

        /**
         * Once the left side is true, the right side is read with skip set, so it is parsed but
         * not computed: true OR 1/0 gives true with no division error. The result is always a
         * Boolean, even when the left side was a number.
         */
        private Object or(boolean skip) {
            Object left = and(skip);
            while (takeWord("OR")) {
                boolean known = !skip && toBoolean(left);
                Object right = and(skip || known);
                left = skip ? null : (Boolean) (known || toBoolean(right));
            }
            return left;
        }

        /**
         * The mirror of or: a false left side skips the right, so false AND "x" gives false even
         * though "x" is no boolean.
         */
        private Object and(boolean skip) {
            Object left = not(skip);
            while (takeWord("AND")) {
                boolean known = !skip && !toBoolean(left);
                Object right = not(skip || known);
                left = skip ? null : (Boolean) (!known && toBoolean(right));
            }
            return left;
        }

        /**
         * NOT binds tighter than AND and can repeat, as in NOT NOT x; its operand is a comparison.
         */
        private Object not(boolean skip) {
            if (takeWord("NOT")) {
                Object value = not(skip);
                return skip ? null : (Boolean) !toBoolean(value);
            }
            return comparison(skip);
        }

        /**
         * Operators are tried longest first so <> and <= aren't read as <. Only one comparison is
         * taken per level, so in 1 < 2 < 3 the remaining < 3 fails in parse.
         */
        private Object comparison(boolean skip) {
            Object left = concatenation(skip);
            String[] operators = {"<>", "<=", ">=", "=", "<", ">"};
            for (String operator : operators) {
                if (take(operator)) {
                    Object right = concatenation(skip);
                    if (skip) {
                        return null;
                    }
                    switch (operator) {
                        case "=":
                            return compare(left, right) == 0;
                        case "<>":
                            return compare(left, right) != 0;
                        case "<=":
                            return compare(left, right) <= 0;
                        case ">=":
                            return compare(left, right) >= 0;
                        case "<":
                            return compare(left, right) < 0;
                        default:
                            return compare(left, right) > 0;
                    }
                }
            }
            return left;
        }

        /**
         * & sits between comparison and +, so 1+2 & 3 adds first and gives the text 33.
         */
        private Object concatenation(boolean skip) {
            Object left = additive(skip);
            while (take("&")) {
                Object right = additive(skip);
                left = skip ? null : toText(left) + toText(right);
            }
            return left;
        }

        /**
         * + adds when both sides are numbers, numeric text or empty text, otherwise joins their
         * texts: 1+"2" gives 3, 1+"a" gives 1a and "" + "" gives 0; - always needs numbers.
         */
        private Object additive(boolean skip) {
            Object left = term(skip);
            while (true) {
                if (take("+")) {
                    Object right = term(skip);
                    if (!skip) {
                        boolean numbers = (isNumeric(left) || "".equals(left)) && (isNumeric(right) || "".equals(right));
                        left = numbers ? toNumber(left).add(toNumber(right)) : toText(left) + toText(right);
                    }
                } else if (take("-")) {
                    Object right = term(skip);
                    left = skip ? null : toNumber(left).subtract(toNumber(right));
                } else {
                    return left;
                }
            }
        }

        /**
         * * / % bind tighter than + and -. Division keeps 16 significant digits, so 1/3 gives
         * 0.3333333333333333, and a zero divisor fails the formula only when this part is
         * computed.
         */
        private Object term(boolean skip) {
            Object left = unary(skip);
            while (true) {
                if (take("*")) {
                    Object right = unary(skip);
                    left = skip ? null : toNumber(left).multiply(toNumber(right));
                } else if (take("/") || take("%")) {
                    // take has just consumed the operator, so the character before pos tells %
                    // from /.
                    boolean remainder = text.charAt(pos - 1) == '%';
                    Object right = unary(skip);
                    if (!skip) {
                        BigDecimal divisor = toNumber(right);
                        if (divisor.signum() == 0) {
                            throw new FormulaException("division by zero");
                        }
                        // % keeps the sign of the left side, as BigDecimal.remainder does: -7 % 3
                        // gives -1.
                        left = remainder ? toNumber(left).remainder(divisor)
                                : toNumber(left).divide(divisor, MathContext.DECIMAL64);
                    }
                } else {
                    return left;
                }
            }
        }

        /**
         * Signs can repeat, so --2 gives 2 and 3--2 gives 5; a sign on text that is no number
         * fails.
         */
        private Object unary(boolean skip) {
            if (take("-")) {
                Object value = unary(skip);
                return skip ? null : toNumber(value).negate();
            }
            if (take("+")) {
                Object value = unary(skip);
                return skip ? null : toNumber(value);
            }
            return primary(skip);
        }

        /**
         * Even under skip, literals are read and returned, so the position always moves past the
         * skipped part.
         */
        private Object primary(boolean skip) {
            skipSpaces();
            if (pos >= text.length()) {
                throw new FormulaException("unexpected end");
            }
            char c = text.charAt(pos);
            // Brackets restart at OR, so any expression fits inside.
            if (take("(")) {
                Object value = or(skip);
                expect(")");
                return value;
            }
            if (c == '"' || c == '\'') {
                return string(c);
            }
            // A number is a run of digits and dots: .5 reads as 0.5, 1.2.3 fails as a bad number,
            // and in 1e3 only 1 is read, so the e3 left behind fails in parse.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal number = toNumberOrNull(text.substring(start, pos));
                if (number == null) {
                    throw new FormulaException("bad number " + text.substring(start, pos));
                }
                return number;
            }
            // A word is TRUE or FALSE in any case, or a function name before '(', spaces allowed
            // between; any other word fails the formula.
            if (Character.isLetter(c)) {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                String word = text.substring(start, pos).toUpperCase(Locale.US);
                if ("TRUE".equals(word) || "FALSE".equals(word)) {
                    return "TRUE".equals(word);
                }
                if (take("(")) {
                    return function(word, skip);
                }
                throw new FormulaException("unknown name " + text.substring(start, pos));
            }
            throw new FormulaException("unexpected '" + text.substring(pos) + "'");
        }

        /**
         * Function names arrive upper-cased, so round( and ROUND( are the same.
         */
        private Object function(String name, boolean skip) {
            switch (name) {
                case "IF": {
                    // The condition comes first; the branch not taken is read with skip, so
                    // IF(0=0, 0, 1/0) gives 0 without dividing, and under an outer skip neither
                    // branch is computed.
                    Object condition = or(skip);
                    expect(",");
                    boolean yes = !skip && toBoolean(condition);
                    Object then = or(skip || !yes);
                    expect(",");
                    Object otherwise = or(skip || yes);
                    expect(")");
                    return skip ? null : yes ? then : otherwise;
                }
                case "ROUND": {
                    Object number = or(skip);
                    expect(",");
                    Object digits = or(skip);
                    expect(")");
                    // Digits are cut to an int and rounding is half up: ROUND(2.345, 2) gives
                    // 2.35, and ROUND(1250, -2) gives 1.3E+3, which plain writes as 1300.
                    return skip ? null : toNumber(number).setScale(toNumber(digits).intValue(), RoundingMode.HALF_UP);
                }
                default:
                    throw new FormulaException("unknown function " + name);
            }
        }

        /**
         * Either quote opens text and only the same quote closes it; a backslash takes the next
         * character as it is, so \" inside double quotes is a quote, and running out of text
         * fails.
         */
        private String string(char quote) {
            StringBuilder value = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != quote) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                value.append(c);
            }
            if (pos >= text.length()) {
                throw new FormulaException("unclosed text");
            }
            pos++;
            return value.toString();
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Spaces before the token are skipped and the token must match exactly; keywords go
         * through takeWord instead.
         */
        private boolean take(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        /**
         * A keyword in any case, not part of a longer name.
         */
        private boolean takeWord(String word) {
            // Example: the OR at the start of ORDER isn't taken, because a letter follows it.
            skipSpaces();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        /**
         * Fails the formula when the token isn't next, such as a missing comma or closing bracket
         * in IF or ROUND.
         */
        private void expect(String token) {
            if (!take(token)) {
                throw new FormulaException("expected " + token);
            }
        }
    }
}
