import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// BattleBoard — game state and its saving/loading in RMS.
// 游戏状态及其在 RMS 中的保存和加载

class BattleBoard {

    byte caseType;
    static final String[] typeNames = {"战舰", "母舰", "战+母"};
    static final String[] actionNames = {"建造", "修理", "武装", "销毁"};

    /**
     * Every slot must hold a Fleet before save or loadRole. Loading fills existing fleets in
     * place, and a null slot throws. In save, that throw happens after the rotation, so ROLE0 is
     * left unwritten.
     */
    Fleet[] fleets = new Fleet[21];
    int cursorX2;

    String[] menuItems2;

    Unit[] buildings = new Unit[8];
    int[] bonuses = new int[2];
    int[] currentPos = new int[2];
    byte cursorMode2 = 0;

    byte enemySide;
    Unit[][] enemies = new Unit[5][8];
    int[][] enemyPos = new int[5][2];
    int[][] enemyPath = new int[5][2];
    byte[] attackRange = new byte[5];
    byte[] defense = new byte[5];
    int pathLength = 0;
    byte attackUnit = 0;

    /**
     * These are static, so they are shared by every BattleBoard. loadRole replaces them for all
     * instances.
     */
    static int gold = 0;
    static int credits = 0;

    String[] savedScores = {"000.00", "000.00", "000.00"};
    int counter = 0;
    byte attackTimer = 0;
    Unit activeUnit2;                       // Result of readUnit 反序列化结果

    // Serializes a single Unit (and its upgrades) into a stream.
    // 将单个单位及其升级序列化到流中
    private void writeUnit(DataOutputStream stream, Unit unit) throws IOException {
        // The type byte doubles as the null marker, so a unit whose type is -1 reads back as null.
        // The same holds for an upgrade whose kind is -1.
        if (unit == null) {
            stream.writeByte(-1); // null marker
        } else {
            // writeByte keeps only the low 8 bits and readByte sign-extends. A byte field outside
            // -128..127 does not round-trip: 200 comes back as -56.
            stream.writeByte(unit.type);
            stream.writeShort(unit.attack);
            stream.writeByte(unit.range);
            stream.writeByte(unit.moveRange);
            stream.writeShort(unit.cost);
            stream.writeShort(unit.defense);
            stream.writeByte(unit.level);
            stream.writeShort(unit.ammo);
            stream.writeByte(unit.flags);
            stream.writeByte(unit.stage);
            stream.writeShort(unit.power);
            stream.writeShort(unit.speed);
            stream.writeShort(unit.health);
            stream.writeByte(unit.scoreValue);
            stream.writeByte(unit.count);
            // The number of upgrade slots is not stored, so the reader must use the same upgrades
            // length. A unit takes 22 bytes plus 1 per empty slot and 12 per filled one. With 4
            // slots and 1 filled, that is 22 + 3 + 12 = 37 bytes.
            for (int idx = 0; idx < unit.upgrades.length; idx++) {
                if (unit.upgrades[idx] == null) {
                    stream.writeByte(-1);
                } else {
                    stream.writeByte(unit.upgrades[idx].kind);
                    stream.writeShort(unit.upgrades[idx].value);
                    stream.writeShort(unit.upgrades[idx].level);
                    stream.writeByte(unit.upgrades[idx].mode);
                    stream.writeByte(unit.upgrades[idx].duration);
                    stream.writeShort(unit.upgrades[idx].amount);
                    stream.writeByte(unit.upgrades[idx].target);
                    if (unit.upgrades[idx].active) {
                        stream.writeByte(1);
                    } else {
                        stream.writeByte(0);
                    }
                    stream.writeByte(unit.upgrades[idx].extra);
                }
            }
        }
    }

