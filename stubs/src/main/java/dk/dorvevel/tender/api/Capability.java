// Stand-in for the Tender API's Capability: what an economy provider can do beyond the basics.
package dk.dorvevel.tender.api;

public enum Capability {
    OFFLINE_DEPOSIT,
    OFFLINE_WITHDRAW
}
