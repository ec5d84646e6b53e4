/*
 * Adds a switch controlling whether the transformed text may differ in length.
 */
package org.quasavel.android.text.method;

public interface TransformationMethodCompat2 extends TransformationMethodCompat {
    void setLengthChangesAllowed(boolean allowLengthChanges);
}
