// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A condition on a property path, with the conditions and-ed to it. It is evaluated in Java:
 * {@link #test} gets every value that the path reaches and matches when any of them does.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses "a = ? and b = ?", one parameter per "?". */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int i = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            String[] words = part.trim().split("\\s+");
            String cp = String.join(" ", Arrays.asList(words).subList(1, words.length - 1));
            QFilter filter = new QFilter(words[0], cp, params[i++]);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** True when this condition and all and-ed ones hold; valuesOf gives every value a path reaches. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        if (!matches(valuesOf.apply(property))) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(valuesOf)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(List<Object> values) {
        if ("is null".equals(cp)) {
            return values.isEmpty() || values.contains(null);
        }
        for (Object v : values) {
            boolean hit;
            switch (cp) {
                case "=":
                    hit = same(v, value);
                    break;
                case "!=":
                    hit = !same(v, value);
                    break;
                case "in":
                    hit = listed(v);
                    break;
                case "not in":
                    hit = !listed(v);
                    break;
                // Only =, !=, in, not in and is null are evaluated in this stub, so any other
                // operator throws here, unlike the platform QFilter, which also accepts operators
                // such as > and like.
                default:
                    throw new UnsupportedOperationException("operator " + cp);
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    private boolean listed(Object v) {
        Collection<?> options;
        if (value instanceof Collection) {
            options = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            options = Arrays.asList((Object[]) value);
        } else {
            options = Collections.singletonList(value);
        }
        for (Object option : options) {
            if (same(v, option)) {
                return true;
            }
        }
        return false;
    }

    /** Numbers compare by value, true and false equal "1" and "0". */
    static boolean same(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal dx = decimal(x);
            BigDecimal dy = decimal(y);
            return dx != null && dy != null ? dx.compareTo(dy) == 0 : x == null && y == null;
        }
        return x == null ? y == null : x.equals(y);
    }

    private static Object normal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return normal(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        return v;
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (QFilter filter : ands) {
            sb.append(" and ").append(filter);
        }
        return sb.toString();
    }
}
