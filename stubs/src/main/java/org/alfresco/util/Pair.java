// Stand-in for the host's Pair: two values, compared by value.
package org.alfresco.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<F, S> implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Final in this stub; the library's Pair can also be changed through setFirst and setSecond.
     */
    private final F first;
    private final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public F getFirst() { return first; }
    public S getSecond() { return second; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