    // Deserializes a single Unit from a stream into activeUnit2.
    // 从流中反序列化单个单位
    private void readUnit(DataInputStream dis) throws IOException {
        // The result goes into activeUnit2 rather than being returned. Callers must copy it out
        // before the next call replaces it.
        byte marker = dis.readByte();
        activeUnit2 = null;
        if (marker == -1) {
            activeUnit2 = null;
        } else {
            activeUnit2 = new Unit(this);
            activeUnit2.type = (byte) marker;
            activeUnit2.attack = dis.readShort();
            activeUnit2.range = dis.readByte();
            activeUnit2.moveRange = dis.readByte();
            activeUnit2.cost = dis.readShort();
            activeUnit2.defense = dis.readShort();
            activeUnit2.level = dis.readByte();
            activeUnit2.ammo = dis.readShort();
            activeUnit2.flags = dis.readByte();
            activeUnit2.stage = dis.readByte();
            activeUnit2.power = dis.readShort();
            activeUnit2.speed = dis.readShort();
            activeUnit2.health = dis.readShort();
            activeUnit2.scoreValue = dis.readByte();
            activeUnit2.count = dis.readByte();
            for (int idx = 0; idx < activeUnit2.upgrades.length; idx++) {
                byte marker2 = dis.readByte();
                if (marker2 == -1) {
                    activeUnit2.upgrades[idx] = null;
                } else {
                    activeUnit2.upgrades[idx] = new Upgrade();
                    activeUnit2.upgrades[idx].kind = (byte) marker2;
                    activeUnit2.upgrades[idx].value = dis.readShort();
                    activeUnit2.upgrades[idx].level = dis.readShort();
                    activeUnit2.upgrades[idx].mode = dis.readByte();
                    activeUnit2.upgrades[idx].duration = dis.readByte();
                    activeUnit2.upgrades[idx].amount = dis.readShort();
                    activeUnit2.upgrades[idx].target = dis.readByte();
                    byte activeMarker = dis.readByte();
                    // Any byte other than 0 or 1 leaves active as the new Upgrade set it.
                    if (activeMarker == 1) {
                        activeUnit2.upgrades[idx].active = true;
                    } else if (activeMarker == 0) {
                        activeUnit2.upgrades[idx].active = false;
                    }
                    activeUnit2.upgrades[idx].extra = dis.readByte();
                }
            }
        }
    }

