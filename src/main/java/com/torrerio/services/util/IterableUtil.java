/*
 * Walks an iterable with a visitor that can stop early. A null iterable is treated as empty, and
 * iteration ends at the first visit that returns true.
 */
package com.torrerio.services.util;

public final class IterableUtil {

    private IterableUtil() {
    }

    /**
     * 访问者，visit 返回 true 时停止遍历，返回 false 时继续。
     */
    public interface Visitor<T> {
        boolean visit(T element);
    }

    public static <T> void iterate(Iterable<T> iterable, Visitor<? super T> visitor) {
        if (iterable == null) {
            return;
        }
        for (T element : iterable) {
            if (visitor.visit(element)) {
                return;
            }
        }
    }
}
