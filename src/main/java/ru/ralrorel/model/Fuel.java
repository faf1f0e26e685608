/*
 * Fuel ids live in two byte spaces: group ids for a grade such as AI-95, and flavor ids for a
 * regular or premium variant of that grade. regular and premium map a group to a flavor, and
 * groupId maps a flavor back. Unknown ids fall back to AI-95 defaults, or throw
 * IllegalStateException once enableDebugLogging(true) has been called, a static switch shared by
 * all callers.
 */
package ru.ralrorel.model;

public class Fuel {
    private static boolean DEBUG = false;

    public static void enableDebugLogging(boolean enable) {
        DEBUG = enable;
    }

    /**
     * Flavor ids; their values differ from every group id except 1 and 5, which GAS and AI_80
     * share.
     */
    private interface GROUP_FLAVOR {
        byte GAS_REG = 1; //benzin
        byte DT_REG = 3;

        byte DT_PR = 4;
        byte AI_80_REG = 5;

        byte AI_92_REG = 8;

        byte AI_92_PR = 9;
        byte AI_95_REG = 11;

        byte AI_95_PR = 12;
        byte AI_98_REG = 14;

        byte AI_98_PR = 15;
    }

    /**
     * Thrown by premium for grades that have no premium variant.
     */
    public static class NoSuchFuelException extends Exception {
    }

    public interface GROUP {
        byte GAS = 1; //benzin
        byte DT = 2;

        byte AI_80 = 5;

        byte AI_92 = 7;

        byte AI_95 = 10;

        byte AI_98 = 13;
    }

    /**
     * Returned by groupId for unknown flavor ids; the two flavor defaults below are fixed
     * separately.
     */
    public static byte DEFAULT_GROUP_ID = GROUP.AI_95;
    private static byte DEFAULT_REGULAR = GROUP_FLAVOR.AI_95_REG;
    private static byte DEFAULT_PREMIUM = GROUP_FLAVOR.AI_95_PR;

    /**
     * For example, regular(GROUP.AI_92), value 7, returns flavor 8.
     */
    public static byte regular(byte groupId) {
        byte flavorId;
        switch (groupId) {
            case GROUP.GAS:
                flavorId = GROUP_FLAVOR.GAS_REG;
                break;
            case GROUP.DT:
                flavorId = GROUP_FLAVOR.DT_REG;
                break;
            case GROUP.AI_80:
                flavorId = GROUP_FLAVOR.AI_80_REG;
                break;
            case GROUP.AI_92:
                flavorId = GROUP_FLAVOR.AI_92_REG;
                break;
            case GROUP.AI_95:
                flavorId = GROUP_FLAVOR.AI_95_REG;
                break;
            case GROUP.AI_98:
                flavorId = GROUP_FLAVOR.AI_98_REG;
                break;
            // Without debug mode, an unknown group such as 3 quietly yields the AI-95 regular
            // flavor 11.
            default:
                String error = String.format("regular unknown groupId=%d", groupId);
                if (DEBUG) throw new IllegalStateException(error);
                flavorId = DEFAULT_REGULAR;
        }

        return flavorId;
    }

    /**
     * For example, premium(GROUP.DT), value 2, returns 4, while GAS and AI_80 throw instead of
     * returning a flavor.
     */
    public static byte premium(byte groupId) throws NoSuchFuelException {
        byte flavorId;
        switch (groupId) {
            case GROUP.GAS: //NO PREMIUM
                throw new NoSuchFuelException();
            case GROUP.DT:
                flavorId = GROUP_FLAVOR.DT_PR;
                break;
            case GROUP.AI_80: //NO PREMIUM
                throw new NoSuchFuelException();
            case GROUP.AI_92:
                flavorId = GROUP_FLAVOR.AI_92_PR;
                break;
            case GROUP.AI_95:
                flavorId = GROUP_FLAVOR.AI_95_PR;
                break;
            case GROUP.AI_98:
                flavorId = GROUP_FLAVOR.AI_98_PR;
                break;
            // Unknown groups fall back to the AI-95 premium flavor 12 unless debug mode throws.
            default:
                String error = String.format("premium unknown groupId=%d", groupId);
                if (DEBUG) throw new IllegalStateException(error);
                flavorId = DEFAULT_PREMIUM;
        }
        return flavorId;
    }

    /**
     * Group ids ordered from AI-98 down to plain GAS.
     */
    public static final byte[] IDS_GROUPED = new byte[] {
            GROUP.AI_98, GROUP.AI_95, GROUP.AI_92, GROUP.AI_80, GROUP.DT, GROUP.GAS};

    /**
     * All ten flavor ids; the first is written as GROUP.GAS, whose value 1 equals GAS_REG.
     */
    public static final byte[] IDS_WITH_FLAVORS = new byte[]{
            GROUP.GAS, GROUP_FLAVOR.DT_REG, GROUP_FLAVOR.DT_PR, GROUP_FLAVOR.AI_80_REG,
            GROUP_FLAVOR.AI_92_REG, GROUP_FLAVOR.AI_92_PR,
            GROUP_FLAVOR.AI_95_REG, GROUP_FLAVOR.AI_95_PR,
            GROUP_FLAVOR.AI_98_REG, GROUP_FLAVOR.AI_98_PR
    };

    /**
     * Inverse of regular and premium: both flavors of a grade map to the same group, so 8 and 9
     * both give AI_92, value 7.
     */
    public static byte groupId(byte fuelId) {
        byte result;
        switch (fuelId) {
            case GROUP_FLAVOR.GAS_REG:
                result = GROUP.GAS;
                break;
            case GROUP_FLAVOR.DT_REG:
            case GROUP_FLAVOR.DT_PR:
                result = GROUP.DT;
                break;
            case GROUP_FLAVOR.AI_80_REG:
                result = GROUP.AI_80;
                break;
            case GROUP_FLAVOR.AI_92_REG:
            case GROUP_FLAVOR.AI_92_PR:
                result = GROUP.AI_92;
                break;
            case GROUP_FLAVOR.AI_95_REG:
            case GROUP_FLAVOR.AI_95_PR:
                result = GROUP.AI_95;
                break;
            case GROUP_FLAVOR.AI_98_REG:
            case GROUP_FLAVOR.AI_98_PR:
                result = GROUP.AI_98;
                break;
            // Group ids are not flavor ids, so groupId(GROUP.DT), value 2, lands here and returns
            // AI_95 unless debug mode throws.
            default:
                String error = String.format("groupId unknown fuelId=%d", fuelId);
                if (DEBUG) throw new IllegalStateException(error);
                result = DEFAULT_GROUP_ID;
        }

        return result;
    }

}
