/*
 * Keeps list elements in a growable Object array whose live part is the first size slots, with
 * slots from size up to capacity kept null by clear, remove and setSize. Every insertion path goes
 * through ensureCapacity before shifting or copying with System.arraycopy, and removals shift the
 * tail left and null the vacated last slot. The forward iterator and its list-iterator subclass
 * read size directly, edit the list only through the outer remove, set and add methods, and then
 * adjust their cursor. lastIndexOf and subList throw UnsupportedOperationException.
 */
package org.daldador.model.util;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

public class FastVector<E> implements Serializable, Cloneable, Remote, List<E>, RandomAccess {
	private static final long serialVersionUID = 259L;

	/**
	 * Backing array; only indices below size hold list elements.
	 */
	private Object[] data;
	/**
	 * Mirrors data.length; ensureCapacity and trimToSize update both together.
	 */
	private int capacity;
	/**
	 * Package-private so the iterators can read it directly; it is also the next free slot used by
	 * add.
	 */
	int size;
	/**
	 * Growth step for ensureCapacity; zero means the capacity doubles on each growth.
	 */
	private int increment;

	@Override
	public final FastVector<E> clone() {
		FastVector<E> copy;
		// The copy gets a fresh array with the same capacity and increment, and only the first
		// size references are copied, so the copy shares its element objects with this vector.
		copy = new FastVector<>(capacity, increment);
		System.arraycopy(data, 0, copy.data, 0, size);
		copy.size = size;

		return copy;
	}

	/** Constructs an empty vector with the specified initial capacity and
	 * capacity increment.
	 *
	 * @param	initialCapacity		the initial capacity of the vector
	 * @param	capacityIncrement	the amount by which the capacity is
	 * 								increased when the vector overflows
	 */
	public FastVector(int initialCapacity, int capacityIncrement) {
		data = new Object[initialCapacity];
		capacity = initialCapacity;
		increment = capacityIncrement;
		size = 0;
	}

	/** Constructs an empty vector with the specified initial capacity and with
	 * its capacity increment equal to zero.
	 *
	 * @param	initialCapacity		the initial capacity of the vector
	 */
	public FastVector(int initialCapacity) {
		this(initialCapacity, 0);
	}

	/** Constructs an empty vector so that its internal data array
	 * has size 10 and its standard capacity increment is 0.
	 */
	public FastVector() {
		this(10);
	}

	@Override
	public final int size() {
		return size;
	}

	@Override
	public final boolean isEmpty() {
		if (size == 0) return true; else return false;
	}

	@Override
	public boolean add(E o) {
		// ensureCapacity grows once size + 1 reaches capacity, so with capacity 10 and size 9 this
		// call enlarges the array to 20 before the tenth element is stored.
		ensureCapacity(size + 1);
		data[size++] = o;
		return true;
	}
	@Override
	public void clear() {
		// Nulls only the live slots; the array keeps its capacity.
		for(int i=0; i<size; i++) data[i] = null;
        size = 0;
	}
	@Override
	public final void add(int index, E element) {
		insertElementAt(element, index);
	}
	public void insertElementAt(E obj, int index) {
		// index == size is allowed and appends; the message is built from the rejected index and
		// the current size.
		if (index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index+" > "+size);
		ensureCapacity(size + 1);
		// Shifts the size - index elements starting at index one slot right; for index == size
		// nothing is copied.
		System.arraycopy(data, index, data, index+1, size-index);
		data[index] = obj;
		size++;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		// Growth happens once for the whole batch, and the result is false only when c was empty.
		Object[] a = c.toArray();
        int numNew = a.length;
		ensureCapacity(size + numNew);
		System.arraycopy(a, 0, data, size, numNew);
        size += numNew;
        return (numNew != 0);
	}
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		if (index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);

		Object[] a = c.toArray();
		int numNew = a.length;
		ensureCapacity(size + numNew);

