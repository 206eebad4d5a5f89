/*
 * Represents a composite key of one or more Comparable values that sorts element by element, so it
 * can serve as an ordered or hashed map key. Keys are built from one to seven values or from an
 * array. compareTo orders them and also defines equals, and the hash is the XOR of the element
 * hashes. The static descending helper wraps a value so that it sorts in reverse inside a key,
 * which lets one key mix ascending and descending parts. Elements can be read by index, iterated
 * in order or copied out.
 */
package il.co.evvelia.aipmlib.lang;

import il.co.evvelia.aipmlib.AL;

import java.io.Serializable;
import java.util.Iterator;

/**
 * מייצג מפתח המורכב ממספר ערכים.
 */
public class AL_Key implements Comparable, Serializable, Iterable<Comparable>
{
    private static final long serialVersionUID = 1L;
    /**
     * The fixed-arity constructors allocate this array themselves; the array constructor uses the
     * caller's array.
     */
    Comparable[] elements;
    /**
     * מחזיר מפתח המכיל ערך יחיד
     */
    public AL_Key(Comparable key1)
    {
        elements = new Comparable[1];
        elements[0] = key1;
    }
    public AL_Key(Comparable[] keys)
    {
        // Stores the caller's array itself, so changing that array afterwards changes this key's
        // order and hash.
        elements = keys;
    }
    /**
     * מחזיר מפתח המכיל שני ערכים
     */
    public AL_Key(Comparable key1, Comparable key2)
    {
        elements = new Comparable[2];
        elements[0] = key1;
        elements[1] = key2;
    }
    /**
     * מחזיר מפתח המכיל שלושה ערכים
     */
    public AL_Key(Comparable key1, Comparable key2, Comparable key3)
    {
        elements = new Comparable[3];
        elements[0] = key1;
        elements[1] = key2;
        elements[2] = key3;
    }
    /**
     * מחזיר מפתח המכיל ארבעה ערכים
     */
    public AL_Key(Comparable key1, Comparable key2, Comparable key3, Comparable key4)
    {
        elements = new Comparable[4];
        elements[0] = key1;
        elements[1] = key2;
        elements[2] = key3;
        elements[3] = key4;
    }
    /**
     * מחזיר מפתח המכיל חמישה ערכים
     */
    public AL_Key(Comparable key1, Comparable key2, Comparable key3, Comparable key4, Comparable key5)
    {
        elements = new Comparable[5];
        elements[0] = key1;
        elements[1] = key2;
        elements[2] = key3;
        elements[3] = key4;
        elements[4] = key5;
    }
    /**
     * מחזיר מפתח המכיל שישה ערכים
     */
    public AL_Key(Comparable key1, Comparable key2, Comparable key3, Comparable key4, Comparable key5, Comparable key6)
    {
        elements = new Comparable[6];
        elements[0] = key1;
        elements[1] = key2;
        elements[2] = key3;
        elements[3] = key4;
        elements[4] = key5;
        elements[5] = key6;
    }
    /**
     * מחזיר מפתח המכיל שבעה ערכים
     */
    public AL_Key(Comparable key1, Comparable key2, Comparable key3, Comparable key4, Comparable key5, Comparable key6, Comparable key7)
    {
        elements = new Comparable[7];
        elements[0] = key1;
        elements[1] = key2;
        elements[2] = key3;
        elements[3] = key4;
        elements[4] = key5;
        elements[5] = key6;
        elements[6] = key7;
    }

    /**
     * משווה את הערכים לפי הסדר; null קטן מכל ערך, ובשוויון מפתח קצר יותר קודם
     */
    public int compareTo(Object right)
    {
        Comparable[] rightElements = ((AL_Key)right).elements;
        int result = 0;
        // Only the common prefix is walked, and the loop stops at the first unequal element.
        int minLen = Math.min(elements.length, rightElements.length);
        for (int i = 0; i < minLen && result == 0; i++)
        {
            Comparable leftElement = elements[i];
            Comparable rightElement = rightElements[i];
            if (leftElement == null || rightElement == null)
            {
                if (leftElement == null && rightElement == null)
                {
                    result = 0;
                }
                else
                {
                    // A null element sorts before any non-null one, and two nulls count as equal.
                    // For example, ("a", null) against ("a", 5) gives -1.
                    result = (leftElement == null ? -1 : 1);
                }
            }
            else
            {
                try
                {
                    result = leftElement.compareTo(rightElement);
                }
                catch (ClassCastException e)
                {
                    // Values of unrelated types fall back to ordering by fully qualified class
                    // name, so an Integer sorts before a String because "java.lang.Integer" is
                    // less than "java.lang.String".
                    result = elements[i].getClass().getName().compareTo(rightElements[i].getClass().getName());
                }
            }
        }
        // With an equal prefix the shorter key comes first: ("a") against ("a", 1) returns -1, and
        // keys of equal length return 0.
        if (result != 0)
            return result;
        else if (elements.length == rightElements.length)
            return 0;
        else
            return (elements.length > rightElements.length ? 1 : -1);
    }

