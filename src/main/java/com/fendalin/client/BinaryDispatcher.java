/*
 * Packs five unrelated two-argument Kotlin callbacks into one class, chosen by kind, with the
 * captured owner as shared context. Kinds 0 and 1 forward two Integer progress values to a live
 * finalizer or a montage. Kinds 2 and 3 search a CharSequence from a start index and return a Pair
 * of match position and match length, or null when nothing matches. Any other kind takes an int
 * and an element and returns an updated int, after comparing the element with a counterpart found
 * through the owner.
 */
package com.fendalin.client;

import java.util.List;
import java.util.NoSuchElementException;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import mb.n0;
import mb.q_2;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;

import rb.r_2;

/** Two-argument callback, dispatched by kind. */
public final class BinaryDispatcher implements Function2 {

    /**
     * Selects the branch of invoke; every value above 3 reaches the default branch.
     */
    public final int kind;
    /**
     * Its runtime type must suit the kind: YuJianLiveFinalizer, YuJianMontage, char[], a List of
     * String or qb.h; a mismatch fails with ClassCastException only when invoke runs.
     */
    public final Object owner;

    public BinaryDispatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (kind) {
            case 0: return YuJianLiveFinalizer.reportRallyProgress((YuJianLiveFinalizer) owner, (Integer) arg1, (Integer) arg2);
            case 1: return YuJianMontage.updateClipProgress((YuJianMontage) owner, (Integer) arg1, (Integer) arg2);
            case 2: {
                // 查找任一字符,返回 (位置, 长度 1)
                char[] chars = (char[]) owner;
                CharSequence sequence = (CharSequence) arg1;
                int startIndex = ((Integer) arg2).intValue();
                // Case-sensitive, since ignoreCase is false. Example: chars {'b', 'c'} in "abc"
                // from 0 gives index 1, so the result is (1, 1).
                int index = StringsKt.indexOfAny(sequence, chars, startIndex, false);
                Pair match;
                if (index < 0) {
                    match = null;
                } else {
                    match = new Pair(index, 1);
                }
                return match;
            }
            case 3: {
                // 查找任一字符串,返回 (位置, 匹配长度)
                List strings = (List) owner;
                CharSequence sequence = (CharSequence) arg1;
                int startIndex = ((Integer) arg2).intValue();
                // At each position the candidates are tried in list order, so the first listed
                // string that matches wins, not the longest. Example: ["ab", "a"] in "xab" from 0
                // finds nothing at 0, matches "ab" at 1 and returns (1, 2).
                int size = strings.size();
                Pair result = null;
                Pair match;
                search: {
                    // A one-element list searches for that single string through StringsKt.indexOf.
                    if (size == 1) {
                        int singleSize = strings.size();
                        if (singleSize == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (singleSize != 1) {
                            throw new IllegalArgumentException("List has more than one element.");
                        }
                        String single = (String) strings.get(0);
                        // This branch passes startIndex through as given; only the multi-string
                        // branch below clamps a negative start to 0.
                        int index = StringsKt.indexOf(sequence, single, startIndex, false);
                        if (index >= 0) {
                            match = new Pair(index, single);
                        } else {
                            match = null;
                        }
                    } else {
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        // The range runs to length() inclusive, so the position just past the last
                        // character is also tried, where only an empty candidate can match.
                        IntRange range = new IntRange(startIndex, sequence.length());
                        boolean isString = sequence instanceof String;
                        int step = range.getStep();
                        int last = range.getLast();
                        if (isString) {
                            // IntRange has step 1, so this is false only when startIndex is beyond
                            // the length; the search then yields null without testing any
                            // candidate.
                            if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                                while (true) {
                                    String found = null;
                                    for (Object candidate : strings) {
                                        String s = (String) candidate;
                                        // String input uses case-sensitive regionMatches. Other
                                        // CharSequences go through StringsKt.regionMatches.
                                        if (s.regionMatches(0, (String) sequence, startIndex, s.length())) {
                                            found = s;
                                            break;
                                        }
                                    }
                                    if (found != null) {
                                        match = new Pair(startIndex, found);
                                        break search;
                                    }
                                    // Equality is checked before stepping so the loop ends right
                                    // after testing the last position.
                                    if (startIndex == last) {
                                        break;
                                    }
                                    startIndex += step;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                            while (true) {
                                String found = null;
                                for (Object candidate : strings) {
                                    String s = (String) candidate;
                                    if (StringsKt.regionMatches(s, 0, sequence, startIndex, s.length(), false)) {
                                        found = s;
                                        break;
                                    }
                                }
                                if (found != null) {
                                    match = new Pair(startIndex, found);
                                    break search;
                                }
                                if (startIndex == last) {
                                    break;
                                }
                                startIndex += step;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                // Replaces the matched string with its length so both searchers return the same
                // (position, length) shape.
                if (match != null) {
                    Object position = match.getFirst();
                    Integer length = ((String) match.getSecond()).length();
                    result = new Pair(position, length);
                }
                return result;
            }
            default: {
                // Default branch: the owner is cast to qb.h, arg1 is the running int and arg2 an
                // element whose key is passed to e.n on the owner, and that result is what arg2 is
                // compared against.
                qb.h accumulator = (qb.h) owner;
                int totalSize = ((Integer) arg1).intValue();
                ua.e_2 coroutine = (ua.e_2) arg2;
                ua.f_2 prevKey = coroutine.getKey();
                ua.e_2 prevElement = accumulator.e.n(prevKey);
                // For the q_2.b key, arg2 is walked up a chain: each step reads a handle from
                // mb.v0_2.b and takes its parent, stopping at null, at the counterpart, or at an
                // object that is not an r_2.
                if (prevKey == q_2.b) {
                    n0 collectJob = (n0) prevElement;
                    n0 coroutineDeferred = (n0) coroutine;
                    for (;;) {
                        n0 parent = null;
                        if (coroutineDeferred == null) {
                            coroutineDeferred = null;
                            break;
                        }
                        if (coroutineDeferred == collectJob || !(coroutineDeferred instanceof r_2)) {
                            break;
                        }
                        r_2 scopeJob = (r_2) coroutineDeferred;
                        mb.i_2 handle = (mb.i_2) mb.v0_2.b.get(scopeJob);
                        if (handle != null) {
                            parent = handle.getParent();
                        }
                        coroutineDeferred = parent;
                    }
                    // If the walk stopped anywhere but the counterpart, the call throws
                    // IllegalStateException naming both, and nothing is counted.
                    if (coroutineDeferred != collectJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n" +
                                "\t\tEmission from another coroutine is detected.\n" +
                                "\t\tChild of " + coroutineDeferred + ", expected child of " + collectJob + ".\n" +
                                "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    }
                    // Only a non-null counterpart adds one; a null counterpart is accepted only
                    // when the walk also ended at null.
                    if (collectJob != null) {
                        totalSize++;
                    }
                } else if (coroutine != prevElement) {
                    totalSize = Integer.MIN_VALUE;
                } else {
                    totalSize++;
                }

                return totalSize;
            }
        }
    }

}
