// Stand-in for MaterialIntroView (co.mobiwise.materialintro, not served): told when the intro is dismissed.
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
