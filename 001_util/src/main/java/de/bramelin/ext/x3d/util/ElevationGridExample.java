/*
 * A short example of the ElevationGridComputation library: takes a grid from its arguments and
 * prints each grid point's vertex, each cell's face normals and the crease normals at each cell.
 */
package de.bramelin.ext.x3d.util;

import javax.vecmath.Vector3f;

public class ElevationGridExample {

    public static void main(String[] args) {
        // The five grid parameters must come first, because the number of heights, x*z, is only
        // known once x and z are read; exit status 2 marks a usage error.
        if (args.length < 5) {
            System.err.println("usage: xCount zCount xSpacing zSpacing creaseAngle height...");
            System.exit(2);
        }
        final int x = Integer.parseInt(args[0]);
        final int z = Integer.parseInt(args[1]);
        final float[] height = new float[x * z];
        // Heights follow the five parameters, one per grid point, so a 3 by 2 grid needs exactly
        // 11 arguments.
        if (args.length != 5 + height.length) {
            System.err.println("expected " + height.length + " heights, got " + (args.length - 5));
            System.exit(2);
        }
        for (int i = 0; i < height.length; i++) {
            height[i] = Float.parseFloat(args[5 + i]);
        }
        // The crease angle, args[4], goes last in the constructor, after the heights, although it
        // comes before them on the command line.
        ElevationGridComputation grid = new ElevationGridComputation(x, z, Float.parseFloat(args[2]),
                Float.parseFloat(args[3]), height, Float.parseFloat(args[4]));

        // getVertex fills this one vector in place, and it is printed before the next call
        // overwrites it.
        Vector3f vertex = new Vector3f();
        for (int j = 0; j < z; j++) {
            for (int i = 0; i < x; i++) {
                grid.getVertex(vertex, i, j);
                System.out.println("vertex (" + i + "," + j + ") " + vertex);
            }
        }
        Vector3f ul = new Vector3f();
        Vector3f lr = new Vector3f();
        // The six vectors are made once and overwritten for every cell, in the parameter order
        // getCreaseNormal expects.
        Vector3f[] crease = new Vector3f[6];
        for (int k = 0; k < crease.length; k++) {
            crease[k] = new Vector3f();
        }
        // Cells lie between grid points, so an x by z grid has (x-1)*(z-1) cells; a grid one point
        // wide or deep prints vertices only.
        for (int j = 0; j < z - 1; j++) {
            for (int i = 0; i < x - 1; i++) {
                grid.getNormals(ul, lr, i, j);
                System.out.println("cell (" + i + "," + j + ") upper-left " + ul + " lower-right " + lr);
                grid.getCreaseNormal(crease[0], crease[1], crease[2], crease[3], crease[4], crease[5], i, j);
                System.out.println("  crease upper-left " + crease[0] + " center " + crease[1] + " top " + crease[2]
                        + " lower-right " + crease[3] + " left " + crease[4] + " bottom " + crease[5]);
            }
        }
    }
}
