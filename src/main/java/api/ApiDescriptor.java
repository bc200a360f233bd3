package api;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

/**
 * An API object registered on a page under a name.
 */
final class ApiDescriptor {
    final Supplier<?> api;
    /** The methods a page may call, or null for all of them. */
    final ImmutableSet<String> allowed;

    ApiDescriptor(Supplier<?> api, String name, ImmutableSet<String> allowed, String group) {
        this.api = api;
        this.allowed = allowed;
    }
}
