// Stand-in for the platform's query filter: a condition on one property, joined with others by
// and/or, and evaluated against the rows of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** The filters joined to this one, in order; true marks "and", false "or". */
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets this filter and those joined to it, read from left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] joined : nest) {
            boolean other = ((QFilter) joined[1]).test(row);
            result = (Boolean) joined[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        // A number in place of a property is that number, as in SQL ("1" = 2 matches nothing); a
        // property that the row does not hold reads as null.
        Object actual = property.matches("\\d+") ? Long.valueOf(property) : row.get(property);
        switch (cp) {
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case "in":
                return values().stream().anyMatch(item -> compare(actual, item) == 0);
            case "not in":
                return values().stream().noneMatch(item -> compare(actual, item) == 0);
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = compare(actual, value);
                return "<".equals(cp) ? order < 0 : "<=".equals(cp) ? order <= 0
                        : ">".equals(cp) ? order > 0 : order >= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /**
     * Compares two values as the store holds them: a reference by its id, numbers as numbers, dates
     * as dates, anything else by its text. Null comes first and equals only null.
     */
    public static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).get("id") : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).get("id") : right;
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if ((left instanceof Number || right instanceof Number) && leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
