/*
 * Keeps game settings, player names and best times in static fields and persists them through the
 * record store, with one store per save slot plus one shared table store. Settings move between
 * the static fields and a byte array through packFlags and restoreFlags. Each store holds a single
 * record, so loadRecord reads record 1 and saveRecord recreates the store before adding. Instances
 * also read bundled .png resources as raw bytes and copy save bytes to and from a GameCanvas's
 * saveBytes.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameSave {
 byte[] pngBuffer;
 static byte saveSlot;
 private GameCanvas state;
 /**
  * Settings record of the current slot; packFlags and restoreFlags use bytes 0 to 6, 8 and 9.
  */
 static byte[] saveData;
 static boolean spaced;
 static byte keyDown;
 static byte keyExit;
 static byte keySelect;
 static byte keyFire;
 static byte keyLeft;
 static byte keyRight;
 static byte keyUp;
 static byte playerCount;
 static int savedGame;
 static int bufferSize;
 static int level;
 static int highestLevel;
 static int savedLevel;
 static boolean lightOn;
 static int maxBytes;
 static byte nameLength;
 static byte namesStart;
 /**
  * Shared table record: byte 10 holds the selected save slot, player names start at namesStart and
  * four-byte best-time entries start at recordsStart.
  */
 static byte[] table;
 /**
  * Position in a name that formatName wraps in angle brackets; -1 matches no position.
  */
 static byte letterIndex;
 private static String prefix;
 static byte lastLetter;
 static boolean soundOn;
 static int recordsStart;
 static boolean vibrateOn;
 
 static {
  keyDown = -60;
  keyLeft = -61;
  keyRight = -62;
  keyFire = -26;
  keySelect = -1;
  keyExit = -4;
  prefix = "SS";
  saveSlot = 0;
  highestLevel = 1;
  soundOn = true;
  vibrateOn = true;
  lightOn = true;
  level = 1;
  savedLevel = 0;
  savedGame = 0;
  maxBytes = 2048;
  bufferSize = 511;
  saveData = new byte[bufferSize];
  table = new byte[bufferSize];
  letterIndex = -1;
  namesStart = 12;
  nameLength = 7;
  playerCount = 7;
  keyUp = -59;
  // With the defaults this is 12 + 7 * 7 = 61, so seven seven-byte names fill table bytes 12..60
  // and best-time entries follow.
  recordsStart = namesStart + nameLength * playerCount;
  spaced = true;
  lastLetter = 27;
 }
 
 public GameSave(GameCanvas state) {
  this.pngBuffer = new byte[maxBytes + 2];
  this.state = state;
 }

 public GameSave() {
  this.pngBuffer = new byte[maxBytes + 2];
 }

 private static final void resetDefaults() {
  highestLevel = 1;
  soundOn = true;
  vibrateOn = true;
  lightOn = true;
  level = 1;
  GameCanvas.speed = 3;
  GameCanvas.terrainVariant = 0;
  GameSave.savedGame = 0;
  GameSave.savedLevel = 0;
 }

 /**
  * Returns data filled from record 1 when the store holds exactly one record. Otherwise, including
  * when opening fails, it resets the settings to defaults, packs them into this same array, stores
  * it and returns it, so the table array also receives the settings bytes on first run.
  */
 static final byte[] loadRecord(final String name, final byte[] data) {
  boolean loaded = false;
  try {
   final RecordStore store = RecordStore.openRecordStore(name, true);
   if (store.getNumRecords() == 1) {
    store.getRecord(1, data, 0);
    loaded = true;
   }
   store.closeRecordStore();
  } catch (Exception ex) { }
  if (!loaded) {
   // no stored record yet: write the defaults
   resetDefaults();
   final byte[] packed = packFlags(data);
   saveRecord(name, packed);
   return packed;
  }
  return data;
 }

 /**
  * Exceptions are swallowed, so a failed write goes unreported.
  */
 private static final void saveRecord(final String name, byte[] data) {
  try {
   RecordStore store = RecordStore.openRecordStore(name, true);
   if (store.getNumRecords() == 1) {
    // replace the existing record by recreating the store
    store.closeRecordStore();
    if (RecordStore.listRecordStores() != null) {
     RecordStore.deleteRecordStore(name);
    }
    store = RecordStore.openRecordStore(name, true);
   }
   store.addRecord(data, 0, data.length);
   store.closeRecordStore();
  } catch (Exception ex) { }
 }

 static final void loadSaveData() {
  // Store names append the slot number to the prefix, so slot 0 uses "SS0", while the table uses
  // the bare prefix.
  saveData = loadRecord(prefix + saveSlot, saveData);
  restoreFlags(saveData);
 }

 static final void storeSaveData() {
  saveData = packFlags(saveData);
  saveRecord(prefix + saveSlot, saveData);
 }

 /**
  * Copies the first maxBytes bytes of the resource into pngBuffer; if the resource cannot be
  * opened or read, pngBuffer keeps its earlier contents.
  */
 protected final void loadPng(final String name) {
  final byte[] buffer = new byte[maxBytes + 2];
  try {
   final InputStream in = this.getClass().getResourceAsStream("/" + name + ".png");
   in.read(buffer);
   in.close();
   for (int index = 0; index < maxBytes; ++index) {
    this.pngBuffer[index] = buffer[index];
   }
  } catch (Exception ex) { }
 }

 public final void copyToState() {
  loadSaveData();
  this.state.saveBytes = new byte[saveData.length];
  for (int index = 0; index < saveData.length; ++index) {
   this.state.saveBytes[index] = saveData[index];
  }
 }

 protected final byte[] readPng(final String name, final int length) {
  final byte[] buffer = new byte[length];
  try {
   final InputStream in = this.getClass().getResourceAsStream("/" + name + ".png");
   in.read(buffer);
   in.close();
  } catch (Exception ex) { }
  return buffer;
 }

 // each byte is xored with a key that increases by one per byte
 protected final byte[] readPngXor(final String name, final int length, final int key) {
  // With key 5 the first byte is xored with 5 and the second with 6; the byte mask wraps from 127
  // to -128.
  final byte[] data = this.readPng(name, length);
  byte mask = (byte)key;
  for (int index = 0; index < length; ++index) {
   data[index] ^= mask;
   ++mask;
  }
  return data;
 }

 public final String readText(final String name) {
  String text = "";
  this.loadPng(name);
  int code = 0xFF;
  int index = 0;
  while (index < maxBytes) {
   // Bytes are signed, so negative values are shifted by 256 to read them as 0..255; a zero byte
   // ends the text.
   code = this.pngBuffer[index];
   if (code < 0) {
    code = 0x100 + code;
   }
   if (code == 0) {
    break;
   }
   if (code >= 192 & code <= 255) {
    // map single-byte Cyrillic to Unicode
    code = code + 768 + 80;
   }
   // Index 0 is used only for the header check; once index is 2, each pass reads the byte at the
   // current index, then advances and appends it.
   if (index != 0) {
    ++index;
    text += (char)code;
   }
   else if (code == 95) {
    // text starts after a two-byte header "_^" or "_&"
    if (this.pngBuffer[1] == 94) {
     index = 2;
    }
    else if (this.pngBuffer[1] == 38) {
     index = 2;
    }
    else {
     break;
    }
   }
   else {
    break;
   }
  }
  return text;
 }

 /**
  * Builds a player's name from table bytes starting at namesStart + player * nameLength, so player
  * 2 reads bytes 26..32. A stored value v prints as character v + 64, so 1 gives 'A'; 0 prints as
  * '-' and lastLetter (27) as a space.
  */
 static final String formatName(final byte player) {
  String text = "";
  int start = player * GameSave.nameLength + GameSave.namesStart;
  for (int index = 0; index < GameSave.nameLength; ++index) {
   if (index == GameSave.letterIndex) {
    text += "<";
   }
   byte value = GameSave.table[start + index];
   if (value == 0) {
    value = -19;
   }
   if (value == GameSave.lastLetter) {
    value = -32;
   }
   text += (char)(value + 64);
   if (index == GameSave.letterIndex) {
    text += ">";
   }
  }
  return text;
 }

 static final void loadTable() {
  GameSave.table = loadRecord(GameSave.prefix, GameSave.table);
  GameSave.saveSlot = GameSave.table[10];
 }

 static final void saveTable() {
  GameSave.table[10] = GameSave.saveSlot;
  saveRecord(GameSave.prefix, GameSave.table);
 }

 /**
  * Each entry is four bytes at recordsStart + 4 * slot, so with the defaults slot 1 reads table
  * bytes 65..68; byte 3 holds a player index plus one, and 0 means empty.
  */
 static final byte[] readBestTime(final int slot) {
  final byte[] entry = new byte[4];
  final int start = 4 * slot;
  for (byte index = 0; index < 4; ++index) {
   entry[index] = GameSave.table[start + index + GameSave.recordsStart];
  }
  return entry;
 }

 private static final byte[] restoreFlags(final byte[] data) {
  GameSave.highestLevel = data[0];
  GameSave.soundOn = (data[1] > 0);
  GameSave.vibrateOn = (data[2] > 0);
  GameSave.lightOn = (data[3] > 0);
  GameSave.level = data[4];
  GameCanvas.speed = data[5];
  GameCanvas.terrainVariant = data[6];
  GameSave.savedGame = data[8];
  GameSave.savedLevel = data[9];
  return data;
 }

 public final void importSave() {
  GameSave.saveData = new byte[this.state.saveBytes.length];
  for (int index = 0; index < this.state.saveBytes.length; ++index) {
   GameSave.saveData[index] = this.state.saveBytes[index];
  }
  storeSaveData();
 }

 /**
  * The first number is 60 * entry[0] + entry[1] and the second is entry[2], each zero-padded below
  * 10; entry {1, 5, 7} gives "65:07".
  */
 static final String formatTime(final byte[] entry) {
  String text = "";
  int minutes = 60 * entry[0] + entry[1];
  if (minutes < 10) {
   text += "0";
  }
  text += Integer.toString(minutes) + ":";
  if (entry[2] < 10) {
   text += "0";
  }
  text += Integer.toString(entry[2]);
  return text;
 }

 final String formatRecords() {
  int filled = 0;
  final int count = GameCanvas.levelCount;
  String text = "";
  final int halfWidth = MenuCanvas.screenWidth / 2;
  for (byte slot = 1; slot <= count; ++slot) {
   final byte[] entry = readBestTime(slot);
   filled = ((entry[3] > 0) ? 1 : 0);
   String line = "";
   if (spaced) {
    line = " ";
   }
   if (slot < 10) {
    line += " ";
   }
   line += slot + ".";
   if (spaced) {
    line += " ";
   }
   if (filled == 0) {
    for (byte dash = 0; dash < nameLength; ++dash) {
     line += "-";
    }
   }
   else {
    line += formatName((byte)(entry[3] - 1));
   }
   // Pads with spaces until the measured width reaches half the screen, so the times start at a
   // common column; each line then ends with "{".
   while (MenuCanvas.measureTextWidth(line) < halfWidth) {
    line += " ";
   }
   if (spaced) {
    line += " ";
   }
   line = line + formatTime(entry) + "{";
   text += line;
  }
  return text;
 }

 static final void writeBestTime(final int slot, final byte[] entry) {
  final int start = 4 * slot;
  for (int index = 0; index < 4; ++index) {
   GameSave.table[start + index + GameSave.recordsStart] = entry[index];
  }
 }

 /**
  * Byte 7 keeps whatever the array already held.
  */
 private static final byte[] packFlags(final byte[] data) {
  data[0] = (byte)GameSave.highestLevel;
  data[1] = 0;
  if (GameSave.soundOn) {
   data[1] = 1;
  }
  data[2] = 0;
  if (GameSave.vibrateOn) {
   data[2] = 1;
  }
  data[3] = 0;
  if (GameSave.lightOn) {
   data[3] = 1;
  }
  data[4] = (byte)GameSave.level;
  data[5] = GameCanvas.speed;
  data[6] = GameCanvas.terrainVariant;
  data[8] = (byte)GameSave.savedGame;
  data[9] = (byte)GameSave.savedLevel;
  return data;
 }
}
