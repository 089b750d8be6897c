/*
 * An ArrayList capped at capacity through add(E): once full, each add first removes the element at
 * index 0, so the newest capacity elements remain.
 */
package app.fingerprint.device;

import java.util.ArrayList;

public class BoundedList<E> extends ArrayList<E> {
    public int capacity = 0;

    public boolean isFull() {
        return capacity == size();
    }

    public BoundedList(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        if (size() >= capacity) {
            remove(0);
        }
        return super.add(e);
    }
}
