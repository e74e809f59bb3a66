// Stand-in for the PermissionsEx plug-in's user, not the real one: it has exactly the nodes it was given.
package ru.tehkode.permissions;

import java.util.Collection;

public class PermissionUser {
    private final Collection<?> permissions;

    public PermissionUser(Collection<?> permissions) {
        this.permissions = permissions;
    }

    public boolean has(String node) {
        // Exact match only; PermissionsEx also resolves groups and wildcards.
        return permissions.contains(node);
    }
}
