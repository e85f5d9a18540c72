package com.yandex.metrica.p;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class a implements com.yandex.metrica.p.b {

    private FragmentManager.FragmentLifecycleCallbacks a;

    public a(b listener) throws Throwable {
    }

    @Override
    public void a(final Activity activity) throws Throwable {
        if (activity instanceof FragmentActivity) {
            // One callback is created and reused, so the unregister below removes any earlier
            // registration of it.
            if (a == null) {
                a = new FragmentManager.FragmentLifecycleCallbacks() {
                };
            }

            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // Unregister first so the callback is never registered twice.
            fragmentManager.unregisterFragmentLifecycleCallbacks(this.a);
            // Passing true also reports events from fragments nested in child fragment managers.
            fragmentManager.registerFragmentLifecycleCallbacks(this.a, true);
        }
    }

    public interface b {
    }
}
