// Stand-in for androidx.collection's SimpleArrayMap as the animation handler uses it: animation
// -> uptime in ms.
package maps;

import java.util.HashMap;

public class TimedMap extends HashMap<Object, Long> {
}
