// Stand-in for MaterialIntroView (co.mobiwise.materialintro, not served): the focus shape.
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE, RECTANGLE
}
