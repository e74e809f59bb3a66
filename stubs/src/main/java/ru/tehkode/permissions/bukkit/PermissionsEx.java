// Stand-in for the PermissionsEx plug-in, not the real one: each user's nodes are read from
// plugins/PermissionsEx/permissions.yml, as "users: <name>: permissions: [node, ...]".
package ru.tehkode.permissions.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import ru.tehkode.permissions.PermissionUser;

public final class PermissionsEx {
    private PermissionsEx() {
    }

    public static File permissionsFile() {
        return new File(Bukkit.getServer().getPluginsFolder(), "PermissionsEx/permissions.yml");
    }

    public static PermissionUser getUser(Player player) {
        try {
            // Reads the file on every call, whereas PermissionsEx keeps its users loaded.
            Object nodes = FileConfiguration.load(permissionsFile()).get("users." + player.getName() + ".permissions");
            return new PermissionUser(nodes instanceof Collection ? (Collection<?>) nodes : Collections.emptyList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
