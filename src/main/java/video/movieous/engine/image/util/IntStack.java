/*
 * Provides a growable stack of ints over an array that starts at 8 slots and doubles when full.
 * clear resets the count and shrinks the array back to 8 slots.
 */
package video.movieous.engine.image.util;

public class IntStack {

    private int[] elements;
    private int size;

    public IntStack() {
        elements = new int[8];
        size = 0;
    }

    public void push(int element) {
        if (elements.length == size) {
            int[] newElements = new int[size + size];
            System.arraycopy(elements, 0, newElements, 0, size);
            elements = newElements;
        }
        elements[size++] = element;
    }

    public int pop() {
        return elements[--size];
    }

    public int size() {
        return size;
    }

    /**
     * Returns the backing array itself, and only its first size() entries are live.
     */
    public int[] getElements() {
        return elements;
    }

    public void clear() {
        size = 0;
        if (elements.length != 8) {
            elements = new int[8];
        }
    }

}
