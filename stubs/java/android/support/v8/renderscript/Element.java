// Stand-in for the support library's android.support.v8.renderscript.Element: hands on to the
// platform's android.renderscript.Element.
package android.support.v8.renderscript;

public class Element {

	final android.renderscript.Element platform;

	Element(android.renderscript.Element platform) {
		this.platform = platform;
	}
}
