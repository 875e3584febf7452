/* The state a CameraCallbackDispatcher is built with: the camera manager. */
package kotlin.jvm.internal;

public interface n_2 {}
