/**
 * Keeps one planet's army: up to 30 units in a fixed array with null gaps, its stat totals, its
 * funds and a ten-slot build queue. setup must run first. It stores the GameState, picks the
 * team's labels and kind range, derives count and rank, loads starting stats and funds from the
 * tables at row count - 1, and garrisons the planet through refill. tick then grows the stats,
 * recomputes levels with updateRanges and adds funds; for teams other than the player's it also
 * buys, heals and upgrades units. Queued units wait in the slot arrays until updateSlots places
 * them, and every placement goes through placeUnit into the first null entry.
 */
class Army
{
    int newWeaponType;    // part chosen to replace the weapon in slot weaponType
    // Number of units held, of any team (GameState checks it against 27 and shows it as a total).
    public int totalCount()
    {
        int n = 0;
        // Entries are counted one by one because removeUnit leaves null gaps anywhere in units;
        // units of any team are included.
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] != null)
            {
                n++;
            }
        }
        return n;
    }
    int selectedUnit;     // index in units[] of the ship chosen in the dock's arm menu
    int weaponType;       // slot of that ship whose weapon is being swapped
    int buildProgress;    // progress of the current build order, cleared when one is set up

    /**
     * Set only by setup; refill, tick, the spawn methods and findTypeIndex read it, so they need
     * setup to have run first.
     */
    GameState world;
    /**
     * setup sets 2 when c exceeds 10, else 1; in refill it only changes what a team 2 army gets.
     */
    byte rank = 1;
    String planetName;
    String capitalName;
    byte planetId;
    /**
     * After setup this picks row count - 1 of the level and time tables, and is how many
     * fortresses spawnReinforcements(1) places and reinforce keeps; a value of 9 or more stops
     * tick.
     */
    byte count;
    byte cooldown = 0;
    byte morale = 0;
    byte strengthLevel = 0;
    byte defenseLevel = 0;
    byte mobilityLevel = 0;
    byte shipCount = 0;
    byte fortressCount = 0;
    /**
     * Spent by buyUnit, healUnit and tryUpgrade; tick raises it by strengthLevel * 5 and caps it
     * at GameState.MAX_FUNDS.
     */
    int funds = 0;
    int strength = 0;
    int defense = 0;
    int mobility = 0;
    int pending;
    int prevIndex;
    /**
     * Growth per tick, scaled by growthScale / 1000; setup sets 30, 30 and 40.
     */
    int strengthGain;
    int defenseGain;
    int mobilityGain;
    int waitTime;
    /**
     * At 100, tick adds 100 * 30 / 1000 = 3 to strength and defense and 4 to mobility; integer
     * division drops remainders, so a scale below 34 gives no strength growth.
     */
    byte growthScale = 100;
    boolean ready;
    /**
     * queuedType, pairTemplate and delay describe the next order; occupySlot copies them into a
     * queue slot, so set them before calling it.
     */
    byte queuedType;
    byte[] pairTemplate;
    byte reserve;
    short delay = 0;
    int spawnTick = 0;
    /**
     * The queue is four parallel arrays over ten slots: in use, unit kind, two weaponStats rows
     * for the unit's parts (-1 for none) and the number of updateSlots calls left before
     * placement.
     */
    boolean[] slotUsed;
    byte[] slotType;
    byte[][] slotPairs;
    short[] slotDelay;
    byte kind;
    byte score;
    byte heat;
    /**
     * Map cell; isAreaFree turns cells into pixels at 32 per cell.
     */
    int cellX = 0;
    int cellY = 0;
    byte direction = 1;
    /**
     * 0 to 3: picks the kind range and labels in setup, and the fortress kind, which is 21 for
     * team 0 and 20 for the rest.
     */
    byte team = 0x0;
    /**
     * 30 entries, null where empty; indexes shift when compactUnits runs.
     */
    Unit[] units;
    byte phase;
    boolean moved;
    int turns;
    /**
     * typeBase is the first kind findAffordable tries, and it counts down through typeCount kinds
     * from there.
     */
    byte typeBase;
    byte typeCount;
    byte typeOffset;
    /**
     * Read from armyConfig column 1 in setup; buyUnit stops once this team holds that many units.
     */
    int unitCap;

    /**
     * World-dependent fields such as world, planetName and unitCap stay unset or at their defaults
     * until setup.
     */
    public Army()
    {
        units = new Unit[30];
        phase = 0;
        moved = false;
        turns = 0;
        typeBase = 0;
        typeCount = 0;
        typeOffset = 0;
        unitCap = 10;
        slotUsed = new boolean[10];
        slotType = new byte[10];
        slotPairs = new byte[10][2];
        slotDelay = new short[10];
        cooldown = 0; 
        morale = 0; 
        strengthLevel = 0; 
        defenseLevel = 0;
        mobilityLevel = 0;
        shipCount = 0;
        fortressCount = 0;
        funds = 0;
        strength = 0;
        defense = 0;
        mobility = 0;
        cellX = 0;
        cellY = 0;
        direction = 1;
        team = 0x0;
        for(int s = 0; s < 10; s++)
        {
            slotPairs[s] = new byte[2];
        }

    }

    /**
     * x and y are the map cell, d the direction, t the team 0 to 3, planet a 1-based id and c the
     * strength count, where values above 10 mean rank 2.
     */
    public void setup(GameState g, int x, int y, int d, int t, int planet, int c)
    {
        world = g;
        cellX = x;
        cellY = y;
        direction = (byte)d;
        team = (byte)t;
        planetId = (byte)planet;
        // planetId and difficulty are 1-based indexes into the GameState tables.
        planetName = GameState.labelList[planetId - 1];
        unitCap = GameState.armyConfig[world.difficulty - 1][planetId - 1][1];
        // Each team gets a capital label and a kind range for findAffordable: team 1 tries kinds 4
        // down to 0, team 3 kinds 9 to 5, team 0 kinds 15 to 10 and team 2 kinds 19 to 16. Any
        // other team value keeps the zero defaults.
        switch(team)
        {
            case 0x0:
                capitalName = GameState.labelList[14];
                typeBase = 15;
                typeCount = 6;
                typeOffset = 10;
                break;
            case 0x1:
                capitalName = GameState.labelList[0];
                typeBase = 4;
                typeCount = 5;
                typeOffset = 0;
                break;
            case 0x2:
                capitalName = planetName;
                typeBase = 19;
                typeCount = 4;
                typeOffset = 16;
                break;
            case 0x3:
                capitalName = GameState.labelList[5];
                typeBase = 9;
                typeCount = 5;
                typeOffset = 5;
                break;
        }
        count = (byte)c;
        // For example, c = 13 gives rank 2 and count 3.
        if(count > 10)
        {
            rank = 2;
            count -= 10;
        } else {
            rank = 1;
        }
        // Difficulty 1 forces count to 1, 3 adds one and 4 adds two, so c = 13 at difficulty 4
        // ends with count 5; difficulty 2 or any other value leaves it unchanged.
        switch(world.difficulty)
        {
            case 1:
                count = 1;
                break;
            case 2:
            default:
                break;
            case 3:
                count++;
                break;
            case 4:
                count += 2;
        }
        prevIndex = pending;
        world.randomInt(0, 10);
        strengthGain = 30;
        defenseGain = 30;
        mobilityGain = 40;
        waitTime = 0;
        // count - 1 indexes the four tables, so count must lie between 1 and their length. With
        // strictly rising tables, strength starts exactly at entry count - 1 and updateRanges then
        // gives strengthLevel = count.
        strength = GameState.strengthLevels[count - 1];
        defense = GameState.defenseLevels[count - 1];
        mobility = GameState.mobilityLevels[count - 1];
        funds = GameState.timeTable[count - 1];
        updateRanges();
        // Planets below 21 get a garrison; from 21 on, the army gets no starting units and count
        // 9, which makes tick return at once.
        if(planetId < 21)
        {
            refill();
        } else {
            count = 9;
        }
        // Starts with an empty build queue.
        for(int i = 0; i < slotUsed.length; i++)
        {
            slotUsed[i] = false;
        }

    }

    /**
     * Returns planetId - 1 when that row exists for this difficulty, else 0.
     */
    private int findTypeIndex()
    {
        int base = this.world.difficulty - 1;
        // The loop only tests that planetId - 1 is a valid row index for this difficulty.
        for(int i = 0; i < GameState.armyConfig[base].length; i++)
        {
            if(planetId - 1 == i)
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Garrison: armyConfig[difficulty - 1][k][0] ships drawn at random from the team's list, then
     * count fortresses via spawnReinforcements(1). Units that no longer fit are skipped, because
     * placeUnit returns -1.
     */
    public void refill()
    {
        // listUnitTypes fills r for the team and defenseLevel and returns a count that bounds the
        // random index into r; unfilled entries stay -1.
        int r[] = new int[30];
        int base = this.world.difficulty - 1;
        int k = findTypeIndex();
        for(int i = 0; i < r.length; i++)
        {
            r[i] = -1;
        }

        // For teams 0, 1 and 3 both rank branches do the same thing; rank 2 only differs for team
        // 2, which then gets fortresses alone.
        if(rank != 2)
        {
            if(team == 0x0)
            {
                int n1 = this.world.listUnitTypes(0x0, defenseLevel, r);
                for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
                {
                    int a1 = this.world.randomInt(0, n1);
                    placeUnit(this.world, 0, r[a1], 0);
                }
            } else
            if(team == 0x1)
            {
                int n1 = this.world.listUnitTypes(0x1, defenseLevel, r);
                for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
                {
                    int a1 = this.world.randomInt(0, n1);
                    placeUnit(this.world, 1, r[a1], 0);
                }
            } else
            if(team == 0x3)
            {
                int n1 = this.world.listUnitTypes(0x3, defenseLevel, r);
                for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
                {
                    int a1 = this.world.randomInt(0, n1);
                    placeUnit(this.world, 3, r[a1], 0);
                }
            } else
            {
                for(int i = 0; i < GameState.armyConfig[base].length; i++)
                {
                    if(planetId - 1 == i)
                    {
                        // Team 2 draws kinds with randomInt(16, 19) for one fewer than the
                        // configured number, then adds kind 19 when randomInt(0, 80) comes out
                        // below 10.
                        for(int i2 = 0; i2 < -1 + GameState.armyConfig[base][i][0]; i2++)
                        {
                            int a1 = this.world.randomInt(16, 19);
                            placeUnit(this.world, 2, a1, 0);
                        }

                        if(this.world.randomInt(0, 80) < 10)
                        {
                            placeUnit(this.world, 2, 19, 0);
                        }
                    }
                }

            }
        } else
        if(team == 0x0)
        {
            int n1 = this.world.listUnitTypes(0x0, defenseLevel, r);
            for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
            {
                int a1 = this.world.randomInt(0, n1);
                placeUnit(this.world, 0, r[a1], 0);
            }
        } else
        if(team == 0x1)
        {
            int n1 = this.world.listUnitTypes(0x1, defenseLevel, r);
            for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
            {
                int a1 = this.world.randomInt(0, n1);
                placeUnit(this.world, 1, r[a1], 0);
            }
        } else
        if(team == 0x3)
        {
            int n1 = this.world.listUnitTypes(0x3, defenseLevel, r);
            for(int i = 0; i < GameState.armyConfig[base][k][0]; i++)
            {
                int a1 = this.world.randomInt(0, n1);
                placeUnit(this.world, 3, r[a1], 0);
            }
        }
        // Adds count fortresses after the regular ones.
        spawnReinforcements(1);
    }

    /**
     * Turns each stat into a 1-based level: the band levels[i] <= value < levels[i + 1] gives i +
     * 1, and a value that reaches the last index without a match gives the table length. With a
     * table 0, 100, 200, strength 150 gives level 2 and 250 gives 3; a value below the first entry
     * also ends at 3.
     */
    public void updateRanges()
    {
        for(int i = 0; i < GameState.strengthLevels.length; i++)
        {
            if(i < GameState.strengthLevels.length - 1)
            {
                if(GameState.strengthLevels[i] <= strength && strength < GameState.strengthLevels[i + 1])
                {
                    strengthLevel = (byte)(i + 1);
                    break;
                }
            } else
            {
                strengthLevel = (byte)GameState.strengthLevels.length;
            }
        }

        for(int i = 0; i < GameState.defenseLevels.length; i++)
        {
            if(i < GameState.defenseLevels.length - 1)
            {
                if(GameState.defenseLevels[i] <= defense && defense < GameState.defenseLevels[i + 1])
                {
                    defenseLevel = (byte)(i + 1);
                    break;
                }
            } else
            {
                defenseLevel = (byte)GameState.defenseLevels.length;
            }
        }

        for(int i = 0; i < GameState.mobilityLevels.length; i++)
        {
            if(i < GameState.mobilityLevels.length - 1)
            {
                if(GameState.mobilityLevels[i] <= mobility && mobility < GameState.mobilityLevels[i + 1])
                {
                    mobilityLevel = (byte)(i + 1);
                    break;
                }
            } else
            {
                mobilityLevel = (byte)GameState.mobilityLevels.length;
            }
        }

        // Kinds below 20 count as ships, and 20 and above as fortresses.
        shipCount = 0;
        // Both counts cover units of any team, unlike countTeamShips and countTeamFortresses.
        fortressCount = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] != null)
            {
                if(units[i].kind < 20)
                {
                    shipCount++;
                } else
                {
                    fortressCount++;
                }
            }
        }

    }

    /**
     * t == 1 places count fortresses and any other t places one; the kind is 21 for team 0 and 20
     * otherwise. When the unit array is full, placements silently do nothing.
     */
    public void spawnReinforcements(int t)
    {
        if(t == 1)
        {
            for(int i = 0; i < count; i++)
            {
                if(team == 0x0)
                {
                    placeUnit(world, team, 21, 0);
                } else
                {
                    placeUnit(world, team, 20, 0);
                }
            }

        } else
        if(team == 0x0)
        {
            placeUnit(world, team, 21, 0);
        } else
        {
            placeUnit(world, team, 20, 0);
        }
        // fortressCount is recounted here over every unit, whatever its team.
        fortressCount = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] != null && units[i].kind > 19)
            {
                fortressCount++;
            }
        }

    }

    public void tick()
    {
        // Planet 21 and armies with count 9 or more neither grow nor act.
        if(planetId == 21 || count >= 9)
        {
            return;
        }
        // AI purchases happen on frames where frameCount is a multiple of r: every 12th frame, or
        // every 17th for team 2.
        int r = 12;
        if(team == 0x2)
        {
            r = 17;
        }
        strength += (growthScale * strengthGain) / 1000;
        defense += (growthScale * defenseGain) / 1000;
        mobility += (growthScale * mobilityGain) / 1000;
        // Levels are computed from the values before the 0 to 999 clamp below.
        updateRanges();
        if(strength > 999)
        {
            strength = 999;
        }
        if(defense > 999)
        {
            defense = 999;
        }
        if(mobility > 999)
        {
            mobility = 999;
        }
        if(strength < 0)
        {
            strength = 0;
        }
        if(defense < 0)
        {
            defense = 0;
        }
        if(mobility < 0)
        {
            mobility = 0;
        }
        // Example: strengthLevel 3 adds 15 funds per tick.
        funds += (strengthLevel * 5);
        if(funds > GameState.MAX_FUNDS)
        {
            funds = GameState.MAX_FUNDS;
        }
        // The player's own army only grows; buying, healing and upgrading below are for the other
        // teams.
        if(team == world.playerSide)
        {
            return;
        }
        if(GameState.frameCount % r == 0)
        {
            // Each branch that ends in buyUnit leaves the real decision to it, and it checks funds
            // and unitCap.
            if(isAreaFree())
            {
                buyUnit();
            } else
            if(countVeterans() >= 5)
            {
                buyUnit();
            } else
            if(countVeterans() >= 2)
            {
                buyUnit();
            } else
            if(countTeamUnits() >= 6)
            {
                buyUnit();
            } else
            if(countTeamUnits() >= 0)
            {
                buyUnit();
            } else
            if(findAffordable(1) > 0)
            {
                buyUnit();
            } else
            {
                reinforce();
            }
        }
        for(int i = 0; i < units.length; i++)
        {
            // Units with hp below maxHp are topped up each tick when funds cover the cost.
            if(units[i] != null && units[i].hp < units[i].maxHp)
            {
                healUnit(i);
            }
        }

        // Every 17th frame each unit gets one upgrade attempt, which changes at most one part.
        if(GameState.frameCount % 17 == 0)
        {
            for(int i = 0; i < units.length; i++)
            {
                tryUpgrade(i);
            }

        }
    }

    /**
     * Reads upgradeTable[kind]: column 1 targets a slot 0 weapon with a part id below 12, column 3
     * a slot 1 part from 12 to 21, and column 5 a slot 1 part above 21 when that column exceeds
     * 20. Only a higher part id that costs less than funds is fitted, and half the old part's cost
     * (weaponStats column 4) comes back. Old cost 40, new cost 70 and funds 100 end at 100 + 20 -
     * 70 = 50.
     */
    private boolean tryUpgrade(int index)
    {
        int upgradeSlot = 0;
        int slotLimit = 0;
        int newType = 0;
        if(units[index] == null)
        {
            return false;
        }
        for(int i = 0; i < GameState.upgradeTable[units[index].kind].length; i++)
        {
            if(i < 2)
            {
                if(units[index].slots[0] != null && units[index].slots[0].partType < 12)
                {
                    byte existing = units[index].slots[0].partType;
                    upgradeSlot = 0;
                    newType = GameState.upgradeTable[units[index].kind][1];
                    // The check uses funds before the refund and a strict <, so funds equal to the
                    // new cost are not enough.
                    if(existing < newType && GameState.weaponStats[newType][4] < funds)
                    {
                        funds += (GameState.weaponStats[existing][4]) / 2;
                        equipUnit(index, upgradeSlot, newType, false);
                        funds -= GameState.weaponStats[newType][4];
                        return true;
                    }
                }
            } else
            if(i < 4)
            {
                if(units[index].slots[1] != null && units[index].slots[1].partType < 22 &&
                   units[index].slots[1].partType > 11)
                {
                    byte existing = units[index].slots[1].partType;
                    upgradeSlot = 1;
                    newType = GameState.upgradeTable[units[index].kind][3];
                    if(existing < newType && GameState.weaponStats[newType][4] < funds)
                    {
                        funds += (GameState.weaponStats[existing][4]) / 2;
                        equipUnit(index, upgradeSlot, newType, false);
                        funds -= GameState.weaponStats[newType][4];
                        return true;
                    }
                }
            } else
            {
                // Indices 4 and up are skipped unless slot 1 holds a part above 21 and column 5
                // exceeds 20.
                if(units[index].slots[1] == null || units[index].slots[1].partType <= 21 ||
                   GameState.upgradeTable[units[index].kind][5] <= 20)
                {
                    continue;
                }
                byte existing = units[index].slots[1].partType;
                upgradeSlot = 1;
                newType = GameState.upgradeTable[units[index].kind][5];
                if(existing < newType && GameState.weaponStats[newType][4] < funds)
                {
                    funds += (GameState.weaponStats[existing][4]) / 2;
                    equipUnit(index, upgradeSlot, newType, false);
                    funds -= GameState.weaponStats[newType][4];
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Call before occupySlot: with no free slot, occupySlot falls back to slot 0 and overwrites
     * it.
     */
    public boolean hasFreeSlot()
    {
        for(int i = 0; i < slotUsed.length; i++)
        {
            if(!slotUsed[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies queuedType, the first two entries of pairTemplate and delay into the lowest free
     * queue slot.
     */
    public void occupySlot()
    {
        int slot = 0;
        for(int j = 0; j < slotUsed.length; j++)
        {
            if(!slotUsed[j])
            {
                slot = j;
                break;
            }
        }

        slotUsed[slot] = true;
        slotType[slot] = queuedType;
        slotPairs[slot] = new byte[2];
        for(int i = 0; i < slotPairs[slot].length; i++)
        {
            slotPairs[slot][i] = pairTemplate[i];
        }

        slotDelay[slot] = delay;
    }

    /**
     * Call once per step: a used slot counts down by one per call and is placed when its delay is
     * 0 or less, so a delay of 3 places on the fourth call.
     */
    public void updateSlots()
    {
        for(int i = 0; i < slotUsed.length; i++)
        {
            if(slotUsed[i])
            {
                if(slotDelay[i] <= 0)
                {
                    slotDelay[i] = 0;
                    slotUsed[i] = false;
                    // Compacting first moves units together, so indexes held into units may then
                    // point to other units.
                    compactUnits();
                    // If units is full, placeUnit returns -1 and the order is dropped, because its
                    // slot was already freed.
                    int index = placeUnit(this.world, team, slotType[i], 0);
                    if(index > -1)
                    {
                        // Parts the unit got by default are cleared so that only the queued pair
                        // remains.
                        for(int p = 0; p < units[index].slots.length; p++)
                        {
                            units[index].slots[p] = null;
                        }

                        for(int i2 = 0; i2 < slotPairs[i].length; i2++)
                        {
                            // -1 marks an empty part; other values are weaponStats rows whose
                            // columns 0 to 5 feed UnitPart.
                            if(slotPairs[i][i2] > -1)
                            {
                                units[index].slots[i2] = new UnitPart(GameState.weaponStats[slotPairs[i][i2]][0], GameState.weaponStats[slotPairs[i][i2]][1], GameState.weaponStats[slotPairs[i][i2]][2], GameState.weaponStats[slotPairs[i][i2]][3], GameState.weaponStats[slotPairs[i][i2]][4], GameState.weaponStats[slotPairs[i][i2]][5], slotPairs[i][i2]);
                            }
                        }

                    }
                }
                slotDelay[i]--;
            }
        }

    }

    public void healUnit(int i)
    {
        if(units[i] != null)
        {
            // Cost scales with the gap from the table maximum. With maximum 50, speed 30 and score
            // 10, the cost is (50 - 30) * 10 / 50 = 4. If funds fall short, nothing changes.
            int cost = ((GameState.unitStats[units[i].kind][1] - units[i].hp) * units[i].price) / GameState.unitStats[units[i].kind][1];
            // Integer division rounds down: a gap of 1 with price 10 and maximum 50 costs 0.
            if(funds >= cost)
            {
                funds -= cost;
                // A heal is all or nothing: hp jumps to maxHp in one step.
                units[i].hp = units[i].maxHp;
            }
        }
    }

    /**
     * In normal mode, part replaces the part in slot only when that slot already holds one; an
     * empty slot stays empty. Append mode writes into the first null slot, or into slot 0 when
     * none is null.
     */
    public void equipUnit(int index, int slot, int part, boolean append)
    {
        if(units[index] != null)
        {
            if(append)
            {
                int last = 0;
                for(int i = 0; i < units[index].slots.length; i++)
                {
                    if(units[index].slots[i] == null)
                    {
                        last = i;
                        break;
                    }
                }

                // In append mode the second argument is the part to add
                units[index].slots[last] = null;
                units[index].slots[last] = new UnitPart(GameState.weaponStats[slot][0], GameState.weaponStats[slot][1], GameState.weaponStats[slot][2], GameState.weaponStats[slot][3], GameState.weaponStats[slot][4], GameState.weaponStats[slot][5], slot);
                return;
            }
            if(units[index].slots[slot] != null)
            {
                units[index].slots[slot] = null;
                units[index].slots[slot] = new UnitPart(GameState.weaponStats[part][0], GameState.weaponStats[part][1], GameState.weaponStats[part][2], GameState.weaponStats[part][3], GameState.weaponStats[part][4], GameState.weaponStats[part][5], part);
            }
        }
    }

    public void removeUnit(int i)
    {
        // Leaves a null gap; later placements reuse the lowest gap first.
        if(units[i] != null)
        {
            units[i] = null;
        }
    }

    private boolean isAreaFree()
    {
        for(int i = 0; i < world.fleets.length; i++)
        {
            // Cells become pixels at 32 each, and the test window reaches 100 pixels past this
            // army's cell on every side. For cellX 5, a fleet's pixel x must lie strictly between
            // 60 and 292, so fleets at cellX 2 to 9 pass. Any fleet of another team inside the
            // window returns false.
            if(cellX * 32 - 100 < world.fleets[i].cellX * 32 && (cellX + 1) * 32 + 100 > world.fleets[i].cellX * 32 && cellY * 32 - 100 < world.fleets[i].cellY * 32 && (cellY + 1) * 32 + 100 > world.fleets[i].cellY * 32 && team != world.fleets[i].team)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts this team's units and leaves out any other team's units held in the same array.
     */
    private int countTeamUnits()
    {
        int n = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null || units[i].team != team)
            {
                continue;
            }
            n++;
        }

        return n;
    }

    private int countVeterans()
    {
        int n = 0;
        for(int i = 0; i < units.length; i++)
        {
            // Veterans are units of this team with rankIndex 5 or more.
            if(units[i] == null || units[i].rankIndex < 5 || units[i].team != team)
            {
                continue;
            }
            n++;
        }

        return n;
    }

    private int findAffordableType()
    {
        int type = 0;
        for(int i = 0; i < typeCount; i++)
        {
            if(funds >= 2 * GameState.unitStats[i - typeBase][5])
            {
                type = i - typeBase;
                break;
            }
        }

        return type;
    }

    // Most expensive unit type at or below typeBase that funds cover, or -1
    private int findAffordable(int reserve)
    {
        for(int i = 0; i < typeCount; i++)
        {
            // Team 3 (typeBase 9, typeCount 5) tries kinds 9, 8, 7, 6 and 5 and returns the first
            // whose unitStats column 5 cost funds cover; negative kinds are skipped.
            if((typeBase - i >= 0) && (funds >= GameState.unitStats[typeBase - i][5]))
            {
                return typeBase - i;
            }
        }

        return -1;
    }

    /**
     * Buys at most one unit per call, and only with an affordable kind and fewer than unitCap
     * units of this team; the price is unitStats[j][5].
     */
    private void buyUnit()
    {
        int j = findAffordable(0);
        int n = countActiveTeamUnits();
        if(j > -1 && n < unitCap)
        {
            placeUnit(this.world, team, j, 0);
            funds -= GameState.unitStats[j][5];
        }
    }

    public int countActiveTeamUnits()
    {
        int n = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null || units[i].team != team)
            {
                continue;
            }
            n++;
        }

        return n;
    }

    public int countTeamFortresses()
    {
        int n = 0;
        for(int i = 0; i < units.length; i++)
        {
            // A fortress is kind 20 or above, the same split updateRanges uses.
            if(units[i] == null || units[i].team != team || units[i].kind <= 19)
            {
                continue;
            }
            n++;
        }

        return n;
    }

    public int countTeamShips()
    {
        int n = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null || units[i].team != team || units[i].kind >= 20)
            {
                continue;
            }
            n++;
        }

        return n;
    }

    public boolean isAllowed(int index)
    {
        return true;
    }

    /**
     * The loop runs through all 30 entries, but the guard keeps the first null index; -1 means the
     * array is full.
     */
    public int findFreeSlot()
    {
        int firstFreeIndex = -1;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null && !(firstFreeIndex > -1))
            {
                firstFreeIndex = i;
            }
        }

        return firstFreeIndex;
    }

    /**
     * Builds the unit from unitStats columns 0..7 and returns its index, or -1 when the array is
     * full.
     */
    public int placeUnit(GameState g, int team, int kind, int n)
    {
        int fs = this.findFreeSlot();
        if(fs > -1)
        {
            // The team argument, not this army's team field, goes to the unit, so one army can
            // hold units of several teams.
            units[fs] = new Unit(g, team, kind, GameState.unitStats[kind][0], GameState.unitStats[kind][1], GameState.unitStats[kind][2], GameState.unitStats[kind][3], GameState.unitStats[kind][4], GameState.unitStats[kind][5], GameState.unitStats[kind][6], GameState.unitStats[kind][7], n, planetId);
        }
        return fs;
    }

    /**
     * Returns false for null or a full array and leaves units unchanged; otherwise the unit takes
     * the lowest null entry.
     */
    public boolean addUnit(Unit u)
    {
        if(u == null)
        {
            return false;
        }
        int free = -1;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null && !(free > -1))
            {
                free = i;
            }
        }

        if(free < 0)
        {
            return false;
        }
        units[free] = u;
        return true;
    }

    /**
     * Slides units down into null entries while keeping their order, so filled entries end at the
     * front: A, null, B, null, C becomes A, B, C, null, null. It returns as soon as the scan
     * reaches the end.
     */
    public void compactUnits()
    {
        int l = 0;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null)
            {
                l = i;
                while(units[i] == null)
                {
                    if(i > units.length - 2 || l >= units.length - 1)
                    {
                        return;
                    }
                    l++;
                    units[i] = units[l];
                    units[l] = null;
                }
            }
        }

    }

    private void reinforce()
    {
        // Adds at most one fortress per call, and only while this team has fewer fortresses
        // than count.
        if(countTeamFortresses() < count)
        {
            if(team == 0x0)
            {
                placeUnit(world, team, 21, 0);
            } else
            {
                placeUnit(world, team, 20, 0);
            }
        }
    }
}
