// Stand-in for Guava Preconditions (obfuscated u6.g_2).
package u6;

public final class g_2 {
    private g_2() {}

    /** checkArgument(expression) */
    public static void k(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    /** checkArgument(expression, template, arg): %s in the template takes the argument. */
    public static void n(boolean expression, String template, Object arg) {
        if (expression) return;
        int at = template.indexOf("%s");
        throw new IllegalArgumentException(at < 0 ? template : template.substring(0, at) + arg + template.substring(at + 2));
    }
}
