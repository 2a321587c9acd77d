// Stand-in for the interface a WeChat auth plugin component implements (outside the first commit).
package app.wxauth;

public interface AuthComponent {
}
