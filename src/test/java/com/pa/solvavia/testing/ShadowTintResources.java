package com.pa.solvavia.testing;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.TintResources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * AppCompat 23.2.1's TintResources builds its Resources with the JVM's class loader, under which an
 * indeterminate ProgressBar cannot inflate in Robolectric; this gives it the sandbox's loader.
 */
@Implements(TintResources.class)
public class ShadowTintResources extends ShadowResources {
    @RealObject
    private Resources realTintResources;

    @Implementation
    protected void __constructor__(Context context, Resources resources) {
        // With __constructor__ shadowed, Robolectric skips TintResources' own constructor, so it
        // is called here on the real object.
        org.robolectric.shadow.api.Shadow.invokeConstructor(TintResources.class, realTintResources,
                ClassParameter.from(Context.class, context), ClassParameter.from(Resources.class, resources));
        // Set after that constructor has run. TintResources is loaded by the sandbox, so this is
        // the sandbox's loader.
        ReflectionHelpers.setField(Resources.class, realTintResources, "mClassLoader",
                TintResources.class.getClassLoader());
    }
}
