// Stand-in for a library value holder (made-up name values.ValueHolder) that a decompiled lambda
// only casts and returns.
package values;

public class ValueHolder {
}
