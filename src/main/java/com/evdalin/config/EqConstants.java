/*
 * Defines fixed equalizer tables: 18 band values and 20 presets, each preset holding one signed
 * byte per band. The band array is filled from a literal list in ascending order, 55 to 20000, so
 * index i of a preset lines up with bands[i]. Every preset entry is zero or negative, between -24
 * and 0. Entries that are never assigned stay at zero, because Java zero-fills new arrays. Both
 * tables are built once by static initializers that run in textual order when the class is first
 * initialized, so readers see them fully populated.
 */
package com.evdalin.config;

public class EqConstants {
    /**
     * This is the length of bands and of every preset row. The initializers write up to index 17
     * directly, so lowering this without editing them makes class initialization throw.
     */
    public static final int EQ_NUM_BANDS = 18;
    /**
     * This is the number of preset rows; indices 0 through 19 are each assigned exactly once
     * below.
     */
    public static final int EQ_NUM_PRESETS = 20;
    
    public static final int[] bands = new int[EQ_NUM_BANDS];
    static {
        // The literal must hold at least EQ_NUM_BANDS entries. With fewer, arraycopy throws and
        // the class fails to initialize; with more, the extras are dropped.
        int b[] = {
                55, 77, 110, 156, 220, 311,
                440, 622, 880, 1200, 1800, 2500, 3500, 5000, 7000, 10000, 14000,
                20000};
        System.arraycopy(b, 0, bands, 0, EQ_NUM_BANDS);
    }
    
