/**
 * One weapon in a ship's slot: a copy of row partType of GameState.weaponStats.
 */
class UnitPart {

    byte partType;        // row in GameState.weaponStats
    short weight;        // column 0: weight, counted against the ship's horsepower
    short attack;         // column 1: the damage of one hit
    byte speed;         // column 2
    byte range;         // column 3: reach in cells
    short price;        // column 4: sold back for half
    byte category;      // column 5: 0, 2 or 100, by ship class
    boolean splash;     // saved with the part
    byte extra;         // saved with the part

    UnitPart() {
    }

    UnitPart(int weight, int attack, int speed, int range, int price, int category, int partType) {
        this.weight = (short) weight;
        this.attack = (short) attack;
        this.speed = (byte) speed;
        this.range = (byte) range;
        this.price = (short) price;
        this.category = (byte) category;
        this.partType = (byte) partType;
    }
}
