// Stand-in for toxiclibs' Vec3D, which no reachable registry serves. It holds only what demo.java
// calls: the constructor, the fields and the three in-place rotations.
package toxi.geom;

public class Vec3D {

    public float x, y, z;

    public Vec3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Turns +y toward +z by theta radians.
    public Vec3D rotateX(float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        float y = this.y * c - this.z * s;
        this.z = this.y * s + this.z * c;
        this.y = y;
        return this;
    }

    // Turns +z toward +x by theta radians.
    public Vec3D rotateY(float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        float x = this.x * c + this.z * s;
        this.z = this.z * c - this.x * s;
        this.x = x;
        return this;
    }

    // Turns +x toward +y by theta radians.
    public Vec3D rotateZ(float theta) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta);
        float x = this.x * c - this.y * s;
        this.y = this.x * s + this.y * c;
        this.x = x;
        return this;
    }
}
