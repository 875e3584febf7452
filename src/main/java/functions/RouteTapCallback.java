/* A one-argument callback; it is a Kotlin function, so it can be passed where one is expected. */
package functions;

import kotlin.jvm.functions.Function1;

public interface RouteTapCallback extends Function1<Object, Object> {
    @Override
    Object invoke(Object value);
}