		// Elements at index and after move right by numNew to open a gap, and the new elements are
		// copied into it; inserting x, y at index 1 into [a, b, c] gives [a, x, y, b, c].
		int numMoved = size - index;
		if (numMoved > 0) {
			System.arraycopy(data, index, data, index + numNew, numMoved);
		}
		System.arraycopy(a, 0, data, index, numNew);
		size += numNew;

		return (numNew != 0);
	}

	@Override
	public final E get(int index) {
		return (E) data[index];
	}
	@Override
	public final int indexOf(Object objectValue) {
		// findIndex scans from index 0 and returns the first match, or -1.
		return findIndex(objectValue, 0);
	}
	@Override
	public final boolean contains(Object objectValue) {
		if (findIndex(objectValue, 0) >= 0) return true; else return false;
	}
	@Override
	public final boolean containsAll(Collection<?> c) {
		// Stops at the first element of c not found here; an empty c gives true.
		Iterator<?> e = c.iterator();
		while (e.hasNext()) {
			if (!contains(e.next())) {
				return false;
			}
		}
		return true;
	}
	@Override
	public final int lastIndexOf(Object objectValue) {
		throw new UnsupportedOperationException();
	}
	@Override
	public final Iterator<E> iterator(){
		return new ElementIterator();
	}
	@Override
	public final ListIterator<E> listIterator() {
		return listIterator(0);
	}
	@Override
	public final ListIterator<E> listIterator(int index) {
		if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: "+index);
        }
        return new IndexedIterator(index);
	}

	@Override
	public final E set(int index, E element) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
        Object oldValue = data[index];
        data[index] = element;
        return (E) oldValue;
    }

	@Override
	public final boolean remove(Object o) {
		// Removes only the first element that matches the way indexOf matches.
		int index = indexOf(o);
		if (index >= 0) {
			remove(index);
			return true;
		}
		return false;
	}

	@Override
	public final E remove(int index) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
        Object oldValue = data[index];

        // Number of elements after index that slide one slot left to close the gap.
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(data, index+1, data, index, numMoved);
        }
        data[--size] = null; // Let gc do its work

        return (E) oldValue;
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		boolean modified = false;
		// Removal goes through the iterator, whose remove steps the cursor back so the element
		// shifted into the removed slot is still tested.
		Iterator<E> e = iterator();
		while (e.hasNext()) {
			if (c.contains(e.next())) {
				e.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		boolean modified = false;
		Iterator<E> e = iterator();
		while (e.hasNext()) {
			// Same walk as removeAll with the test inverted: elements not in c are dropped.
			if (!c.contains(e.next())) {
				e.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public final List<E> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Object[] toArray() {
		return Arrays.copyOf(data, size);
    }
	@Override
	public final <T> T[] toArray(T[] a) {
		// A too-small array is replaced by a new one of the same runtime component type holding
		// exactly size elements.
		if (a.length < size) {
			// Make a new array of a's runtime type, but my contents:
			return (T[]) Arrays.copyOf(data, size, a.getClass());
		}
		System.arraycopy(data, 0, a, 0, size);
		// When a has room to spare, only the slot right after the copied elements is set to null;
		// later slots keep their contents.
		if (a.length > size)
			a[size] = null;
		return a;
	}

	private final void ensureCapacity(int minCapcity) {
		// Grows when minCapcity is equal to or above capacity, adding increment or doubling when
		// it is zero, and falls back to minCapcity if that is still short; from capacity 0 with
		// increment 0 the sum stays 0, so capacity becomes minCapcity.
		if (minCapcity >= capacity) {
			capacity += (increment == 0) ? capacity : increment;
			if (capacity < minCapcity) {
				capacity  = minCapcity;
			}
			Object[] oldData = data;
			data = new Object[capacity];
			// Only the first size elements are carried over; the rest of the new array starts
			// null.
			System.arraycopy(oldData, 0, data, 0, size);
		}
	}
	private final int findIndex(Object objectValue, int startIndex) {
		// null is matched by identity and other values with objectValue.equals, so the argument's
		// equals decides what counts as a match.
		if (objectValue == null) {
			for(int i=0; i<size; i++) {
				if (data[i] == null)
					return i;
			}
		}else {
			for(int i=0; i<size; i++) {
				if ((objectValue.equals(data[i]))) {
					return i;
				}
			}
		}
		return -1;
	}
	public void trimToSize() {
		int oldCapacity = data.length;
		// Shrinks the array to exactly size slots; an empty vector trimmed to capacity 0 is grown
		// to capacity 1 by the next add through the minCapcity fallback.
		if (size < oldCapacity) {
			data = Arrays.copyOf(data, size);
			capacity = size;
		}
	}

	/** Sets the size of this vector. If the new size is greater than the
	 * current size, new null items are added to the end of the vector.
	 * If the new size is less than the current size, all components at index
	 * newSize and greater are discarded.
	 *
	 * @param newSize the new size of this vector
	 * @exception java.lang.ArrayIndexOutOfBoundsException if the new size is
	 * negative
	 */
	public void setSize(int newSize) {
		// Shrinking nulls the dropped slots; growing relies on slots past size already being null,
		// which holds both for a new array from ensureCapacity and for slots cleared by remove,
		// clear or an earlier shrink.
		if(newSize <= size) {
			for(int i=newSize; i<size; i++) {
				data[i] = null;
			}
		}else {
			ensureCapacity(newSize);
		}
		size = newSize;
	}

	/**
	 * Walks the outer vector by index: cursor is the index the next call to next returns, and
	 * lastReturned is the index last handed out, or -1 when there is none for remove.
	 */
	private class ElementIterator implements Iterator<E>{
		private FastVector<E> list = FastVector.this;
		int cursor;
		int lastReturned;

		private ElementIterator() {
			cursor = 0;
			lastReturned = -1;
		}

		@Override
		public boolean hasNext() {
			if (cursor != list.size) return true; else return false;
		}

		@Override
		public E next() {
			// Checked against the current size; past the end this throws NoSuchElementException.
			if (cursor >= 0 && cursor < list.size) {
				E next = list.get(cursor);
				lastReturned = cursor;
				cursor++;
				return next;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			if (lastReturned == -1) throw new IllegalStateException();

			if (lastReturned < 0 || lastReturned > list.size) throw new ConcurrentModificationException();
			list.remove(lastReturned);
			// After the removal at lastReturned, later elements shift left, so a cursor beyond
			// that index steps back one to stay on the same next element.
			if (lastReturned < cursor) {
				cursor--;
			}

			// Reset so a second remove without a new next or previous throws
			// IllegalStateException.
			lastReturned = -1;
		}
	}

	/**
	 * Adds backward movement, set and add to the forward iterator; the inherited constructor first
	 * sets cursor to 0 and lastReturned to -1, and then the starting index replaces cursor.
	 */
	private final class IndexedIterator extends ElementIterator implements ListIterator<E> {
		private FastVector<E> list = FastVector.this;

		IndexedIterator(int index) {
			cursor = index;
		}

		@Override
		public final boolean hasPrevious() {
			if (cursor != 0) return true; else return false;
		}

		@Override
		public final E previous() {
			try {
				int index = cursor - 1;
				E previous = list.get(index);
				// Moving back makes cursor and lastReturned the same index, so a following remove
				// deletes the element just returned and leaves cursor where it is, pointing at the
				// element shifted into that slot.
				lastReturned = cursor = index;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		@Override
		public final int nextIndex() {
			return cursor;
		}

		@Override
		public final int previousIndex() {
			return cursor - 1;
		}

		@Override
		public final void set(E obj) {
			if (lastReturned == -1) throw new IllegalStateException();

			if (lastReturned < 0 || lastReturned > list.size) throw new ConcurrentModificationException();
			list.set(lastReturned, obj);
		}

		@Override
		public final void add(E obj) {
			try {
				// Inserts before the element that next would return and moves the cursor past it,
				// so a following next is unaffected; lastReturned is cleared so set and remove
				// need a new move first.
				list.add(cursor++, obj);
				lastReturned = -1;
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}
	}

}
