/*
 * Presents an Iterable of a subtype as an Iterable of its supertype, since Java generics do not
 * treat Iterable<Element> as Iterable<ConstElement>. Each element is handed out through the wider
 * type, while remove still reaches the wrapped iterator, so removal changes the underlying
 * collection.
 */
package com.galtelio;

import java.util.Iterator;

public class ConstifyIterable<ConstElement, Element extends ConstElement> implements Iterable<ConstElement> {
    public ConstifyIterable(Iterable<Element> i) {
        iterable = i;
    }
    
    private Iterable<Element> iterable;
    
    public Iterator<ConstElement> iterator() {
        return new ConstifyIterator<ConstElement, Element>(iterable.iterator());
    }
    
    private static class ConstifyIterator<ConstElement, Element extends ConstElement> implements Iterator<ConstElement> {
        private ConstifyIterator(Iterator<Element> i) {
            iterator = i;
        }
        
        private Iterator<Element> iterator;

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public ConstElement next() {
            return iterator.next();
        }

        public void remove() {
            iterator.remove();
        }
    }
}
