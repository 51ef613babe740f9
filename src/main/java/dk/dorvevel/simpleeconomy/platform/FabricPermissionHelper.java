/*
 * Fabric implementation that turns each EconomyPermission into a command-source check through the
 * fabric-permissions API, passing the node and default op level.
 */
package dk.dorvevel.simpleeconomy.platform;

import dk.dorvevel.simpleeconomy.permissions.EconomyPermission;
import dk.dorvevel.simpleeconomy.platform.services.IPermissionHelper;

import java.util.function.Predicate;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_2168;

public class FabricPermissionHelper implements IPermissionHelper  {
    @Override
    public Predicate<class_2168> getCommandPermissionPredicate(EconomyPermission permission) {
        // The level is the fallback when no permission provider decides the node, e.g. 4 for
        // ADMIN_DEPOSIT.
        return Permissions.require(permission.getNode(),permission.getDefaultLevel());
    }
}
