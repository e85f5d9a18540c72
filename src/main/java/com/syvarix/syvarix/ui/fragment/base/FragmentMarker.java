/*
 * Empty marker interface that declares no methods for its implementers.
 */
package com.syvarix.syvarix.ui.fragment.base;

public interface FragmentMarker {
}
