/*
 * Holds two values and compares them by both. equals treats two nulls in the same slot as equal
 * and requires the exact same class, and hashCode applies the same null rule, so equal pairs get
 * equal hashes. Instances are created only through of.
 */
package com.iqiyi.amoeba.common.apkchannel;

/**
 * Immutable pair; either element may be null.
 */
final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // result = 31 * (31 + h(first)) + h(second), where null counts as 0. Two nulls give 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // A raw type is enough here, because the elements are only compared through equals.
        Pair other = (Pair) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }
}
