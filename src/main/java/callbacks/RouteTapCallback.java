/* The one-argument callback under the name some tasks import. */
package callbacks;

public interface RouteTapCallback extends functions.RouteTapCallback {}
