// Stand-in for kotlin-stdlib's kotlin.collections.AbstractCollection (made-up name
// collections.SelfReference): its toString lambda compares each element with the collection itself.
package collections;

import java.util.AbstractCollection;

public abstract class SelfReference<E> extends AbstractCollection<E> {
}
