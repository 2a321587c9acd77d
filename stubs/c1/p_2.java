// Stand-in for media3 Effect (obfuscated c1.p_2): marker of a video effect in a composition.
package c1;

public interface p_2 {
}
