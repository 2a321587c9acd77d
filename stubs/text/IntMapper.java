// Stand-in for a Kotlin (Int) -> Any? lambda type (made-up name text.IntMapper).
package text;

public interface IntMapper {
    Object map(int value);
}
