class Unit
{
    byte stun;            // above 0: splash weapons deal double damage to this ship
    short bonusXp;        // extra xp handed to the ship that destroys this one

    GameState game;
    byte team;
    byte homePlanetId;
    byte reserve;
    short armor;
    short horsepower;
    byte speed;
    short hp;
    short maxHp;
    byte rankIndex;
    byte shipClass;
    short xp;
    short spare;
    short spare2;
    byte buildTime;
    short price;
    byte kind;
    byte gridId;
    boolean done = false;
    byte phase = 0;
    int pendingM;
    int bonusK;
    int bonusL;
    byte subKind;
    byte offset = 0;
    UnitPart slots[] = new UnitPart[2];
    byte slotCount = 0;

    public Unit(GameState t)
    {
        game = t;
        gridId = 0;
    }

    public Unit(GameState t, int teamValue, int kindValue, int armorValue, int hpValue,
                int horsepowerValue, int speedValue, int buildTimeValue, int priceValue, int shipClassValue, int xpValue,
                int extraValue, int homePlanetValue)
    {
        game = t;
        team = (byte) teamValue;
        homePlanetId = (byte) homePlanetValue;
        kind = (byte) kindValue;
        armor = (short) armorValue;
        hp = (short) hpValue;
        // maxHp starts equal to the raw hp, before applyLevel adds bonuses and clamps hp to the
        // kind's limit.
        maxHp = hp;
        horsepower = (short) horsepowerValue;
        speed = (byte) speedValue;
        buildTime = (byte) buildTimeValue;
        price = (short) priceValue;
        shipClass = (byte) shipClassValue;
        xp = (short) xpValue;
        rankIndex = 0;
        applyLevel(1);
        gridId = 0;
        // Kinds 6 and 7 share the sub kinds 1 and 2; later kinds shift down by two
        if (kind < 6)
            subKind = kind;
        else if (kind == 6)
            subKind = 1;
        else if (kind == 7)
            subKind = 2;
        else if (kind > 7)
            subKind = (byte) (kind - 2);
        assignSlots();
    }

    public void applyLevel(int clampHp)
    {
        // Take the last threshold below the current xp and add its bonuses
        for (int i = 0; i < game.upgradeCosts.length; i++)
            if (game.upgradeCosts[i][0] < xp)
                rankIndex = (byte) i;
        if (rankIndex > 0)
        {
            maxHp += game.upgradeCosts[rankIndex][3];
            // hp gains a tenth of the maxHp bonus by integer division, so a bonus of 25 adds 25
            // to maxHp and 2 to hp.
            hp += game.upgradeCosts[rankIndex][3] / 10;
            xp += game.upgradeCosts[rankIndex][4];
        }
        if (clampHp == 1)
        {
            if (hp > game.unitStats[kind][1])
                hp = game.unitStats[kind][1];
        }
    }

    private void assignSlots()
    {
        byte groupLevel = 0;
        for (int i = 0; i < game.fleets.length; i++)
            if (homePlanetId == game.fleets[i].planetId)
                groupLevel = game.fleets[i].mobilityLevel;

        int partIds[] = new int[27];
        int highPartIds[] = new int[27];
        // -1 marks an empty entry, and the lists are scanned by that marker rather than by count.
        for (int j = 0; j < partIds.length; j++)
        {
            partIds[j] = -1;
            highPartIds[j] = -1;
        }
        int k = game.markCandidates(shipClass, groupLevel, partIds);
        int l = 0;
        // Part ids above 11 are picked from their own list
        for (int j = 0; j < partIds.length; j++)
            if (partIds[j] > 11)
            {
                highPartIds[l] = partIds[j];
                partIds[j] = -1;
                l++;
            }
        k -= l;
        if (k > 0)
            pickSlots(partIds, k);
        if (l > 0)
            pickSlots(highPartIds, l);
        int l2 = 0;
        for (int m = 0; m < slots.length; m++)
            if (slots[m] != null)
                l2++;
        // Every unit ends with at least one slot, with part 0 as the fallback.
        if (l2 < 1)
            addSlot(0);
    }

    private void pickSlots(int partIds[], int count)
    {
        int i = 0;
        int j = 0;
        if (game.playerSide != team)
        {
            int k = game.randomInt(0, 100);
            // For a ship off the player's side, a roll above 80 takes the part with the highest
            // first stat instead of a random one.
            if (k > 80)
            {
                // Take the part with the highest first stat
                for (int i1 = 0; i1 < partIds.length; i1++)
                    if (partIds[i1] > -1 && i < game.weaponStats[partIds[i1]][0])
                    {
                        i = game.weaponStats[partIds[i1]][0];
                        k = partIds[i1];
                    }

                addSlot(k);
            } else
            {
                k = game.randomInt(0, count);
                // The roll selects the k-th valid entry, skipping the -1 markers.
                for (int j1 = 0; j1 < partIds.length; j1++)
                    if (partIds[j1] > -1)
                    {
                        if (i == k)
                            addSlot(partIds[j1]);
                        i++;
                    }

            }
        } else
        {
            int l = game.randomInt(0, count);
            for (int k1 = 0; k1 < partIds.length; k1++)
                if (partIds[k1] > -1)
                {
                    if (i == l)
                        addSlot(partIds[k1]);
                    i++;
                }

        }
    }

    private boolean addSlot(int partType)
    {
        // A part already held is never added twice.
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && slots[i].partType == partType)
                return false;

        // Slots fill in order, and once both are used further parts are dropped.
        if (slotCount < slots.length)
        {
            slots[slotCount] = new UnitPart(game
                    .weaponStats[partType][0], game
                    .weaponStats[partType][1], game
                    .weaponStats[partType][2], game
                    .weaponStats[partType][3], game
                    .weaponStats[partType][4], game
                    .weaponStats[partType][5], partType);
            slotCount++;
            return true;
        } else
        {
            return false;
        }
    }
}
