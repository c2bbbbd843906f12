package com.galtelio.hatgame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of listeners held through weak references, so a listener that nothing else keeps is not
 * kept alive by being registered. Iteration runs over a copy of the elements still alive, so a
 * listener may add or remove listeners while it is being notified.
 */
public final class WeakList<T> implements Iterable<T> {
    private final ArrayList<WeakReference<T>> references;

    public WeakList() {
        references = new ArrayList<>();
    }

    public WeakList(int capacity) {
        references = new ArrayList<>(capacity);
    }

    public void add(T element) {
        references.add(new WeakReference<>(element));
    }

    /**
     * Removes the element, and with it the references whose elements are gone.
     */
    public void remove(T element) {
        for (Iterator<WeakReference<T>> i = references.iterator(); i.hasNext();) {
            T alive = i.next().get();
            if (alive == null || alive.equals(element))
                i.remove();
        }
    }

    public boolean contains(T element) {
        for (WeakReference<T> reference : references) {
            T alive = reference.get();
            if (alive != null && alive.equals(element))
                return true;
        }
        return false;
    }

    public Iterator<T> iterator() {
        ArrayList<T> alive = new ArrayList<>(references.size());
        for (WeakReference<T> reference : references) {
            T element = reference.get();
            if (element != null)
                alive.add(element);
        }
        return alive.iterator();
    }
}
