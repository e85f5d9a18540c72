// Stand-in for MaterialIntroView (co.mobiwise.materialintro, not served): how much of the target the focus covers.
package co.mobiwise.materialintro.shape;

public enum Focus {
    ALL, MINIMUM, NORMAL
}
