/*
 * Checks the value types of the lang package: integer and text range lists, composite keys, sets
 * and an escaping tokenizer. Range text is a comma-separated list of sub-ranges whose bounds are
 * joined by "-" or "~". "!" negates a sub-range, and a backslash makes a "-" inside a bound
 * literal. Malformed text is refused with an exception. Overlapping sub-ranges are accepted only
 * when the last constructor argument is true, and then a merged copy can be asked for.
 */
package il.co.evvelia.aipmlib.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import il.co.evvelia.aipmlib.ValidityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** L5 ranges, keys, sets and the tokenizer (Robolectric: a refused range is logged). */
@RunWith(RobolectricTestRunner.class)
public class LibValuesTest {

    @Test
    public void rangesKeysSetsAndTokenizerDoTheirJob() throws Exception {
        // Spaces are ignored, and a minus at the start of a bound is a sign, so "-3--1" means -3
        // to -1.
        AL_RangesInt r = new AL_RangesInt(" 1-5, 8, -3--1", null, false);
        assertTrue(r.includes(4) && r.includes(8) && r.includes(-2));
        assertFalse(r.includes(6) || r.includes(0));
        // Including means every value of the other range is inside; 4-6 fails because of 6.
        assertTrue(r.toolsIncludesCast(new AL_RangesInt("2-3", null, false)));
        assertFalse(r.toolsIncludesCast(new AL_RangesInt("4-6", null, false)));
        // The overlap with 4-9 keeps 4-5 from the first sub-range and 8 from the second.
        assertEquals("4-5,8", r.getOverlapIntRng(new AL_RangesInt("4-9", null, false)).toString());
        AL_RangesInt not = new AL_RangesInt("!1-5", null, false);
        assertTrue(not.includes(6) && !not.includes(3));
        AL_RangesInt inside = new AL_RangesInt("2-3", null, false);
        // 2-3 lies wholly in the excluded region, so there is no inclusion or intersection in
        // either direction.
        assertFalse(not.toolsIncludesCast(inside) || not.toolsIntersects(inside) || inside.toolsIntersects(not));
        assertTrue(not.toolsIncludesCast(new AL_RangesInt("7-9", null, false)) && not.toolsIntersects(new AL_RangesInt("4-9", null, false)));
        // Everything outside 0-6 is also outside 1-5, and "!7" shares values with "!1-5".
        assertTrue(not.toolsIncludesCast(new AL_RangesInt("!0-6", null, false)) && not.toolsIntersects(new AL_RangesInt("!7", null, false)));
        // Blank text includes every value.
        assertTrue(new AL_RangesInt(" ", null, false).includes(-7));
        // "cat" counts although it sorts after the bound "c" in plain string order; "dog" does
        // not.
        assertTrue(new AL_RangesText("a-c", null, false).includes("cat"));
        assertFalse(new AL_RangesText("a-c", null, false).includes("dog"));

        // Keys compare part by part: equal first parts leave it to the second.
        assertTrue(new AL_Key(1, "b").compareTo(new AL_Key(1, "c")) < 0);
        // A null part sorts before a non-null one.
        assertTrue(new AL_Key((Comparable) null).compareTo(new AL_Key(5)) < 0);
        // A shorter key sorts before a longer one with the same leading parts.
        assertTrue(new AL_Key(1).compareTo(new AL_Key(1, 0)) < 0);
        // descending reverses order, so the key with 3 sorts after the one with 5.
        assertTrue(new AL_Key(AL_Key.descending(3)).compareTo(new AL_Key(AL_Key.descending(5))) > 0);
        assertEquals(new AL_Key(2, "x"), new AL_Key(2, "x"));

        AL_Set<Integer> s = new AL_Set<>(3, 1, 2);
        // A duplicate is not added, and add reports false.
        assertFalse(s.add(2));
        assertEquals("Set<1,2,3>", s.toString());
        // retainAll reports true because 1 was removed.
        assertTrue(s.retainAll(Arrays.asList(2, 3, 4)));
        assertTrue(s.equivalentTo(new AL_Set<>(3, 2)));

        // The Java text is a\,b,,c: the escaped comma stays inside the first token, and the two
        // commas in a row make an empty token.
        AL_Tokenizer t = new AL_Tokenizer("a\\,b,,c", ',', '\\');
        assertEquals(3, t.countAllTokens());
        assertArrayEquals(new String[] {"a,b", "", "c"}, t.getAllTokens());
        // false keeps the escape character in the returned token.
        assertEquals("a\\,b", t.getToken(0, false));
    }

    @Test
    public void malformedRangesAreRefused() throws Exception {
        // The cases are reversed bounds, a doubled sign, three bounds, and overlap while it is not
        // allowed.
        for (String bad : new String[] {"5-3", "--3", "1-2-3", "1-3,3-5"}) {
            try {
                new AL_RangesInt(bad, null, false);
                fail(bad);
            } catch (RuntimeException expected) { }
        }
        try {
            // A bound that is not a number throws ValidityException.
            new AL_RangesInt("1-x", null, false);
            fail();
        } catch (ValidityException expected) { }
        // toString keeps the text as given, while getRangeNoOverlaps merges 1-5 and 4-8 into 1-8.
        AL_RangesInt overlapping = new AL_RangesInt("1-5,4-8,10", null, true);
        assertTrue(overlapping.isSubRangesOverlap());
        assertEquals("1-8,10", overlapping.getRangeNoOverlaps().toString());
        assertEquals("1-5,4-8,10", overlapping.toString());
    }

    @Test
    public void tildeDelimiterAndEscapesLetBoundsHoldMinusSigns() throws Exception {
        // With "~" joining the bounds, both bounds can carry minus signs.
        AL_RangesInt neg = new AL_RangesInt("-5~-3,2~4", null, false);
        assertTrue(neg.includes(-4) && neg.includes(3));
        assertFalse(neg.includes(-2) || neg.includes(5));
        // The merged copy keeps the "~" delimiter of its source.
        assertEquals("1~8", new AL_RangesInt("1~5,4~8", null, true).getRangeNoOverlaps().toString());
        // When "~" joins the bounds, a "-" inside a text bound is plain text.
        assertTrue(new AL_RangesText("A-1~A-3", null, false).includes("A-2"));
        // An escaped minus stays part of the bound when "-" joins the bounds.
        assertTrue(new AL_RangesText("x\\-1-x\\-3", null, false).includes("x-2"));
        assertFalse(new AL_RangesText("x\\-1-x\\-3", null, false).includes("x-4"));
    }
}
