/*
 * Builds every bed command as a constant two-byte array that shares one start byte and differs
 * only in its second, code byte. The constants come in groups: lift movements, lift presets and
 * memories, massage motor controls, and the UBL switches. Each constant gets its own array from
 * frame, so no two constants share storage.
 */
package com.valvira.bobsUltra.constants;

/**
 * The frames written to the bed. The bed's real command bytes are not part of this project, so each
 * frame here is two bytes: a fixed start byte, then the app's own command code that
 * MainActivity.sendCommand maps to it (LIFT_HEAD_UP is START, 101).
 */
public class Commands {
    /**
     * The same first byte of every frame; only the second byte tells commands apart.
     */
    private static final byte START = (byte) 0xA5;

    /**
     * Codes are grouped by range: lift 100–108, presets and memories 111–117, massage 121–133, UBL
     * 150–152. No code is used twice, so every frame is distinct.
     */
    public static final byte[] LIFT_RELEASE = frame(100);
    public static final byte[] LIFT_HEAD_UP = frame(101);
    public static final byte[] LIFT_HEAD_DOWN = frame(102);
    public static final byte[] LIFT_FOOT_UP = frame(103);
    public static final byte[] LIFT_FOOT_DOWN = frame(104);
    public static final byte[] LIFT_HEAD_UP_MAX = frame(105);
    public static final byte[] LIFT_HEAD_DOWN_MAX = frame(106);
    public static final byte[] LIFT_FOOT_UP_MAX = frame(107);
    public static final byte[] LIFT_FOOT_DOWN_MAX = frame(108);

    public static final byte[] LIFT_PRESET_FLAT = frame(111);
    public static final byte[] LIFT_PRESET_ANTI_SNORE = frame(112);
    public static final byte[] LIFT_PRESET_LOUNGE = frame(113);
    public static final byte[] LIFT_PRESET_ZERO_G = frame(114);
    public static final byte[] LIFT_MEMORY_ZERO_G = frame(116);
    public static final byte[] LIFT_MEMORY_LOUNGE = frame(117);

    public static final byte[] MASSAGE_HEAD_MOTOR_UP = frame(121);
    public static final byte[] MASSAGE_HEAD_MOTOR_DOWN = frame(122);
    public static final byte[] MASSAGE_FOOT_MOTOR_UP = frame(123);
    public static final byte[] MASSAGE_FOOT_MOTOR_DOWN = frame(124);
    public static final byte[] MASSAGE_HEAD_CONS_MOTOR_UP = frame(125);
    public static final byte[] MASSAGE_HEAD_CONS_MOTOR_DOWN = frame(126);
    public static final byte[] MASSAGE_FOOT_CONS_MOTOR_UP = frame(127);
    public static final byte[] MASSAGE_FOOT_CONS_MOTOR_DOWN = frame(128);
    public static final byte[] MASSAGE_MOTOR_STOP = frame(129);
    public static final byte[] MASSAGE_MOTOR_WAVE1 = frame(130);
    public static final byte[] MASSAGE_MOTOR_WAVE2 = frame(131);
    public static final byte[] MASSAGE_MOTOR_WAVE3 = frame(132);
    public static final byte[] MASSAGE_MOTOR_ON = frame(133);

    public static final byte[] UBL_COLOR_SWITCH = frame(150);
    public static final byte[] UBL_SWITCH_ON = frame(151);
    public static final byte[] UBL_SWITCH_OFF = frame(152);

    /**
     * The cast keeps the low 8 bits. Codes above 127 become negative Java bytes but keep their bit
     * pattern: for example, 150 is stored as -106 and sent as 0x96.
     */
    private static byte[] frame(int code) {
        return new byte[]{START, (byte) code};
    }
}