    // Saves score records and role data to RMS.
    // 保存分数记录和角色数据到 RMS
    public void save() {
        RecordStore rs = null;
        RecordStore rs2;
        byte[] data = null;

        // Phase 1: save score records 保存分数记录
        try {
            // Only the count is used here. Zero means the score records have not been created yet.
            rs = RecordStore.openRecordStore("RLS", true);
            int recordCount = rs.getNumRecords();
            rs.closeRecordStore();

            String timeStr = formatElapsed();
            // On the first save the records are added in the order new time, old slot 0, old slot
            // 1. Only savedScores[0] changes in memory.
            if (recordCount == 0) {
                saveRecord(timeStr, false, 0);
                saveRecord(savedScores[0], false, 0);
                saveRecord(savedScores[1], false, 0);
                savedScores[0] = timeStr;
            } else {
                // The shift runs from the oldest slot to the newest so each value is copied before
                // it is overwritten. The old savedScores[2] is dropped.
                savedScores[2] = savedScores[1];
                savedScores[1] = savedScores[0];
                savedScores[0] = timeStr;
                saveRecord(savedScores[0], true, 1);
                saveRecord(savedScores[1], true, 2);
                saveRecord(savedScores[2], true, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Phase 2: shift ROLE1->ROLE2 and ROLE0->ROLE1 保存角色数据
        try {
            // Rotation runs oldest first so nothing is lost mid-shift. ROLE0 goes into ROLE1 and
            // the old ROLE1 into ROLE2. The old ROLE2 is overwritten, so only three generations
            // are kept.
            rs2 = RecordStore.openRecordStore("ROLE0", true);
            // data stays null when ROLE0 is empty, and then ROLE1 keeps its current content.
            if (rs2.getNumRecords() > 0) {
                data = rs2.getRecord(1);
            }
            rs2.closeRecordStore();

            rs2 = RecordStore.openRecordStore("ROLE1", true);
            byte[] role1Data = null;
            if (rs2.getNumRecords() > 0) {
                // ROLE1 is read before it is overwritten, because that old copy is what moves on
                // to ROLE2.
                role1Data = rs2.getRecord(1);
                if (data != null) {
                    rs2.setRecord(1, data, 0, data.length);
                }
            } else if (data != null) {
                rs2.addRecord(data, 0, data.length);
            }
            rs2.closeRecordStore();

            // ROLE2 changes only when ROLE1 had a record to pass on.
            rs2 = RecordStore.openRecordStore("ROLE2", true);
            if (rs2.getNumRecords() > 0) {
                if (role1Data != null) {
                    rs2.setRecord(1, role1Data, 0, role1Data.length);
                }
            } else if (role1Data != null) {
                rs2.addRecord(role1Data, 0, role1Data.length);
            }
            rs2.closeRecordStore();

            // Phase 3: write current state to ROLE0 当前状态写入 ROLE0
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The header is 10 bytes: two ints and two bytes.
            dos.writeInt(gold);
            dos.writeInt(credits);
            dos.writeByte(caseType);
            dos.writeByte(attackTimer);

            for (int i = 0; i < buildings.length; i++) {
                writeUnit(dos, buildings[i]);
            }

            for (int i = 0; i < currentPos.length; i++) {
                dos.writeInt(currentPos[i]);
            }

            for (int i = 0; i < bonuses.length; i++) {
                dos.writeInt(bonuses[i]);
            }

            dos.writeByte(cursorMode2);

            for (int i = 0; i < enemies.length; i++) {
                for (int j = 0; j < enemies[i].length; j++) {
                    writeUnit(dos, enemies[i][j]);
                }
            }

            for (int i = 0; i < enemyPos.length; i++) {
                for (int j = 0; j < enemyPos[i].length; j++) {
                    dos.writeInt(enemyPos[i][j]);
                }
            }

            for (int i = 0; i < enemyPath.length; i++) {
                for (int j = 0; j < enemyPath[i].length; j++) {
                    dos.writeInt(enemyPath[i][j]);
                }
            }

            for (int i = 0; i < attackRange.length; i++) {
                dos.writeByte(attackRange[i]);
            }

            for (int i = 0; i < defense.length; i++) {
                dos.writeByte(defense[i]);
            }

            // Serialize all 21 fleets
            int fi = 0;
            // The count of 21 matches the fleets array. Each fleet takes 141 fixed bytes before
            // its units: 61 for the scalar fields and 8 for each of the 10 slot entries.
            while (fi < 21) {
                dos.writeByte(fleets[fi].kind);
                dos.writeByte(fleets[fi].level);
                dos.writeByte(fleets[fi].hull);
                dos.writeByte(fleets[fi].shield);
                dos.writeByte(fleets[fi].crew);
                dos.writeByte(fleets[fi].fuel);
                dos.writeByte(fleets[fi].speed);
                dos.writeByte(fleets[fi].armor);
                dos.writeByte(fleets[fi].status);
                dos.writeInt(fleets[fi].posX);
                dos.writeInt(fleets[fi].posY);
                dos.writeInt(fleets[fi].energy);
                dos.writeInt(fleets[fi].ammo);
                dos.writeInt(fleets[fi].power);
                dos.writeByte(fleets[fi].morale);
                dos.writeInt(fleets[fi].rank);
                dos.writeInt(fleets[fi].budget);
                dos.writeInt(fleets[fi].stock);
                dos.writeInt(fleets[fi].repairs);
                dos.writeInt(fleets[fi].experience);
                dos.writeByte(fleets[fi].ready);
                dos.writeByte(fleets[fi].flag);
                dos.writeByte(fleets[fi].mode);
                dos.writeInt(fleets[fi].score);
                dos.writeInt(fleets[fi].bonus);

                // The flags, levels, slots and scores arrays need at least 10 entries each.
                for (int si = 0; si < 10; si++) {
                    if (fleets[fi].flags[si]) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }
                    dos.writeByte(fleets[fi].levels[si]);
                    dos.writeByte(fleets[fi].slots[si][0]);
                    dos.writeByte(fleets[fi].slots[si][1]);
                    dos.writeInt(fleets[fi].scores[si]);
                }

                // This inline form must stay byte-for-byte identical to writeUnit. Both this and
                // the fleet loop in loadRole use the same layout.
                for (int ui = 0; ui < fleets[fi].units.length; ui++) {
                    if (fleets[fi].units[ui] == null) {
                        dos.writeByte(-1);
                    } else {
                        dos.writeByte(fleets[fi].units[ui].type);
                        dos.writeShort(fleets[fi].units[ui].attack);
                        dos.writeByte(fleets[fi].units[ui].range);
                        dos.writeByte(fleets[fi].units[ui].moveRange);
                        dos.writeShort(fleets[fi].units[ui].cost);
                        dos.writeShort(fleets[fi].units[ui].defense);
                        dos.writeByte(fleets[fi].units[ui].level);
                        dos.writeShort(fleets[fi].units[ui].ammo);
                        dos.writeByte(fleets[fi].units[ui].flags);
                        dos.writeByte(fleets[fi].units[ui].stage);
                        dos.writeShort(fleets[fi].units[ui].power);
                        dos.writeShort(fleets[fi].units[ui].speed);
                        dos.writeShort(fleets[fi].units[ui].health);
                        dos.writeByte(fleets[fi].units[ui].scoreValue);
                        dos.writeByte(fleets[fi].units[ui].count);

                        for (int ui2 = 0; ui2 < fleets[fi].units[ui].upgrades.length; ui2++) {
                            if (fleets[fi].units[ui].upgrades[ui2] == null) {
                                dos.writeByte(-1);
                            } else {
                                dos.writeByte(fleets[fi].units[ui].upgrades[ui2].kind);
                                dos.writeShort(fleets[fi].units[ui].upgrades[ui2].value);
                                dos.writeShort(fleets[fi].units[ui].upgrades[ui2].level);
                                dos.writeByte(fleets[fi].units[ui].upgrades[ui2].mode);
                                dos.writeByte(fleets[fi].units[ui].upgrades[ui2].duration);
                                dos.writeShort(fleets[fi].units[ui].upgrades[ui2].amount);
                                dos.writeByte(fleets[fi].units[ui].upgrades[ui2].target);
                                if (fleets[fi].units[ui].upgrades[ui2].active) {
                                    dos.writeByte(1);
                                } else {
                                    dos.writeByte(0);
                                }
                                dos.writeByte(fleets[fi].units[ui].upgrades[ui2].extra);
                            }
                        }
                    }
                }
                fi++;
            }

            dos.flush();

            // ROLE0 always holds a single record. It is replaced when present and added when the
            // store is empty.
            rs = RecordStore.openRecordStore("ROLE0", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }

            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e2) {
        }
    }

    // Loads the saved score strings from the RLS store.
    // 从 RMS 加载分数字符串
    public void loadScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            if (rs.getNumRecords() > 0) {
                // This assumes record ids run from 1 to n without gaps. It also assumes at most
                // three records, the size of savedScores. Each record is one string in writeUTF
                // format.
                for (int i = 0; i < rs.getNumRecords(); i++) {
                    byte[] recData = rs.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(recData);
                    DataInputStream dis = new DataInputStream(bais);
                    savedScores[i] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Loads role data from RMS ROLE_N record.
    // 从 RMS ROLE_N 记录加载角色数据
    public void loadRole(int roleIndex) {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Index 0 is the latest save, and 1 and 2 are the two before it. Because the store is
            // opened with create set to true, any other index creates an empty store. The method
            // then returns with nothing changed.
            rs = RecordStore.openRecordStore("ROLE" + roleIndex, true);
            // An empty store leaves all game state as it was.
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }

            // A record that is shorter than expected throws partway through. The fields read so
            // far keep their new values and the rest keep their old ones.
            byte[] recData = rs.getRecord(1);
            bais = new ByteArrayInputStream(recData);
            dis = new DataInputStream(bais);

            // The read order must match the write order in save() field for field. No version or
            // length is stored, so any change to the layout makes records saved earlier decode
            // into the wrong fields.
            gold = dis.readInt();
            credits = dis.readInt();
            caseType = dis.readByte();
            attackTimer = dis.readByte();

            for (int i = 0; i < buildings.length; i++) {
                readUnit(dis);
                buildings[i] = activeUnit2;
            }

            for (int i = 0; i < currentPos.length; i++) {
                currentPos[i] = dis.readInt();
            }

            for (int i = 0; i < bonuses.length; i++) {
                bonuses[i] = dis.readInt();
            }

            cursorMode2 = dis.readByte();

            for (int i = 0; i < enemies.length; i++) {
                for (int j = 0; j < enemies[i].length; j++) {
                    readUnit(dis);
                    enemies[i][j] = activeUnit2;
                }
            }

            for (int i = 0; i < enemyPos.length; i++) {
                for (int j = 0; j < enemyPos[i].length; j++) {
                    enemyPos[i][j] = dis.readInt();
                }
            }

            for (int i = 0; i < enemyPath.length; i++) {
                for (int j = 0; j < enemyPath[i].length; j++) {
                    enemyPath[i][j] = dis.readInt();
                }
            }

            for (int i = 0; i < attackRange.length; i++) {
                attackRange[i] = dis.readByte();
            }

            for (int i = 0; i < defense.length; i++) {
                defense[i] = dis.readByte();
            }

            // Deserialize all 21 fleets
            int fi = 0;
            while (fi < 21) {
                // Fleet objects are reused, not created, so their arrays must already have the
                // lengths used when saving.
                fleets[fi].kind = dis.readByte();
                fleets[fi].level = dis.readByte();
                fleets[fi].hull = dis.readByte();
                fleets[fi].shield = dis.readByte();
                fleets[fi].crew = dis.readByte();
                fleets[fi].fuel = dis.readByte();
                fleets[fi].speed = dis.readByte();
                fleets[fi].armor = dis.readByte();
                fleets[fi].status = dis.readByte();
                fleets[fi].posX = dis.readInt();
                fleets[fi].posY = dis.readInt();
                fleets[fi].energy = dis.readInt();
                fleets[fi].ammo = dis.readInt();
                fleets[fi].power = dis.readInt();
                fleets[fi].morale = dis.readByte();
                fleets[fi].rank = dis.readInt();
                fleets[fi].budget = dis.readInt();
                fleets[fi].stock = dis.readInt();
                fleets[fi].repairs = dis.readInt();
                fleets[fi].experience = dis.readInt();
                fleets[fi].ready = dis.readByte();
                fleets[fi].flag = dis.readByte();
                fleets[fi].mode = dis.readByte();
                fleets[fi].score = dis.readInt();
                fleets[fi].bonus = dis.readInt();

                for (int si = 0; si < 10; si++) {
                    byte flagByte = dis.readByte();
                    if (flagByte == 1) {
                        fleets[fi].flags[si] = true;
                    } else {
                        fleets[fi].flags[si] = false;
                    }
                    fleets[fi].levels[si] = dis.readByte();
                    fleets[fi].slots[si][0] = dis.readByte();
                    fleets[fi].slots[si][1] = dis.readByte();
                    // Scores are written as int but cut to short on reading, so values outside
                    // -32768..32767 wrap. For example, 40000 comes back as -25536.
                    fleets[fi].scores[si] = (short) dis.readInt();
                }

                for (int ui = 0; ui < fleets[fi].units.length; ui++) {
                    byte marker = dis.readByte();
                    if (marker == -1) {
                        fleets[fi].units[ui] = null;
                    } else {
                        // A new Unit is created for each slot, so units held before loading are no
                        // longer referenced from this fleet.
                        fleets[fi].units[ui] = new Unit(this);
                        fleets[fi].units[ui].type = (byte) marker;
                        fleets[fi].units[ui].attack = dis.readShort();
                        fleets[fi].units[ui].range = dis.readByte();
                        fleets[fi].units[ui].moveRange = dis.readByte();
                        fleets[fi].units[ui].cost = dis.readShort();
                        fleets[fi].units[ui].defense = dis.readShort();
                        fleets[fi].units[ui].level = dis.readByte();
                        fleets[fi].units[ui].ammo = dis.readShort();
                        fleets[fi].units[ui].flags = dis.readByte();
                        fleets[fi].units[ui].stage = dis.readByte();
                        fleets[fi].units[ui].power = dis.readShort();
                        fleets[fi].units[ui].speed = dis.readShort();
                        fleets[fi].units[ui].health = dis.readShort();
                        fleets[fi].units[ui].scoreValue = dis.readByte();
                        fleets[fi].units[ui].count = dis.readByte();

                        for (int ui2 = 0; ui2 < fleets[fi].units[ui].upgrades.length; ui2++) {
                            byte upMarker = dis.readByte();
                            if (upMarker == -1) {
                                fleets[fi].units[ui].upgrades[ui2] = null;
                            } else {
                                fleets[fi].units[ui].upgrades[ui2] = new Upgrade();
                                fleets[fi].units[ui].upgrades[ui2].kind = (byte) upMarker;
                                fleets[fi].units[ui].upgrades[ui2].value = dis.readShort();
                                fleets[fi].units[ui].upgrades[ui2].level = dis.readShort();
                                fleets[fi].units[ui].upgrades[ui2].mode = dis.readByte();
                                fleets[fi].units[ui].upgrades[ui2].duration = dis.readByte();
                                fleets[fi].units[ui].upgrades[ui2].amount = dis.readShort();
                                fleets[fi].units[ui].upgrades[ui2].target = dis.readByte();
                                byte activeFlag = dis.readByte();
                                if (activeFlag == 1) {
                                    fleets[fi].units[ui].upgrades[ui2].active = true;
                                } else if (activeFlag == 0) {
                                    fleets[fi].units[ui].upgrades[ui2].active = false;
                                }
                                fleets[fi].units[ui].upgrades[ui2].extra = dis.readByte();
                            }
                        }
                    }
                }
                fi++;
            }

            dis.close();
            bais.close();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
