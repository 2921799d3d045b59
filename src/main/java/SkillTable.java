/*
 * Holds item tables read from "/d/i.hy" into two static arrays indexed [category][item][field],
 * where category 0 is a one-cell placeholder. Each itemData row keeps a price base in field 2, a
 * rarity in field 3 and an effect count in field 4, followed by (effect type, value) pairs from
 * field 5 on. The static helpers read those fields, so loadData must run before any of them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SkillTable
{
  public static short[][][] itemData = null;
  public static short[][][] itemAttributes = null;
  private static int[] rarityColors = { 16777215, 65280, 9304575, 16770841, 0 };
  private static SkillTable instance;

  private SkillTable()
  {
  }

  public static SkillTable getInstance()
  {
    if (instance == null) {
      instance = new SkillTable();
    }
    return instance;
  }

  /**
   * equipped holds {category, item}, and category 0 means nothing is equipped. Effect types 1 to 4
   * add to stat columns 1 to 4; 5 adds to 7, 6 to 6, 7 to 8, 8 to 9, 9 to 10 and 10 to 5. E.g.
   * count 2 with pairs (1, 30) and (5, 10) adds 30 to column 1 and 10 to column 7.
   */
  public static void applyBonuses(int index, byte[] equipped) {
    if (equipped[0] == 0) return;
    for (int i = 0; 
      i < itemData[equipped[0]][equipped[1]][4]; i++)
      switch (itemData[equipped[0]][equipped[1]][(5 + (i << 1))]) {
      case 1:
        GameState.stats[index][1] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 2:
        GameState.stats[index][2] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 3:
        GameState.stats[index][3] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 4:
        GameState.stats[index][4] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 5:
        GameState.stats[index][7] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 6:
        GameState.stats[index][6] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 7:
        GameState.stats[index][8] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 8:
        GameState.stats[index][9] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 9:
        GameState.stats[index][10] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))]; break;
      case 10:
        GameState.stats[index][5] += itemData[equipped[0]][equipped[1]][(6 + (i << 1))];
      }
  }

  public final void loadData()
  {
    try
    {

      // For each category 1 to 7 the file holds a byte entry count. Then, for each entry, a short
      // length and that many attribute shorts. Then, for each entry, a byte length and that many
      // data shorts.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d/i.hy"));
      itemData = new short[8][][];
      itemAttributes = new short[8][][];

      itemAttributes[0] = new short[][] { { 0 } };
      itemData[0] = new short[][] { { 0 } };

      for (int i = 1; i < 8; i++) {
        itemAttributes[i] = new short[stream.readByte()][];
        for (int j = 0; j < itemAttributes[i].length; j++) {
          itemAttributes[i][j] = new short[stream.readShort()];
          for (short k = 0; k < itemAttributes[i][j].length; k = (short)(k + 1)) {
            itemAttributes[i][j][k] = stream.readShort();
          }
        }
        itemData[i] = new short[itemAttributes[i].length][];
        for (int j = 0; j < itemAttributes[i].length; j++) {
          itemData[i][j] = new short[stream.readByte()];
          for (int k = 0; k < itemData[i][j].length; k++) {
            itemData[i][j][k] = stream.readShort();
          }
        }
      }

      // An IOException ends reading quietly, and categories not yet reached stay null.
      stream.close(); } catch (IOException e) {
    }
    System.gc();
  }

  /**
   * Returns the pair number, not the array position; the value sits at field 6 + 2 * result, and
   * -1 means the effect is absent.
   */
  public static int indexOfEffect(int category, int index, int effect) {
    for (int i = 0; i < itemData[category][index][4]; i++)
      if (itemData[category][index][(5 + (i << 1))] == effect)
        return i;
    return -1;
  }

  public static int getRarityColor(int category, int index) {
    // Field 3 must be 0 to 4, the length of rarityColors.
    return rarityColors[itemData[category][index][3]];
  }

  public static int getCost(int category, int index) {
    // Buying costs 20 times the price base and selling returns 5 times it; e.g. base 10 gives 200
    // and 50.
    return itemData[category][index][2] * 20;
  }

  public static int getSellValue(int category, int index) {
    return itemData[category][index][2] * 5;
  }
}
