/* A no-argument callback; it is a Kotlin function, so it can be passed where one is expected. */
package functions;

import kotlin.jvm.functions.Function0;

public interface MapClickCallback extends Function0<Object> {
    @Override
    Object invoke();
}
