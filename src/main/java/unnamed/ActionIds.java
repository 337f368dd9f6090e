package unnamed;

/** The hero's action ids, one row per state; the ids select sequences in Anim. */
public interface ActionIds {
    int[][] actionTable = {
        { 0, 1, 2 },                                   // 0 stand: idle, turn, look up
        { 3, 4, 111 },                                 // 1 walk
        { 5, 6, 7 },                                   // 2
        { 8, 10, 11, 13 },                             // 3 combo
        { 14 },                                        // 4 lost
        { 15 },                                        // 5 hurt
        { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 12 }, // 6 jump and fall
        {},
        {},
        { 27, 28, 29, 30, 31, 32, 33, 34, 48 },        // 9 crouch
        { 49, 50 },                                    // 10 land
        { 51, 52 },                                    // 11
        { 53 },                                        // 12
        { 54 },                                        // 13
        { 55 },                                        // 14 rope
        { 56, 57 },                                    // 15
        { 58, 59, 71, 72 },                            // 16
        {},
        { 73, 74, 75, 76 },                            // 18 bar
        { 77, 78, 79 },                                // 19 box
        {},
        {},
        { 37 },                                        // 22
        { 80 },                                        // 23
        { 81, 82, 83, 84, 85, 86, 87, 88, 89 },        // 24 ladder
        { 90, 91, 92, 93 },                            // 25 pole
        { 94, 95, 96, 97, 98 },                        // 26 swing
        {},
        { 9 },                                         // 28 shoot
        { 99 }                                         // 29 door
    };
}
