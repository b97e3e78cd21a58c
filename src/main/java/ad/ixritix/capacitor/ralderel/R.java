package ad.ixritix.capacitor.ralderel;

/**
 * Stub R class.
 */
public final class R {
    private R() {}
}
