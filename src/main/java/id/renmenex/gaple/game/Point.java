/*
 * Mutable pair of public integer coordinates, x and y, with no checks.
 */
package id.renmenex.gaple.game;

public class Point {
    public int x;
    public int y;
}
