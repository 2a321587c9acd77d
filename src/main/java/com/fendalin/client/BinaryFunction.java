/*
 * Two-argument function whose behavior is fixed by an integer kind at construction: it can merge
 * coroutine context elements, join elements into a comma-separated string, increment an integer,
 * pass an argument through, or release a resource. The default branch folds an element into an
 * accumulated context and places any ContextElement found under ContextKey.KEY outermost.
 */
package com.fendalin.client;

import context.CombinedContext;
import context.ContextKey;
import context.CoroutineContext;
import context.Element;
import context.EmptyCoroutineContext;

import kotlin.jvm.functions.Function2;

import dispatch.ContextElement;

import util.Cleanup;

import values.ValueHolder;

public final class BinaryFunction implements Function2 {
    public final int kind;

    public BinaryFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return YuJianResultStore.emptyCallback((Integer) obj, (Integer) obj2);
            case 1:
            case 2:
                // Kinds 1 and 2 behave the same: the context's own plus merges in the element.
                return ((CoroutineContext) obj).plus((Element) obj2);
            case 3:
                return (Boolean) obj;
            case 4:
                // Kind 4 ignores the second argument and returns the first plus one, so 5 gives 6;
                // unboxing a null first argument throws NullPointerException.
                int i = ((Integer) obj).intValue();
                return i + 1;
            case 5:
                return obj;
            case 6:
                // Kind 6 calls Cleanup.release only for a non-null first argument and returns null
                // in either case.
                if (obj != null) {
                    Cleanup.release();
                }
                return null;
            case 7:
                return (ValueHolder) obj;
            case 8:
                String acc = (String) obj;
                Element item = (Element) obj2;
                // The getClass calls throw NullPointerException on a null argument before any
                // other work.
                acc.getClass();
                item.getClass();
                // With an empty accumulator the element alone is returned; otherwise it is
                // appended after a comma and a space, so folding A then B gives A and then A, B.
                return acc.length() == 0 ? item.toString() : acc + ", " + item;
            default:
                final CoroutineContext accumulated = (CoroutineContext) obj;
                final Element element = (Element) obj2;
                accumulated.getClass();
                element.getClass();
                // Removes any element with the same key so the new one replaces it; if nothing
                // else remains, the element alone is the result.
                final CoroutineContext minusKey = accumulated.minusKey(element.getKey());
                if (minusKey == EmptyCoroutineContext.INSTANCE) {
                    return element;
                }
                final ContextKey key = ContextKey.KEY;
                final ContextElement interceptor = (ContextElement) minusKey.get(key);
                if (interceptor == null) {
                    return new CombinedContext(element, minusKey);
                }
                final CoroutineContext left = minusKey.minusKey(key);
                return left == EmptyCoroutineContext.INSTANCE
                        ? new CombinedContext(interceptor, element)
                        : new CombinedContext(interceptor, new CombinedContext(element, left));
        }
    }
}
