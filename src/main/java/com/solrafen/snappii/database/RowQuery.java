/*
 * Runs a select on rows held on the device, each a map from field id to text value. matches folds
 * the where items left to right and keeps a stack for brackets, sort orders rows by the sort
 * options in turn, and aggregate computes COUNT, SUM, AVG, MIN and MAX. All three go through
 * compare, which orders two numbers as numbers and anything else as text ignoring case.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a query's conditions, order and aggregates on rows held on the device, each row its field
 * values as text.
 */
final class RowQuery {
    private RowQuery() {
    }

    /**
     * Whether the row meets the where items. Each item joins the ones before it with its operator,
     * left to right; brackets group items. No items match every row.
     */
    static boolean matches(List<WhereItem> items, Map<String, String> row) {
        // An open bracket saves the result so far together with the bracket's own operator, and
        // the matching close joins the group's result to it with that operator.
        Deque<Object[]> groups = new ArrayDeque<>();
        // Stays null until the first condition, so join ignores the first item's operator and
        // takes its test as it is.
        Boolean result = null;
        for (WhereItem item : items) {
            AdvancedSearchCondition condition = item.getCondition();
            if (condition == AdvancedSearchCondition.LEFT_BRACKET) {
                groups.push(new Object[]{result, item.getOperator()});
                result = null;
            } else if (condition == AdvancedSearchCondition.RIGHT_BRACKET) {
                Object[] outer = groups.pop();
                // An empty group counts as true. For A, OR (, B, AND C, ) with A true and B false,
                // the bracket pushes [true, OR], the group gives false, and the close gives true
                // OR false, which is true.
                result = join((Boolean) outer[0], (String) outer[1], result == null || result);
            } else {
                // There is no precedence: A OR B AND C is read as (A OR B) AND C.
                result = join(result, item.getOperator(), test(item, row));
            }
        }
        return result == null || result;
    }

    static void sort(List<Map<String, String>> rows, final List<SortOption> sortOptions) {
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                for (SortOption option : sortOptions) {
                    // A field a row lacks reads as null, which compare treats as empty text.
                    int order = RowQuery.compare(a.get(option.getField()), b.get(option.getField()));
                    if (order != 0) {
                        // The first option whose values differ decides, and later options only
                        // break ties; Collections.sort is stable, so rows that tie on every option
                        // keep their order.
                        return option.isAscending() ? order : -order;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Each aggregate over the rows, as text by its name; MIN and MAX of no rows are left out.
     */
    static Map<String, String> aggregate(Aggregates aggregates, List<Map<String, String>> rows) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, AggregateFunction> entry : aggregates.getAggregateFunctions().entrySet()) {
            AggregateFunction function = entry.getValue();
            String name = function.getFunction();
            if ("COUNT".equals(name)) {
                // COUNT counts every row, whether or not it has a value for the field.
                result.put(entry.getKey(), String.valueOf(rows.size()));
                continue;
            }
            List<String> values = new ArrayList<>();
            double sum = 0;
            for (Map<String, String> row : rows) {
                String value = row.get(function.getField());
                // Null and empty values are skipped. Text that isn't a number still counts toward
                // AVG's divisor but adds 0: for "4", "x" and "" the sum is 4 over 2 values, an AVG
                // of 2.
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                    Double number = number(value);
                    sum += number != null ? number : 0;
                }
            }
            if ("SUM".equals(name)) {
                result.put(entry.getKey(), text(sum));
            } else if ("AVG".equals(name)) {
                result.put(entry.getKey(), text(values.isEmpty() ? 0 : sum / values.size()));
            } else if (!values.isEmpty()) {
                Collections.sort(values, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return RowQuery.compare(a, b);
                    }
                });
                // MIN and MAX are the ends of the values sorted with compare, so they may be text;
                // for "10" and "9" MIN is "9" because both are numbers.
                result.put(entry.getKey(), "MIN".equals(name) ? values.get(0) : values.get(values.size() - 1));
            }
        }
        return result;
    }

    private static boolean test(WhereItem item, Map<String, String> row) {
        // A row missing the field, or an item with no field, gives null, which compare treats as
        // empty text.
        String value = item.getField() != null ? row.get(item.getField().getId()) : null;
        String from = item.getQueryVars().get("from");
        if (item.getCondition() == AdvancedSearchCondition.RANGE) {
            String to = item.getQueryVars().get("to");
            // Both ends of a range are inclusive, and a blank bound sets no limit on its side.
            return (isBlank(from) || compare(value, from) >= 0) && (isBlank(to) || compare(value, to) <= 0);
        }
        // Every condition other than RANGE is tested as equality through compare, so "5" equals
        // "5.0" and "abc" equals "ABC".
        return compare(value, from) == 0;
    }

    private static Boolean join(Boolean left, String operator, boolean right) {
        if (left == null) {
            return right;
        }
        // Any operator other than OR, in any case and null included, joins as AND.
        return "OR".equalsIgnoreCase(operator) ? left || right : left && right;
    }

    /**
     * Numbers as numbers, anything else as text ignoring case; a missing value is empty text.
     */
    static int compare(String a, String b) {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        // Unless both sides are numbers, both are compared as text: "10" against "9a" puts "10"
        // first.
        return (a != null ? a : "").compareToIgnoreCase(b != null ? b : "");
    }

    private static Double number(String text) {
        try {
            // The text is trimmed first, so " 3 " reads as 3.
            return text != null ? Double.valueOf(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String text(double number) {
        // Whole numbers are written without a fraction, so 6.0 gives "6", while 2.5 stays "2.5".
        return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
    }
}
