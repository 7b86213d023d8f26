/*
 * Fixed pairs of two float values, named by size (large or small) and shape (wide or tall), shared
 * as constants.
 */
package id.jaltavik.library.dialog;

public class DialogSizes {
    public static final float[] largeWide = {320, 140};
    public static final float[] smallWide = {280, 140};
    public static final float[] largeTall = {320, 260};
    public static final float[] smallTall = {280, 320};
}
