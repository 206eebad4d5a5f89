/*
 * Keeps distinct Comparable elements in ascending natural order by storing them as the keys of a
 * TreeMap, with an empty string as every value. Each Set operation hands off to the matching map
 * or key-set operation. Iteration, toArray and toString therefore all come out sorted. Membership
 * is decided by compareTo, not equals, so two elements that compare as zero count as one.
 */
package il.co.evvelia.aipmlib.lang;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class to apply a tree order to a set.
 * This implementation uses the construct of TreeMap, in the purpose
 * of reusing the existent functionalities.
 */
@SuppressWarnings("rawtypes")
public class AL_Set<S extends Comparable> implements Set<S>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Backing store. Only the keys matter; the value is always "", so a non-null result from put
	 * or remove means the key was present.
	 */
	private TreeMap<S, String> tMap = new TreeMap<S, String>();
	
	public AL_Set() {
		
	}
	
	/**
	 * Duplicates among the arguments collapse into one element. Each element goes through add, so
	 * a null element fails there, because TreeMap with natural ordering rejects null keys.
	 */
	public AL_Set(S ...elements ) {
		for (S currItem : elements) {
			add(currItem);
		}
	}
	
	@Override
	public boolean add(S arg) {
		// put returns the previous value. The placeholder is never null, so null here means the
		// key was new and the set changed.
		return tMap.put(arg, "") == null;
	}

	@Override
	public boolean addAll(Collection<? extends S> argCollection) {
		Iterator<? extends S> collIter = argCollection.iterator();
		boolean anyChange = false;
		boolean currChange;
		while (true) {
			if (!collIter.hasNext()) {
				break;
			}
			S currElement = collIter.next();
			currChange = add(currElement);
			// Once anyChange is true it stays true, so the result reports whether at least one
			// element was actually added.
			if (anyChange || currChange) {
				anyChange = true;
			}
		}
		return anyChange;
	}

	@Override
	public void clear() {
		tMap.clear();
	}

	@Override
	public boolean contains(Object arg) {
		return tMap.containsKey(arg);
	}

	@Override
	public boolean containsAll(Collection<?> argCollection) {
		for (Object currElement : argCollection) {
			if (!contains(currElement)) {
				return false;
			}
		}
		return true;
	}


	@Override
	public boolean isEmpty() {
		return tMap.isEmpty();
	}

	@Override
	public Iterator<S> iterator() {
		return tMap.keySet().iterator();
	}


	@Override
	public boolean remove(Object arg0) {
		return tMap.remove(arg0) != null;
	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		Iterator<?> argIter = arg0.iterator();
		boolean anyChange = false;
		boolean currChange;
		while (true) {
			if (!argIter.hasNext()) {
				break;
			}
			Object currElement = argIter.next();
			// remove reports false for elements that are absent, so absent elements do not count
			// as a change.
			currChange = remove(currElement);
			if (anyChange || currChange) {
				anyChange = true;
			}
		}
		return anyChange;
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		// Takes a snapshot first, so that removing entries does not happen during iteration over
		// the live key set.
		Object[] myArr = toArray();
		boolean anyChange = false;
		boolean currChange;
		for (Object currElemnet : myArr) {
			if (!arg0.contains(currElemnet)) {
				currChange = remove(currElemnet);
				if (anyChange || currChange) {
					anyChange = true;
				}
			}
		}
		
		return anyChange;
	}

	@Override
	public int size() {
		return tMap.size();
	}

	@Override
	public Object[] toArray() {
		return tMap.keySet().toArray();
	}

	@Override
	public <T> T[] toArray(T[] argArray) {
		return tMap.keySet().toArray(argArray);
	}

	/**
	 * out format:
	 * Set<el1,el2,...>
	 */
	@Override
	public String toString() {
		boolean firstTime = true;
		StringBuffer retBuff = new StringBuffer("Set<");
		// The for-each loop uses iterator(), so elements appear in ascending order. An empty set
		// prints as "Set<>".
		for (S currElement : this) {
			if (!firstTime) {
				retBuff.append(",");
			} else {
				firstTime = false;
			}
			retBuff.append(currElement);
		}
		return retBuff.append(">").toString();
	}
	
	public boolean equivalentTo(AL_Set<S> otherSet) {
		// Equal content is tested by containment both ways, using compareTo-based lookup, rather
		// than by equals.
		return this.containsAll(otherSet) && otherSet.containsAll(this);
	}

}
