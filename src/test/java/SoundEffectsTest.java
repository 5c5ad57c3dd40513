/*
 * Plays each of six sound cues and checks that a started MIDI player appears and that the cue's
 * slice of the sound bank is a valid MIDI sequence. It also checks that all six slices differ and
 * that nothing plays with sound off.
 */
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoundEffectsTest {
    @Test
    public void eachCueCutFromTheSoundBankReachesAMidiPlayerWhileSoundIsOn() throws Exception {
        Phone.start();
        Phone.namePlayer();
        GameCanvas.frozenEnemy = true;
        GameCanvas game = Phone.newGame(1);
        GameSave save = new GameSave();
        byte[] table = save.readPng("hd", 160);
        byte[] bank = save.readPng("snd", 3523);
        Set<String> sounds = new HashSet<>();
        for (int cue = 0; cue < 6; cue++) {
            // Cleared first so the assertions see only the player this call creates.
            GameCanvas.musicPlayer = null;
            game.playSound(cue);
            Player player = GameCanvas.musicPlayer;
            assertEquals("audio/midi", player.getContentType());
            assertEquals(Player.STARTED, player.getState());

            // The table holds four bytes per cue, a two-byte start then a two-byte length; cue 2
            // reads table[8] to table[11].
            int start = game.combineBytes(table[4 * cue], table[4 * cue + 1]);
            int length = game.combineBytes(table[4 * cue + 2], table[4 * cue + 3]);
            byte[] sound = new byte[length];
            System.arraycopy(bank, start, sound, 0, length);
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(sound)).getTickLength() > 0);
            // ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes.
            sounds.add(new String(sound, "ISO-8859-1"));
        }
        assertEquals(6, sounds.size());

        GameSave.soundOn = false;
        GameCanvas.musicPlayer = null;
        game.playSound(5);
        assertNull(GameCanvas.musicPlayer);
    }
}