    /**
     * The inner arrays allocated here are discarded, since the next block replaces every row with
     * a freshly built array.
     */
    public static final byte [][] presets_array = new byte[EQ_NUM_PRESETS][EQ_NUM_BANDS];
    static {
        // Each preset reuses this variable but gets a new array, so writes for a later preset
        // never touch an earlier row.
        byte[] b;

        b = new byte[EQ_NUM_BANDS];
        // The chained assignment sets indices 0, 1 and 2 to -4. Indices 12 and 16 are never
        // written and stay at 0.
        b[0] = b[1] = b[2] = -4;
        b[3] = b[4] = -6;
        b[5] = -11;
        b[6] = -9;
        b[7] = b[8] = b[9] = b[10] = b[11] = -4;
        b[13] = -3;
        b[14] = b[15] = -1;
        b[17] = -4;
        presets_array[0] = b;

        b = new byte[EQ_NUM_BANDS];
        // Index 0 is left at 0 and the cut deepens to -20 from index 5 through the last band.
        b[1] = -3;
        b[2] = -8;
        b[3] = -12;
        b[4] = -16;
        b[5] = -20;
        b[6] = -20;
        b[7] = -20;
        b[8] = -20;
        b[9] = -20;
        b[10] = -20;
        b[11] = -20;
        b[12] = -20;
        b[13] = -20;
        b[14] = -20;
        b[15] = -20;
        b[16] = -20;
        b[17] = -20;
        presets_array[1] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -1;
        b[1] = -2;
        b[2] = b[3] = b[4] = -3;
        b[5] = -5;
        b[6] = -3;
        b[7] = -5;
        b[8] = b[9] = b[10] = b[11] = -3;
        b[12] = -1;
        b[13] = b[14] = -3;
        b[16] = -3;
        b[17] = -3;
        presets_array[2] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -3;
        b[1] = -2;
        b[3] = -3;
        b[4] = b[5] = -6;
        b[6] = b[7] = b[8] = -3;
        b[9] = -1;
        b[10] = b[11] = -3;
        b[13] = -3;
        b[15] = -2;
        b[17] = -1;
        presets_array[3] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = b[1] = -1;
        b[2] = b[3] = b[4] = b[6] = b[7] = b[8] = b[9] = b[10] = b[11] = b[12] = b[13] = -2;
        b[5] = -5;
        b[17] = -1;
        presets_array[4] = b;

        b = new byte[EQ_NUM_BANDS];
        // The loop stops at EQ_NUM_BANDS - 2, so indices 0 to 15 get -3, index 16 stays 0, and
        // index 17 is then set to -1.
        for (int i = 0; i < EQ_NUM_BANDS - 2; i++)
            b[i] = -3;
        b[17] = -1;
        presets_array[5] = b;

        // Preset 6 is left all zeros, the only row with no cut in any band.
        b = new byte[EQ_NUM_BANDS];
        presets_array[6] = b;

        b = new byte[EQ_NUM_BANDS];
        // With 18 bands this sets indices 0 through 8 to -5. Index 10 is never written and keeps
        // 0.
        for (int i = 0; i < EQ_NUM_BANDS - 9; i++)
            b[i] = -5;
        b[9] = b[12] = -2;
        b[11] = -1;
        b[13] = -3;
        b[14] = b[15] = b[16] = b[17] = -5;
        presets_array[7] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -4;
        b[11] = -3;
        b[12] = -6;
        b[13] = -8;
        b[14] = -10;
        b[15] = -12;
        b[16] = b[17] = -16;
        presets_array[8] = b;

        b = new byte[EQ_NUM_BANDS];
        // At -24, this is the lowest value in any preset.
        b[0] = -24;
        b[1] = -20;
        b[2] = -11;
        b[3] = b[4] = b[5] = -8;
        b[6] = b[7] = -11;
        b[8] = b[9] = -1;
        b[10] = -6;
        b[11] = -8;
        b[13] = b[14] = -3;
        b[15] = -8;
        b[16] = -10;
        b[17] = -16;
        presets_array[9] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -16;
        b[1] = -14;
        b[2] = -13;
        b[3] = -12;
        b[4] = -11;
        b[5] = -10;
        b[6] = -9;
        b[7] = -7;
        b[8] = b[9] = b[10] = b[11] = -6;
        b[12] = -5;
        b[13] = b[16] = -3;
        b[17] = -4;
        presets_array[10] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -6;
        b[1] = b[2] = -7;
        b[3] = b[4] = -8;
        b[5] = b[6] = -7;
        b[7] = -6;
        b[8] = b[9] = b[10] = b[11] = -5;
        b[12] = -4;
        b[13] = -1;
        b[15] = -3;
        b[16] = b[17] = -5;
        presets_array[11] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -2;
        b[2] = -1;
        b[3] = -5;
        b[4] = -18;
        b[5] = -12;
        b[6] = b[7] = -10;
        b[8] = -6;
        b[9] = -3;
        b[11] = -4;
        b[12] = b[13] = -6;
        b[14] = -7;
        b[15] = -12;
        b[16] = -14;
        b[17] = -19;
        presets_array[12] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -6;
        b[1] = b[3] = b[4] = b[15] = -1;
        b[5] = b[6] = -5;
        b[7] = b[8] = b[9] = -6;
        b[10] = -4;
        b[11] = b[12] = -3;
        b[13] = -1;
        b[16] = -3;
        b[17] = -6;
        presets_array[13] = b;

        b = new byte[EQ_NUM_BANDS];
        b[3] = -2;
        b[4] = b[5] = b[6] = b[7] = b[8] = b[9] = b[10] = -6;
        b[11] = -8;
        b[12] = -14;
        b[13] = -11;
        b[14] = -4;
        b[15] = -1;
        presets_array[14] = b;

        b = new byte[EQ_NUM_BANDS];
        b[1] = -3;
        b[2] = -5;
        b[3] = -7;
        b[4] = -10;
        b[5] = -11;
        b[6] = b[7] = -13;
        b[8] = b[9] = -12;
        b[10] = -9;
        b[11] = -8;
        b[12] = -6;
        b[13] = -4;
        b[14] = -2;
        b[17] = -1;
        presets_array[15] = b;

        b = new byte[EQ_NUM_BANDS];
        b[1] = -3;
        b[2] = -5;
        b[3] = -7;
        b[4] = -8;
        b[5] = -10;
        b[6] = b[7] = -11;
        b[8] = -10;
        b[9] = -7;
        b[10] = -6;
        b[11] = -5;
        b[12] = -6;
        b[13] = -8;
        b[14] = -2;
        b[15] = -1;
        b[16] = -2;
        b[17] = -5;
        presets_array[16] = b;

        b = new byte[EQ_NUM_BANDS];
        b[0] = -1;
        b[3] = -2;
        b[4] = -5;
        b[5] = -6;
        b[6] = -7;
        b[7] = -6;
        b[8] = -5;
        b[9] = b[10] = b[11] = b[12] = -4;
        b[13] = b[14] = b[15] = b[16] = b[17] = -6;
        presets_array[17] = b;

        b = new byte[EQ_NUM_BANDS];
        // The two chained pairs set indices 0, 15, 2 and 17 to -2, while indices 1 and 16 stay 0.
        b[0] = b[15] = -2;
        b[2] = b[17] = -2;
        b[3] = -6;
        b[4] = -8;
        b[5] = b[6] = -10;
        b[7] = -8;
        b[8] = -7;
        b[9] = b[10] = b[11] = -4;
        b[12] = -5;
        b[13] = -3;
        b[14] = -4;
        presets_array[18] = b;

        b = new byte[EQ_NUM_BANDS];
        // Indices 0 and 17 are never assigned in this preset and stay at 0.
        b[1] = b[16] = -1;
        b[2] = -3;
        b[3] = b[10] = b[11] = -6;
        b[4] = -8;
        b[5] = b[6] = -10;
        b[7] = -12;
        b[8] = -9;
        b[9] = b[13] = -5;
        b[12] = b[14] = -4;
        b[15] = -2;
        presets_array[19] = b;
    }
}
