/*
 * Builds geometry for a regular height grid: each grid index (x,z) becomes a vertex, and each cell
 * splits into an upper-left and a lower-right triangle whose face normals come from cross
 * products. getCreaseNormal blends those face normals with neighbouring triangles when the angle
 * between them is below creaseAngle. All methods write into caller-supplied vectors and reuse
 * private scratch vectors held by the instance, so one instance must not be used from several
 * threads at once. Cell methods read the grid points at x+1 and z+1, so cell indices must stay
 * within 0..xDimension-2 and 0..zDimension-2.
 */
package de.bramelin.ext.x3d.util;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public class ElevationGridComputation {

    private final int xDimension;
    private final int zDimension;
    private final float xSpacing;
    private final float zSpacing;
    /**
     * Row-major heights: the value for grid point (x,z) sits at index x + z * xDimension.
     */
    private final float[] height;
    /**
     * Compared against Vector3f.angle, so it is in radians; at 0 or below no triangle is ever
     * smoothed, because an angle is never negative.
     */
    private final float creaseAngle;
    
    /**
     * Scratch vectors reused by every call: dir0 and dir1 serve getNormal, vertex0-2 getULNormal,
     * vertex3-5 getLRNormal, and the normal fields getCreaseNormal, so these calls never overwrite
     * each other's inputs mid-computation.
     */
    private final Vector3f dir0;
    private final Vector3f dir1;
    private final Vector3f vertex0;
    private final Vector3f vertex1;
    private final Vector3f vertex2;
    private final Vector3f vertex3;
    private final Vector3f vertex4;
    private final Vector3f vertex5;
    private final Vector3f normalUL;
    private final Vector3f normalLR;
    private final Vector3f normalPreX;
    private final Vector3f normalPreZ;
    private final Vector3f normalSucX;
    private final Vector3f normalSucZ;
    
    /**
     * 
     * @param x Number of grid entries in x-coordinate
     * @param z Number of grid entries in z-coordinate
     * @param xSpacing The distance between horizontal adjacent grid points
     * @param zSpacing The distance between vertical adjacent grid points
     * @param height A float array with <code>x * z</code> entries holding the height/y value
     * @param creaseAngle Maximum angle to smoothen between elevation up/low triangles
     */
    public ElevationGridComputation(final int x, final int z, final float xSpacing, final float zSpacing, final float[] height, final float creaseAngle) {
        this.xDimension = x;
        this.zDimension = z;
        this.xSpacing = xSpacing;
        this.zSpacing = zSpacing;
        this.height = height;
        this.creaseAngle = creaseAngle;
        
        dir0 = new Vector3f();
        dir1 = new Vector3f();
        vertex0 = new Vector3f();
        vertex1 = new Vector3f();
        vertex2 = new Vector3f();
        vertex3 = new Vector3f();
        vertex4 = new Vector3f();
        vertex5 = new Vector3f();
        normalUL = new Vector3f();
        normalLR = new Vector3f();
        normalPreX = new Vector3f();
        normalPreZ = new Vector3f();
        normalSucX = new Vector3f();
        normalSucZ = new Vector3f();
    }
    
    /**
     * Computes the vertex based on the x,z position within the grid 
     * @param vertex The result vertex will be written here
     * @param x x position within the grid
     * @param z z position within the grid
     */
    public void getVertex(final Tuple3f vertex, int x, int z) {
        // Grid z maps to negative y and the height goes into z; for xDimension 4, x=1, z=2,
        // xSpacing 0.5 and zSpacing 2 the vertex is (0.5, -4, height[9]).
        vertex.x = xSpacing * x;
        vertex.y = -zSpacing * z;
        vertex.z = height[x + z * xDimension];
    }
    
    /**
     * Compute the normal vector at a given origin vertex with two neighbour vertices
     * @param normal The resulting normal vector gets written here
     * @param origin The vertex at the origin of both normal vectors
     * @param first The vertex of a first (arbitrary) neighbour point
     * @param second The vertex of a second (arbitrary) neighbour point
     */
    public void getNormal(final Vector3f normal, final Tuple3f origin, final Tuple3f first, final Tuple3f second) {
        dir0.x = first.x - origin.x;
        dir0.y = first.y - origin.y;
        dir0.z = first.z - origin.z;
        
        dir1.x = second.x - origin.x;
        dir1.y = second.y - origin.y;
        dir1.z = second.z - origin.z;
        
        // The operand order fixes the orientation: on a flat grid with unit spacing, getULNormal
        // gives dir0=(1,0,0), dir1=(0,-1,0) and the normal (0,0,1), pointing along the height
        // axis.
        normal.cross(dir1, dir0);
        normal.normalize();
    }
    
    /**
     * Computes both normal vectors of the top-left and lower-right triangle based on the x,z position within the grid
     * @param ulNormal The top-left normal will be written here
     * @param lrNormal The lower-right normal will be written here
     * @param x x position within the grid
     * @param z z position within the grid
     */
    public void getNormals(final Vector3f ulNormal, final Vector3f lrNormal, final int x, final int z) {
        // Both triangles of cell (x,z) share the diagonal from (x+1,z) to (x,z+1).
        getULNormal(ulNormal, x, z);
        getLRNormal(lrNormal, x, z);
    }
    
    /**
     * Computes the normal vector of the lower-right triangle based on the x,z position within the grid
     * @param normal The lower-right normal will be written here
     * @param x x position within the grid
     * @param z z position within the grid
     */
    public void getLRNormal(final Vector3f normal, final int x, final int z) {
        // The lower-right triangle has its origin at (x+1,z+1) and uses the opposite corners as
        // neighbours, which keeps its normal on the same side as the upper-left one; on a flat
        // grid both give (0,0,1).
        getVertex(vertex3, x + 1, z + 1);
        getVertex(vertex4, x + 0, z + 1);
        getVertex(vertex5, x + 1, z + 0);
        getNormal(normal, vertex3, vertex4, vertex5);
    }
    
    /**
     * Computes the normal vector of the top-left triangle based on the x,z position within the grid
     * @param normal The top-left normal will be written here
     * @param x x position within the grid
     * @param z z position within the grid
     */
    public void getULNormal(final Vector3f normal, final int x, final int z) {
        getVertex(vertex0, x + 0, z + 0);
        getVertex(vertex1, x + 1, z + 0);
        getVertex(vertex2, x + 0, z + 1);
        getNormal(normal, vertex0, vertex1, vertex2);
    }
    
    /**
     * Compute the crease normals around the given x,z index (grid point)
     * @param normalAtUL The resulting upper-left crease normal
     * @param normalAtCenter The resulting center crease normal
     * @param normalAtTop The resulting top crease normal
     * @param normalAtLR The resulting lower-right crease normal
     * @param normalAtLeft The resulting left crease normal
     * @param normalAtBottom The resulting bottom crease normal
     * @param x The x index of the grid point
     * @param z The z index of the grid point
     */
    public void getCreaseNormal(final Vector3f normalAtUL, final Vector3f normalAtCenter, final Vector3f normalAtTop,
            final Vector3f normalAtLR, final Vector3f normalAtLeft, final Vector3f normalAtBottom, final int x, final int z) {
        // Get current lower and upper triangle
        getNormals(normalUL, normalLR, x, z);
        
        // Fetch normals of surrounding triangles
        if(x > 0 && z > 0) {
            // The lower-right triangle of the diagonal predecessor cell is the neighbour compared
            // with this cell's upper-left triangle.
            getLRNormal(normalPreX, x - 1, z - 1);
        } else {
            // At the first row or column the triangle is compared with itself, giving angle 0, so
            // with a positive creaseAngle the blend below leaves normalUL unchanged.
            normalPreX.set(normalUL);
        }
        
        // Mirrors the check above: the diagonal successor cell (x+1,z+1) exists only when both of
        // its indices are at most the dimension minus 2.
        if(x < xDimension - 2 && z < zDimension - 2) {
            getULNormal(normalSucX, x + 1, z + 1);
        } else {
            normalSucX.set(normalLR);
        }
        
        // Check upper-left crease normal
           
        normalAtUL.set(normalUL);
        // Sums the two unit normals and renormalizes, which gives their equal-weight average
        // direction; for example, (0,0,1) and (1,0,0) give (0.707,0,0.707).
        if(normalPreX.angle(normalUL) < creaseAngle) {
            normalAtUL.set(
                normalPreX.x + normalAtUL.x,
                normalPreX.y + normalAtUL.y,
                normalPreX.z + normalAtUL.z
            );
            normalAtUL.normalize();
        }
        
        // Check lower-right crease normal
        
        normalAtLR.set(normalLR);
        if(normalSucX.angle(normalLR) < creaseAngle) {
            normalAtLR.set(
                normalSucX.x + normalAtLR.x,
                normalSucX.y + normalAtLR.y,
                normalSucX.z + normalAtLR.z
            );
            normalAtLR.normalize();
        }
        
        // Check center typical angle of upper-left and lower-right triangle
        if(normalUL.angle(normalLR) < creaseAngle) {
            // Smoothen center normal since it's crease below the given angle
            normalAtCenter.set((normalUL.x + normalLR.x) / 2.0f, (normalUL.y + normalLR.y) / 2.0f, (normalUL.z + normalLR.z) / 2.0f);
            // Halving before normalizing does not change the direction; only the renormalized
            // result is kept.
            normalAtCenter.normalize();
            
            // With a smoothed centre, top, left and bottom all share the averaged normal.
            normalAtTop.set(normalAtCenter);
            normalAtLeft.set(normalAtCenter);
            normalAtBottom.set(normalAtCenter);
        } else {
            // Use just the regular old normal for each vertex
            normalAtCenter.set(normalUL);
            
            // Past the crease angle, top takes the upper-left face normal, while left and bottom
            // take the lower-right one.
            normalAtTop.set(normalUL);
            normalAtLeft.set(normalLR);
            normalAtBottom.set(normalLR);
        }
    }
}
