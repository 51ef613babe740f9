package dk.dorvevel.simpleeconomy.permissions;

/**
 * All permission nodes used by Simply Economy.
 * Register them with your permission plugin using the nodes and defaults below.
 */
public enum EconomyPermission {

    /**
     * The number is the op level used when no permission plugin is present. Level 0 lets every
     * player use the node.
     */
    BALANCE("simpleeconomy.balance", 0),
    BALANCE_OTHERS("simpleeconomy.balance.others", 2),
    BALTOP("simpleeconomy.baltop", 0),
    PAY("simpleeconomy.pay", 0),
    /**
     * Changing money directly needs level 4. Reading others' balances or the log needs only 2.
     */
    ADMIN_DEPOSIT("simpleeconomy.admin.deposit", 4),
    ADMIN_WITHDRAW("simpleeconomy.admin.withdraw", 4),
    ADMIN_LOG("simpleeconomy.admin.log", 2);

    private final String node;
    private final int defaultLevel;

    EconomyPermission(String node, int defaultLevel) {
        this.node = node;
        this.defaultLevel = defaultLevel;
    }

    public String getNode() {
        return node;
    }

    /**
     * The op permission level required when no permission plugin is present.
     * 0 = everyone, 2 = moderator, 4 = admin.
     */
    public int getDefaultLevel() {
        return defaultLevel;
    }
}
