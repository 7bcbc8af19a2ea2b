/*
 * Exposes DimenBase.convert through a public static toPixels method returning int.
 */
package app.dimen;

public abstract class DimenUtil extends DimenBase {

	public static int toPixels(float value) {
		return DimenBase.convert(value);
	}

}
