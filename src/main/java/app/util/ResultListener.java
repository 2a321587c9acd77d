/*
 * Single-method callback that receives one result of type T.
 */
package app.util;

public interface ResultListener<T> {
    void onResult(T result);
}
