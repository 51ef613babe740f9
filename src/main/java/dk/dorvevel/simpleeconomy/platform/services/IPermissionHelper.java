/*
 * Platform hook that turns an EconomyPermission into a predicate used to gate command access.
 */
package dk.dorvevel.simpleeconomy.platform.services;

import dk.dorvevel.simpleeconomy.permissions.EconomyPermission;

import java.util.function.Predicate;

import net.minecraft.class_2168;

public interface IPermissionHelper {
    Predicate<class_2168> getCommandPermissionPredicate(EconomyPermission permission);
}
