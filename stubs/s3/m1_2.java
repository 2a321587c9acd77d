// Stand-in for media3 TransformationRequest (obfuscated s3.m1_2).
package s3;

public final class m1_2 {
}