    /**
     * בודק אם המפתח שווה לכניסה
     */
    @Override
    public boolean equals(Object entry1)
    {
        if (entry1 == null)
            return false;
        // Requires exactly the same class, so a subclass instance never equals a plain AL_Key even
        // when compareTo gives 0.
        if (!(getClass().equals(entry1.getClass())))
            return false;
        return ((this.compareTo(entry1) == 0) ? true : false);
    }

    /**
     * מחזיר ערך בודד מהמפתח
     */
    public Comparable get(int i)
    {
        return elements[i];
    }

    /**
     * מחזיר את תוכן המפתח (רבדים) כמחרוזת
     */
    public String getContentsAsString()
    {
        try
        {
            StringBuffer s1 = new StringBuffer(20);
            for (int i = 0; i < elements.length ; i++)
            {
                if (i > 0) s1.append(',');
                // Elements are comma-separated and a null is written as the text null, so (1,
                // null, "x") gives 1,null,x, and a null element prints the same as the string
                // "null".
                if (elements[i] != null)
                    s1.append(elements[i].toString());
                else
                    s1.append("null");
            }
            return  s1.toString();
        }
        catch (Exception e)
        {
            AL.logWarning("יש בעיה ביצירת מפתח");
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode()
    {
        // XOR of the element hashes with nulls skipped, so position does not matter: (1, 2) and
        // (2, 1) hash alike, and a key holding only nulls hashes to 0.
        int hashCode = 0;
        for (Comparable element : elements)
        {
            if (element != null)
                hashCode = hashCode ^ element.hashCode();
        }
        return hashCode;
    }

    /**
     * מחזיר את מספר הרבדים
     */
    public int getElementsCount()
    {
        return elements.length;
    }

    /**
     * מחזיר אובייקט משווה המסדר את האובייקט המקורי בסדר הפוך
     */
    public static Comparable descending(Comparable left)
    {
        // Use it inside a key, for example new AL_Key(a, descending(b)), to sort that element in
        // reverse. Both keys compared must wrap the value at that position; otherwise the
        // comparison throws ClassCastException and falls back to class names.
        return new T_DescendingComparable(left);
    }

    private static class T_DescendingComparable implements Comparable<T_DescendingComparable>, Serializable
    {
        public Comparable value;
        public T_DescendingComparable(Comparable left)
        {
            value = left;
        }
        public int compareTo(T_DescendingComparable right)
        {
            try
            {
                // Negates the wrapped comparison: wrapping 3 and 5 gives -(3.compareTo(5)) = 1, so
                // 3 sorts after 5. The wrapped value must be non-null here, in toString and in
                // hashCode.
                return -this.value.compareTo(right.value);
            }
            catch (ClassCastException e)
            {
                return -this.value.getClass().getName().compareTo(right.value.getClass().getName());
            }
        }
        @Override
        public String toString()
        {
            return "Comp<->:" + value.toString();
        }
        @Override
        public boolean equals(Object left)
        {
            if (!(left instanceof T_DescendingComparable))
                return false;
            else
                return (((T_DescendingComparable)left).compareTo(this) == 0) ? true : false;
        }
        @Override
        public int hashCode()
        {
            // Hashes as the wrapped value, which matches equals comparing the wrapped values.
            return value.hashCode();
        }
    }

    @Override
    public Iterator<Comparable> iterator()
    {
        return new Iterator<Comparable>()
        {
            int currPos = 0;

            @Override
            public boolean hasNext()
            {
                // Reads the count on each call, so it follows the live elements array.
                return (currPos < getElementsCount());
            }

            @Override
            public Comparable next()
            {
                // Past the end, get throws ArrayIndexOutOfBoundsException rather than
                // NoSuchElementException.
                return get(currPos++);
            }

            @Override
            public void remove() { }
        };
    }
    /**
     * Returns a shallow copy: replacing entries in it leaves the key unchanged, but the element
     * objects themselves are shared.
     */
    public Comparable[] getAllElements() { return elements.clone(); }
}
