/**
 * One cell of the 18x20 star map, filled from /data/back.dat.
 */
class Tile {

    byte terrain;       // background image 0..3
    byte layer;
    byte variant;
    byte passable;
}
