class Unit
{
    byte stun;            // above 0: splash weapons deal double damage to this ship
    short bonusXp;        // extra xp handed to the ship that destroys this one

    GameState game;
    byte mode;
    byte group;
    byte reserve;
    short level;
    short rank;
    byte tier;
    short speed;
    short power;
    byte bestIndex;
    byte size;
    short xp;
    short spare;
    short spare2;
    byte slot;
    short score;
    byte kind;
    byte tag;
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
        tag = 0;
    }

    public Unit(GameState t, int modeValue, int kindValue, int levelValue, int speedValue,
                int rankValue, int tierValue, int slotValue, int scoreValue, int sizeValue, int weightValue,
                int extraValue, int groupValue)
    {
        game = t;
        mode = (byte) modeValue;
        group = (byte) groupValue;
        kind = (byte) kindValue;
        level = (short) levelValue;
        speed = (short) speedValue;
        // Power starts equal to the raw speed, before applyLevel adds bonuses and clamps speed to
        // the kind's limit.
        power = speed;
        rank = (short) rankValue;
        tier = (byte) tierValue;
        slot = (byte) slotValue;
        score = (short) scoreValue;
        size = (byte) sizeValue;
        xp = (short) weightValue;
        bestIndex = 0;
        applyLevel(1);
        tag = 0;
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

    public void applyLevel(int clampSpeed)
    {
        // Take the last threshold below the current xp and add its bonuses
        for (int i = 0; i < game.upgradeCosts.length; i++)
            if (game.upgradeCosts[i][0] < xp)
                bestIndex = (byte) i;
        if (bestIndex > 0)
        {
            power += game.upgradeCosts[bestIndex][3];
            // Speed gains a tenth of the power bonus by integer division, so a bonus of 25 adds 25
            // to power and 2 to speed.
            speed += (short) (game.upgradeCosts[bestIndex][3] / 10);
            xp += game.upgradeCosts[bestIndex][4];
        }
        if (clampSpeed == 1)
        {
            if (speed > game.unitStats[kind][1])
                speed = game.unitStats[kind][1];
        }
    }

    private void assignSlots()
    {
        byte groupLevel = 0;
        for (int i = 0; i < game.fleets.length; i++)
            if (group == game.fleets[i].typeId)
                groupLevel = game.fleets[i].levelB;

        int partIds[] = new int[27];
        int highPartIds[] = new int[27];
        // -1 marks an empty entry, and the lists are scanned by that marker rather than by count.
        for (int j = 0; j < partIds.length; j++)
        {
            partIds[j] = -1;
            highPartIds[j] = -1;
        }
        int k = game.markCandidates(size, groupLevel, partIds);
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
        if (game.caseType != mode)
        {
            int k = game.randomInt(0, 100);
            // Outside the active mode, a roll above 80 takes the part with the highest first stat
            // instead of a random one.
            if (k > 80)
            {
                // Take the part with the highest first stat
                for (int i1 = 0; i1 < partIds.length; i1++)
                    if (partIds[i1] > -1 && i < game.shipStats2[partIds[i1]][0])
                    {
                        i = game.shipStats2[partIds[i1]][0];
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
                    .shipStats2[partType][0], game
                    .shipStats2[partType][1], game
                    .shipStats2[partType][2], game
                    .shipStats2[partType][3], game
                    .shipStats2[partType][4], game
                    .shipStats2[partType][5], partType);
            slotCount++;
            return true;
        } else
        {
            return false;
        }
    }
}
