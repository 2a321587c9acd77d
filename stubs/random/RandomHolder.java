// Stand-in for the Kotlin/JDK platform random holder (made-up name random.RandomHolder): a source
// whose current() gives this thread's random generator.
package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomHolder {
    public static final Generator generator = new Generator();

    private RandomHolder() {
    }

    public static final class Generator {
        public Random current() {
            return ThreadLocalRandom.current();
        }
    }
}
