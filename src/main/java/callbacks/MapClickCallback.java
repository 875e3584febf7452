/* A no-argument callback whose value comes from supply; invoking it as a Kotlin function supplies. */
package callbacks;

public interface MapClickCallback extends functions.MapClickCallback {
    Object supply();

    @Override
    default Object invoke() {
        return supply();
    }
}
