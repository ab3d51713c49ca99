package unnamed;

/**
 * Growable list of objects; size is the number of elements held.
 */
public final class ComponentList {
    public int size;
    private Object[] elements;

    public ComponentList() {
        this(10);
    }

    public ComponentList(int initialCapacity) {
        elements = new Object[initialCapacity];
    }

    public void add(Object element) {
        if (size == elements.length) {
            // Twice plus one, so a list created with capacity 0 can still grow.
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size++] = element;
    }

    public Object get(int index) {
        return elements[index];
    }

    /**
     * Copies the elements into dst and returns dst itself, so the caller can cast it back.
     */
    public Object[] toArray(Object[] dst) {
        // dst must hold at least size elements; its slots past size are left untouched.
        System.arraycopy(elements, 0, dst, 0, size);
        return dst;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            // Slots are nulled so cleared elements can be collected; capacity is kept.
            elements[i] = null;
        }
        size = 0;
    }
}
