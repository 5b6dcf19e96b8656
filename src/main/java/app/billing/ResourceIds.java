/*
 * Integer resource id constants in two nested holders; private constructors keep all three classes
 * from being instantiated.
 */
package app.billing;

/** Resource id constants. */
public final class ResourceIds {

    public static final class ValueIds {
        public static final int primary = 2131820545;
        public static final int secondary = 2131820546;

        private ValueIds() {
        }
    }

    public static final class ExtraIds {
        public static final int value = 2132082688;

        private ExtraIds() {
        }
    }

    private ResourceIds() {
    }
}
