package se.fennevik.fast.io;

import java.util.ArrayList;

/**
 * <code>QuickStack</code> implements a simple stack based on
 * a list. The small API supports just push (append), pop (remove last) and
 * peek (look at last = TOS-Top Of Stack).
 *
 * @param <E> the stack data type
 */
final class QuickStack<E> {
    private final ArrayList<E> list;
    /**
     * Cached last element. push, pop and clear keep it equal to the list's last entry, or null
     * when the stack is empty.
     */
    private E peek; // Top of stack

    public QuickStack() {
        list = new ArrayList<>();
    }

    /**
     * Bottom of the stack, or null when empty.
     */
    public final E first() {
        return (!list.isEmpty()) ? list.get(0) : null;
    }

    /**
     * Peek at TOS.
     *
     * @return the current TOS.
     */
    public final E peek() {
        // Returns null both for an empty stack and for a pushed null.
        return peek;
    }

    /**
     * Removes the TOS and provides the TOS (if any) as new peek value.
     *
     * @return the old TOS
     */
    public final E pop() {
        // Peek is updated before removal. Popping an empty stack throws IndexOutOfBoundsException
        // from the list.
        peek = (list.size() == 1) ? null : list.get(list.size() - 2);
        return list.remove(list.size() - 1);
    }

    /**
     * Pushes a new object to TOS.
     *
     * @param object the object to push
     */
    public final void push(E object) {
        list.add(object);
        peek = object;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Empties the stack. The backing list keeps its capacity.
     */
    public void clear() {
        list.clear();
        peek = null;
    }

    public String toString() {
        return list.toString();
    }

}
