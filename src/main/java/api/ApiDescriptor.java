package api;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

/**
 * An API object registered on a page under a name.
 */
final class ApiDescriptor {
    final Supplier<?> api;
    final String name;
    final ImmutableSet<String> allowed;
    final String group;

    ApiDescriptor(Supplier<?> api, String name, ImmutableSet<String> allowed, String group) {
        this.api = api;
        this.name = name;
        this.allowed = allowed;
        this.group = group;
    }
}
